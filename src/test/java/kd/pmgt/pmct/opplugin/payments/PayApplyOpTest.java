/*
 * Drives multi-contract payment applications through save, submit, audit, unaudit, delete,
 * billpayconfirm and payinit. It checks pay items, contracts, invoices and the invoice relations
 * in rim_fpzs, along with the refusals and warnings of the controls. Besides its tests it holds
 * helpers that ApplyPaymentOpTest imports: given and and rewrite the @entity:id shorthand before
 * handing the text to Bills, and set edits stored rows directly. The builders nest: givenContract
 * seeds contract 101 and embeds the text of apply, whose entries come from entry and whose invoice
 * rows come from invoices.
 */
package kd.pmgt.pmct.opplugin.payments;

import static kd.pmgt.pmct.opplugin.Bills.assertAmount;
import static kd.pmgt.pmct.opplugin.Bills.load;
import static kd.pmgt.pmct.opplugin.Bills.messages;
import static kd.pmgt.pmct.opplugin.Bills.run;
import static kd.pmgt.pmct.opplugin.Bills.runAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmct.opplugin.Bills;

/** Payment applications over several contracts (pmct_paymentapply). */
class PayApplyOpTest {

    /** Bills.given with @entity:id written for a reference. */
    static void given(String json) {
        // A word-character entity and a run of digits become a reference object; for example,
        // @bd_supplier:31 turns into {entity: 'bd_supplier', id: 31}. Anything else passes
        // unchanged.
        Bills.given(json.replaceAll("@(\\w+):(\\d+)", "{entity: '$1', id: $2}"));
    }

    static void and(String json) {
        Bills.and(json.replaceAll("@(\\w+):(\\d+)", "{entity: '$1', id: $2}"));
    }

    /** Changes stored fields of a row, name=value: numbers are decimals, true a boolean. */
    static void set(String entity, long id, String... nameValues) {
        // The row is loaded, changed in memory and saved as a whole, so fields not named keep
        // their stored values.
        DynamicObject row = load(entity, id);
        for (String nameValue : nameValues) {
            // Splits on the first equals sign only, so a value may itself contain one.
            String[] parts = nameValue.split("=", 2);
            // Any value of digits and dots with an optional minus becomes a BigDecimal, so
            // appliedcomamt=100 and also invoicesellerparam=1 are stored as numbers. true becomes
            // Boolean.TRUE, and any other value, false included, stays a string.
            boolean number = parts[1].matches("-?[0-9.]+");
            row.set(parts[0], number ? new BigDecimal(parts[1]) : "true".equals(parts[1]) ? Boolean.TRUE : parts[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** Contract 101 (total 1090, settled 545) under the given controls, pay item 201 (300), invoices 301 (109), 302 (50), rows. */
    private static void givenContract(String amountControl, String settleControl, String rows) {
        // Supplier 31 is linked to partner 21, the seller of invoice 301. Invoice 302 is sold by
        // partner 23 and carries invoicesourceid 401, marking it as made from application 401.
        // Contract 101 has tax rate 9, a total of 1090 and 545 settled, and rows goes inside the
        // same top-level object.
        given("{bos_org: [{id: 10}], bd_currency: [{id: 1, amtprecision: 2}], bd_taxrate: [{id: 51, taxrate: 9}],"
                + " bd_project: [{id: 41, name: '滨江'}], bd_supplier: [{id: 31, name: '宏达', bizpartner: @bd_bizpartner:21}],"
                + " pmct_conttype: [{id: 71, ammountcontrolapply: '" + amountControl + "', settlecontrolapply: '" + settleControl + "'}],"
                + " pmct_outcontract: [{id: 101, billname: '土建合同', contracttype: @pmct_conttype:71, taxrate: @bd_taxrate:51,"
                + "   totaloftaxamount: 1090, totalsettleoftaxamount: 545, totalinvoiceoftaxamount: 109, totalinvoiceamount: 100}],"
                + " pmbs_contractpayitem: [{id: 201, name: '进度款', contract: @pmct_outcontract:101, payamount: 300}],"
                + " pmct_ininvoice: [{id: 301, seller: @bd_bizpartner:21, invoiceno: 'N1', totaloftaxamount: 109, totalamount: 100,"
                + "   serialno: 'FP1', isclaimed: true, contract: @pmct_outcontract:101},"
                + "   {id: 302, seller: @bd_bizpartner:23, invoiceno: 'N2', totaloftaxamount: 50, serialno: 'FP2', invoicesourceid: '401'}]"
                + rows + "}");
    }

    /** Rows of application id with the header fields and entries given. */
    static String apply(long id, String header, String... entries) {
        // The text starts with a comma so it can follow other entities inside givenContract's
        // object. header lands on the application after org, so it can add or repeat header keys.
        return ", pmct_paymentapply: [{id: " + id + ", billno: 'FK-" + id + "', org: @bos_org:10" + header
                + ", entryentity: [" + String.join(",", entries) + "]}]";
    }

    private static void andApply(long id, String header, String... entries) {
        // substring(1) drops the leading comma of apply's text before it is wrapped as a whole
        // object.
        and("{" + apply(id, header, entries).substring(1) + "}");
    }

    /** An entry on contract 101 and supplier 31 paying the amount, with more fields. */
    static String entry(long id, int payable, String fields) {
        // payable fills both thispayableamount and applyoftaxamount; for example, entry(411, 218,
        // ...) asks 218 with tax.
        return "{id: " + id + ", entrycontract: @pmct_outcontract:101, contpartb: @bd_supplier:31, contcurrency: @bd_currency:1,"
                + " thispayableamount: " + payable + ", applyoftaxamount: " + payable + fields + "}";
    }

    /** Invoice rows "invoice:amount", "invoice:amount:claimed" for one the application claimed. */
    static String invoices(long id, String... rows) {
        // Row ids count up from id: invoices(412, "301:109", "302:20") gives row 412 on invoice
        // 301 with 109 and row 413 on invoice 302 with 20. A third part of any value sets
        // isupdateinvoice.
        StringBuilder json = new StringBuilder(", subentryentity: [");
        for (String row : rows) {
            String[] parts = row.split(":");
            json.append("{id: ").append(id++).append(", invoice: @pmct_ininvoice:").append(parts[0]).append(", applyoftaxamtvo: ")
                    .append(parts[1]).append(parts.length > 2 ? ", isupdateinvoice: true}," : "},");
        }
        return json.append("]").toString();
    }

    /**
     * Appended to an entry's fields to tie it to pay item 201; entries built without it have no
     * pay item.
     */
    private static final String PAY_ITEM = ", payitem: @pmbs_contractpayitem:201";

    private static void givenApplication(String header) {
        // Strict controls, with application 401 asking 218 on pay item 201 and using invoice 301
        // for 109.
        givenContract("2", "2", apply(401, header, entry(411, 218, PAY_ITEM + invoices(412, "301:109"))));
    }

    @Test
    void saveKeepsTheInvoiceCloudRelationOfInvoicesMadeFromTheBillAndTheApplicationContractRows() {
        givenContract("0", "0", apply(401, ", billstatus: 'A'", entry(411, 50, invoices(412, "302:50"))));
        assertTrue(run("pmct_paymentapply", "save", 401).isSuccess());
        // Save writes a rim_fpzs relation for invoice 302's serial FP2 under billid 401.
        assertEquals("FP2", QueryServiceHelper.queryOne("rim_fpzs", "serialno", new QFilter("billid", "=", "401").toArray())
                .getString("serialno"));
        // The single contract row is numbered from bill number FK-401 with the suffix _1.
        assertEquals("FK-401_1", load("pmct_paymentapplycont", 411).getString("number"));
    }

    @Test
    void submitAddsToThePayItemsAppliedAmountAndTheInvoicesUsedAmount() {
        givenContract("2", "2", apply(401, ", billstatus: 'A'", entry(411, 218, PAY_ITEM + invoices(412, "301:109", "302:20"))));
        assertTrue(run("pmct_paymentapply", "submit", 401).isSuccess());
        // Submit adds the 218 to appliedcomamt and invoice 301's applied 109 to its totaluseamt,
        // and moves the contract row to status B.
        assertAmount("218", "pmbs_contractpayitem", 201, "appliedcomamt");
        assertAmount("109", "pmct_ininvoice", 301, "totaluseamt");
        assertEquals("B", load("pmct_paymentapplycont", 411).getString("status"));
        DynamicObjectCollection relations = QueryServiceHelper.query("rim_fpzs", "serialno, status", new QFilter("billid", "=", "401").toArray());
        // Both relations exist after submit, status 2 for invoice 301 and status 1 for invoice
        // 302, which was made from the bill; sorting fixes the order of the compared text.
        assertEquals("[FP1 2, FP2 1]", relations.stream().map(r -> r.getString("serialno") + " " + r.getString("status")).sorted()
                .collect(Collectors.toList()).toString());
    }

    @Test
    void auditAddsToTheContractsAppliedTotalsAndMarksTheInvoicesUsed() {
        givenApplication(", billstatus: 'B'");
        assertTrue(run("pmct_paymentapply", "audit", 401).isSuccess());
        assertAmount("218", "pmbs_contractpayitem", 201, "appliedamt");
        assertAmount("218", "pmct_outcontract", 101, "totalapplyoftaxamount");
        // 200 is 218 without tax at contract 101's rate of 9: 218 / 1.09 = 200.
        assertAmount("200", "pmct_outcontract", 101, "totalapplyamount");
        assertTrue(load("pmct_ininvoice", 301).getBoolean("isused"));
    }

    @Test
    void unauditTakesTheAmountsBackAndFreesOnlyTheInvoicesNoOtherAuditedApplicationUses() {
        givenContract("2", "2", apply(401, ", billstatus: 'C'", entry(411, 218, PAY_ITEM + invoices(412, "301:109", "302:20"))));
        // Audited application 402 also uses invoice 302 for 20, which is why 302's totaluseamt is
        // set to 40 below.
        andApply(402, ", billstatus: 'C'", entry(421, 20, invoices(422, "302:20")));
        set("pmct_outcontract", 101, "totalapplyoftaxamount=218");
        set("pmbs_contractpayitem", 201, "appliedamt=218", "appliedcomamt=218");
        set("pmct_ininvoice", 301, "isused=true", "totaluseamt=109");
        set("pmct_ininvoice", 302, "isused=true", "totaluseamt=40");
        assertTrue(run("pmct_paymentapply", "unaudit", 401).isSuccess());
        assertAmount("0", "pmbs_contractpayitem", 201, "appliedcomamt");
        assertAmount("0", "pmct_outcontract", 101, "totalapplyoftaxamount");
        // Unaudit takes only 401's 20 off 302's 40; 302 stays used for 402, while 301 is freed.
        assertAmount("20", "pmct_ininvoice", 302, "totaluseamt");
        assertFalse(load("pmct_ininvoice", 301).getBoolean("isused"));
        assertTrue(load("pmct_ininvoice", 302).getBoolean("isused"));
    }

    @Test
    void deleteRemovesTheInvoicesMadeFromTheBillAndUnclaimsThoseItClaimed() {
        givenContract("0", "0", apply(401, ", billstatus: 'C'", entry(411, 159, invoices(412, "301:109:claimed", "302:50"))));
        // An audited application cannot be deleted, and its claimed invoice keeps its claim.
        assertTrue(messages(run("pmct_paymentapply", "delete", 401)).contains("bill status is C"));
        assertTrue(load("pmct_ininvoice", 301).getBoolean("isclaimed"));
        // Rebuilt at status A, the row 301:109:claimed marks 301 as claimed by this bill.
        givenContract("0", "0", apply(401, ", billstatus: 'A'", entry(411, 159, invoices(412, "301:109:claimed", "302:50"))));
        assertTrue(run("pmct_paymentapply", "delete", 401).isSuccess());
        assertNull(load("pmct_paymentapply", 401));
        assertNull(load("pmct_ininvoice", 302));
        assertFalse(load("pmct_ininvoice", 301).getBoolean("isclaimed"));
        assertNull(load("pmct_ininvoice", 301).getDynamicObject("contract"));
        // 301's 109 comes off contract 101's invoiced 109, leaving 0, while invoice 302, made from
        // the bill, is deleted outright.
        assertAmount("0", "pmct_outcontract", 101, "totalinvoiceoftaxamount");
    }

    @Test
    void billPayConfirmAndPayInitMarkAnAuditedBillPaid() {
        givenApplication(", billstatus: 'C', payableamount: 218");
        andApply(402, ", billstatus: 'C'", entry(421, 100, ""));
        // billpayconfirm marks audited application 402 and its contract row as paid.
        assertTrue(run("pmct_paymentapply", "billpayconfirm", 402).isSuccess());
        assertTrue(load("pmct_paymentapply", 402).getBoolean("billpayoff"));
        assertTrue(load("pmct_paymentapplycont", 421).getBoolean("payoff"));
        // payinit sets init and billpayoff, and leaves allpaidamount and the row's entrypaidamount
        // at the header's payableamount of 218.
        assertTrue(run("pmct_paymentapply", "payinit", 401).isSuccess());
        assertTrue(load("pmct_paymentapply", 401).getBoolean("init") && load("pmct_paymentapply", 401).getBoolean("billpayoff"));
        assertAmount("218", "pmct_paymentapply", 401, "allpaidamount");
        assertAmount("218", "pmct_paymentapplycont", 411, "entrypaidamount");
    }

    @Test
    void onlyAnAuditedUnpaidBillWithoutTargetBillsCanBeConfirmedOrUnaudited() {
        givenApplication(", billstatus: 'B'");
        assertTrue(messages(run("pmct_paymentapply", "billpayconfirm", 401)).contains("必须是已审核状态"));
        assertTrue(messages(run("pmct_paymentapply", "payinit", 401)).contains("必须是已审核状态"));
        givenApplication(", billstatus: 'C', billpayoff: true");
        // The botp_link to payment registration 501 gives the paid, audited bill a target bill, so
        // unaudit reports both refusals and the status stays C.
        and("{botp_link: [{id: 901, sourceentity: 'pmct_paymentapply', sourceid: 401, targetentity: 'pmct_paymentregister',"
                + " targetid: 501}]}");
        OperationResult unaudit = run("pmct_paymentapply", "unaudit", 401);
        assertTrue(messages(unaudit).contains("存在下推单据，不允许反审核。") && messages(unaudit).contains("无法反审核"), messages(unaudit));
        assertEquals("C", load("pmct_paymentapply", 401).getString("billstatus"));
        assertTrue(messages(run("pmct_paymentapply", "payinit", 401)).contains("不可再进行”付款初始化“操作"));
    }

    @Test
    void submitPastAPayItemsPayableAmountIsRefusedUnderStrictControlAndWarnedUnderRemindControl() {
        // Control 2 refuses and leaves status A; control 1 warns and lets the bill reach B.
        for (String control : new String[]{"2", "1"}) {
            givenContract(control, "0", apply(401, ", billstatus: 'A'", entry(411, 218, PAY_ITEM)));
            set("pmbs_contractpayitem", 201, "appliedcomamt=100");
            // 100 already applied plus this 218 is 318, over pay item 201's 300.
            OperationResult submit = run("pmct_paymentapply", "submit", 401);
            assertTrue(messages(submit).contains("土建合同：“进度款”已申请金额已超过允许申请金额限额"), messages(submit));
            assertEquals("2".equals(control) ? "A" : "B", load("pmct_paymentapply", 401).getString("billstatus"));
        }
    }

    @Test
    void submitPastTheContractOrSettlementTotalIsRefusedUnderStrictControlAndWarnedUnderRemindControl() {
        for (String control : new String[]{"2", "1"}) {
            givenContract(control, control, apply(401, ", billstatus: 'A'", entry(411, 1000, "")));
            // Audited 402 brings the total to 1000 + 100 = 1100, over both the contract's 1090 and
            // its 545 settled.
            andApply(402, ", billstatus: 'C'", entry(421, 100, ""));
            String messages = messages(run("pmct_paymentapply", "submit", 401));
            assertTrue(messages.contains("土建合同：累计应付金额已超过对应的合同结算金额。"), messages);
            assertTrue(messages.contains("土建合同：累计应付金额已超过合同总金额。"), messages);
            assertEquals("2".equals(control) ? "A" : "B", load("pmct_paymentapply", 401).getString("billstatus"));
        }
    }

    @Test
    void submitAndAuditRefuseADeductionPastThePrepaymentLeftOnTheContractAndProjectAfterABillWithoutRows() {
        String project = ", contpro: @bd_project:41";
        for (String status : new String[]{"A", "B"}) {
            givenContract("0", "0", apply(401, ", billstatus: '" + status + "'", entry(411, 100, project
                    + ", thisprepaydeduction: 80")));
            // Audited application 402 pays 100 on project 41 and deducts 30 there, leaving 70; row
            // 423 deducts 50 with no project, so it does not count for project 41.
            andApply(402, ", billstatus: 'C', paymenttype: '0'", entry(421, 100, project), entry(422, 0, project
                    + ", thisprepaydeduction: 30"), entry(423, 10, ", thisprepaydeduction: 50"));
            // Application 404 has no rows and runs first in the same call, yet 401 must still be
            // checked after it.
            andApply(404, ", billstatus: '" + status + "'");
            // A status A bill is submitted and a status B bill audited, so the deduction check is
            // covered on both operations.
            OperationResult result = runAll("pmct_paymentapply", "A".equals(status) ? "submit" : "audit", 404, 401);
            // 401 asks to deduct 80 against the 70 left, so it is refused and keeps its status.
            assertTrue(messages(result).contains("项目：滨江的“剩余可抵扣金额”为70.00，“本次预付款抵扣”汇总值80.00"), messages(result));
            assertEquals(status, load("pmct_paymentapply", 401).getString("billstatus"));
        }
    }

    @Test
    void submitRefusesAPrepaymentSplitPastTheBudgetItemsRemainingPrepayment() {
        String item = ", bugdetitem: @pmas_projectbudget:701";
        // Row 413 is a prepayment split of 60 on budget item 701 of project 41; row 414 is an
        // ordinary split.
        givenContract("0", "0", apply(401, ", billstatus: 'A'", entry(411, 100, ", payapplysplitentry: [{id: 413, prepaysplit: true,"
                + " cursplitamt: 60" + item + "}, {id: 414, cursplitamt: 100" + item + "}]"))
                + ", pmas_projectbudget: [{id: 701, name: '土建工程', project: @bd_project:41}]");
        // Submitted application 402 splits 100 onto item 701, and audited 403 already deducts 50
        // there, which leaves 50 against the 60 asked.
        andApply(402, ", billstatus: 'B', paymenttype: '0'", entry(421, 100, ", payapplysplitentry: [{id: 423, cursplitamt: 100"
                + item + "}]"));
        andApply(403, ", billstatus: 'C'", entry(431, 50, ", payapplysplitentry: [{id: 433, prepaysplit: true, cursplitamt: 50"
                + item + "}]"));
        String messages = messages(run("pmct_paymentapply", "submit", 401));
        assertTrue(messages.contains("项目：滨江，预算项：土建工程的“剩余可抵扣金额”为50.00，") && messages.contains("汇总值60.00不可"));
    }

    @Test
    void anInvoiceOfAnotherSellerThanTheSupplierIsRefusedUnderTheStrictParameterAndWarnedUnderRemind() {
        for (String param : new String[]{"2", "1"}) {
            // Invoice 302 is sold by partner 23, not by supplier 31's partner 21.
            givenContract("0", "0", apply(401, ", billstatus: 'A'", entry(411, 50, invoices(412, "302:50")))
                    + ", pmct_parameter: [{id: 1, invoicesellerparam: '" + param + "'}]");
            String messages = messages(run("pmct_paymentapply", "submit", 401));
            // Under 2, the row-1 error text must open the messages; under 1, it appears as a
            // warning and the bill reaches B.
            assertEquals("2".equals(param), messages.startsWith("“合同付款信息”第1行：供应商和发票（发票号码为N2）销售方关联的供应商不一致"));
            assertEquals("1".equals(param), messages.contains("Warning: “合同付款信息”第1行"), messages);
            assertEquals("2".equals(param) ? "A" : "B", load("pmct_paymentapply", 401).getString("billstatus"));
        }
    }

    @Test
    void aSplitOverAProjectWithoutApprovalOrARowWithoutBudgetItemPassesTheBudgetCheck() {
        String item = ", bugdetitem: @pmas_projectbudget:";
        // 60 on item 701 of approved project 41, 30 on item 702 of project 42, which has no
        // approval, and 10 without an item add up to the row's 100.
        givenContract("0", "0", apply(401, ", billstatus: 'A'", entry(411, 100, ", payapplysplitentry: [{id: 413, cursplitamt: 60"
                + item + "701}, {id: 414, cursplitamt: 30" + item + "702}, {id: 415, cursplitamt: 10}]"))
                + ", pmas_pro_approval: [{id: 81, pro: @bd_project:41, projectcostcontrol: true}], pmas_projectbudget: [{id: 701,"
                + " budgetamount: 1000, project: @bd_project:41}, {id: 702, budgetamount: 1000, project: @bd_project:42}]");
        set("pmct_outcontract", 101, "multipartsettlement=true");
        OperationResult submit = run("pmct_paymentapply", "submit", 401);
        assertTrue(submit.isSuccess(), messages(submit));
    }
}
