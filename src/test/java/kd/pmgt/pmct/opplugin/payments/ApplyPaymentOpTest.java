/*
 * Drives single-contract payment applications through submit, audit, unaudit and delete. It checks
 * the amounts they write on the contract and its pay item, the invoices they mark or remove, and
 * the refusals and warnings of the amount, settlement, budget, organisation and seller controls.
 * Each test builds its store with givenApplication, which calls PayApplyOpTest.given so references
 * can be written as @entity:id, and then adds rows with and or changes stored fields with set
 * before running operations. The base application 501 asks 54.5 with tax on contract 103, whose
 * invoiced totals of 109 and 100 and claimed invoice 306 let delete and unaudit show what they
 * take back. Invoice 307 carries invoicesourceid 501, which marks it as made from the application.
 */
package kd.pmgt.pmct.opplugin.payments;

import static kd.pmgt.pmct.opplugin.Bills.assertAmount;
import static kd.pmgt.pmct.opplugin.Bills.load;
import static kd.pmgt.pmct.opplugin.Bills.messages;
import static kd.pmgt.pmct.opplugin.Bills.run;
import static kd.pmgt.pmct.opplugin.Bills.runAll;
import static kd.pmgt.pmct.opplugin.payments.PayApplyOpTest.and;
import static kd.pmgt.pmct.opplugin.payments.PayApplyOpTest.given;
import static kd.pmgt.pmct.opplugin.payments.PayApplyOpTest.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

/** Single-contract payment applications (pmct_applymentpay). */
class ApplyPaymentOpTest {

    /** Contract 103 (total 327, settled 109) under the given controls, invoices 306 (54.5) and 307 (10), and application 501. */
    private static void givenApplication(String amountControl, String settleControl, String payType, String amount,
                                         String header, String rows) {
        // Supplier 33 is linked to partner 24, the seller of invoice 306. Supplier 34 has no
        // partner, and invoice 307 is sold by partner 23. The first two arguments set the controls
        // of contract type 71; header lands on application 501, while rows adds other entities at
        // the top level.
        given("{bos_org: [{id: 10}], bd_supplier: [{id: 33, bizpartner: @bd_bizpartner:24}, {id: 34, name: '城建劳务'}],"
                + " pmct_conttype: [{id: 71, ammountcontrolapply: '" + amountControl + "', settlecontrolapply: '" + settleControl + "'}],"
                + " pmct_outcontract: [{id: 103, contracttype: @pmct_conttype:71, totalinvoiceoftaxamount: 109, totalinvoiceamount: 100}],"
                + " pmbs_contractpayitem: [{id: 204, contract: @pmct_outcontract:103, payamount: 109}],"
                + " pmct_ininvoice: [{id: 306, seller: @bd_bizpartner:24, totaloftaxamount: 54.5, totalamount: 50, isclaimed: true,"
                + "   contract: @pmct_outcontract:103}, {id: 307, seller: @bd_bizpartner:23, invoiceno: 'N7', invoicesourceid: '501'}],"
                + " pmct_applymentpay: [{id: 501, billstatus: 'A', org: @bos_org:10, contract: @pmct_outcontract:103,"
                + "   supplier: @bd_supplier:33, contractamount: 327, totalsettleamt: 109, curpaytotal: " + amount + ", applypaytotal: 50,"
                + "   paydetailentry: [{id: 511, payitem: @pmbs_contractpayitem:204, paytype: '" + payType + "', curpayamtoftax: " + amount
                + "}], invoiceentry: [{id: 516, invoice: @pmct_ininvoice:306, isupdateinvoice: true}]" + header + "}]" + rows + "}");
    }

    private static void givenApplication(String header, String rows) {
        // Strict controls 2 and 2, pay type 2 and an amount of 54.5, the same as invoice 306's
        // amount with tax.
        givenApplication("2", "2", "2", "54.5", header, rows);
    }

    /**
     * Appended to the header after the default invoiceentry, so the application ends up with rows
     * for both 306 and 307.
     */
    private static final String BOTH_INVOICES = ", invoiceentry: [{id: 516, invoice: @pmct_ininvoice:306, isupdateinvoice: true},"
            + " {id: 517, invoice: @pmct_ininvoice:307}]";

    @Test
    void submitAddsToThePayItemsAppliedAmount() {
        givenApplication("", "");
        assertTrue(run("pmct_applymentpay", "submit", 501).isSuccess());
        assertEquals("B", load("pmct_applymentpay", 501).getString("billstatus"));
        // Submit adds the application's 54.5 to the pay item's appliedcomamt.
        assertAmount("54.5", "pmbs_contractpayitem", 204, "appliedcomamt");
    }

    @Test
    void auditAddsToTheContractsAppliedTotalsAndMarksTheInvoicesUsed() {
        givenApplication(", billstatus: 'B'", "");
        assertTrue(run("pmct_applymentpay", "audit", 501).isSuccess());
        // The contract takes curpaytotal 54.5 as totalapplyoftaxamount and applypaytotal 50 as
        // totalapplyamount.
        assertAmount("54.5", "pmct_outcontract", 103, "totalapplyoftaxamount");
        assertAmount("50", "pmct_outcontract", 103, "totalapplyamount");
        assertAmount("54.5", "pmbs_contractpayitem", 204, "appliedamt");
        assertTrue(load("pmct_ininvoice", 306).getBoolean("isused"));
    }

    @Test
    void unauditTakesTheTotalsBackAndFreesOnlyTheInvoicesNoOtherAuditedApplicationUses() {
        // The audited state is written by hand with set: contract and pay item hold 54.5 and both
        // invoices are used. Audited application 502 also lists invoice 307.
        givenApplication(", billstatus: 'C'" + BOTH_INVOICES, "");
        and("{pmct_applymentpay: [{id: 502, billstatus: 'C', invoiceentry: [{id: 526, invoice: @pmct_ininvoice:307}]}]}");
        set("pmct_outcontract", 103, "totalapplyoftaxamount=54.5");
        set("pmbs_contractpayitem", 204, "appliedamt=54.5", "appliedcomamt=54.5");
        set("pmct_ininvoice", 306, "isused=true");
        set("pmct_ininvoice", 307, "isused=true");
        assertTrue(run("pmct_applymentpay", "unaudit", 501).isSuccess());
        assertAmount("0", "pmct_outcontract", 103, "totalapplyoftaxamount");
        assertAmount("0", "pmbs_contractpayitem", 204, "appliedcomamt");
        assertFalse(load("pmct_ininvoice", 306).getBoolean("isused"));
        // Invoice 306 is freed, but 307 stays used while audited application 502 still lists it.
        assertTrue(load("pmct_ininvoice", 307).getBoolean("isused"));
    }

    @Test
    void deleteRemovesTheInvoicesMadeFromTheBillAndUnclaimsThoseItClaimed() {
        givenApplication(BOTH_INVOICES, "");
        assertTrue(run("pmct_applymentpay", "delete", 501).isSuccess());
        assertNull(load("pmct_applymentpay", 501));
        // Invoice 307, made from 501, is deleted with it, while 306 is only unclaimed and its 54.5
        // and 50 come off contract 103's 109 and 100.
        assertNull(load("pmct_ininvoice", 307));
        assertFalse(load("pmct_ininvoice", 306).getBoolean("isclaimed"));
        assertNull(load("pmct_ininvoice", 306).getDynamicObject("contract"));
        assertAmount("54.5", "pmct_outcontract", 103, "totalinvoiceoftaxamount");
        assertAmount("50", "pmct_outcontract", 103, "totalinvoiceamount");
    }

    @Test
    void underProjectCostControlTheSplitMustMatchAndTheBudgetValidatorChecksThePayAmounts() {
        String budget = ", pmas_pro_approval: [{id: 81, pro: @bd_project:42, projectcostcontrol: true}],"
                + " pmas_projectbudget: [{id: 601, name: '建安费', budgetamount: 100, occupyamt: 60, remindratio: 80, project: @bd_project:42},"
                + "   {id: 602, name: '桩基', budgetamount: 50, occupyamt: 30, parent: @pmas_projectbudget:601, project: @bd_project:42}]";
        // Each pass rebuilds application 501 with one split row on item 602 (budget 50, occupied
        // 30), a child of item 601 (budget 100, occupied 60, remind ratio 80).
        String[] splits = {"25", "20", "10"};
        String[] expected = {"Error: 预算项“桩基”的累计金额已经超出控制限额。",
                "Warning: 预算项“桩基”的上级预算项“建安费”的累计金额已经达到80.00，预算金额是100.00。",
                "Error: 提交失败，“付款申请分摊”的“本次付款申请分摊金额”总计应等于本单“本次付款金额总额(含税)”。"};
        for (int i = 0; i < splits.length; i++) {
            // Split 25 makes 30 plus 25 = 55, over 602's 50, which is an error. Split 20 brings
            // 602 to 50 and parent 601 to 60 plus 20 = 80, the remind ratio, so only a warning.
            // Split 10 against a pay total of 20 fails the rule that the splits sum to the total.
            givenApplication("0", "0", "2", i == 2 ? "20" : splits[i], ", project: @bd_project:42,"
                    + " splitentry: [{id: 531, bugdetitem: @pmas_projectbudget:602, cursplitamt: " + splits[i] + "}]", budget);
            OperationResult submit = run("pmct_applymentpay", "submit", 501);
            assertTrue(messages(submit).contains(expected[i]), messages(submit));
            // Only the second pass, i equal to 1, may succeed.
            assertEquals(i == 1, submit.isSuccess());
        }
    }

    @Test
    void submitRefusesAnEmptyOrganisation() {
        givenApplication(", org: null", "");
        // Blanking the organisation in the header refuses the submit and keeps status A.
        assertTrue(messages(run("pmct_applymentpay", "submit", 501)).contains("Error: 业务组织不能为空。"));
        assertEquals("A", load("pmct_applymentpay", 501).getString("billstatus"));
    }

    @Test
    void strictControlRefusesPassingTheSettledTotalWithoutPrepaymentsOrTheContractTotal() {
        givenApplication("2", "2", "2", "120", "", "");
        // With pay type 2, the 120 asked passes the settled 109, and getMessage must be exactly
        // the settlement text.
        assertEquals("累计申请金额已超过累计结算金额。", run("pmct_applymentpay", "submit", 501).getMessage());
        // Pay type 0 with 400 is refused against the contract total of 327.
        givenApplication("2", "2", "0", "400", "", "");
        assertEquals("累计申请金额已超过合同总金额。", run("pmct_applymentpay", "submit", 501).getMessage());
        // 60 plus the header's 54.5 is 114.5, over the audited final settlement's 100, though 60
        // alone stays under it.
        givenApplication("2", "2", "2", "60", ", totalapplyoftaxamount: 54.5",
                ", pmct_outfinalsettle: [{id: 601, billstatus: 'C', contract: @pmct_outcontract:103, apptaxamount: 100}]");
        assertEquals("累计申请金额已超过合同决算金额。", run("pmct_applymentpay", "submit", 501).getMessage());
        // After all three refusals the bill is still at status A.
        assertEquals("A", load("pmct_applymentpay", 501).getString("billstatus"));
    }

    @Test
    void underControlAnotherUnauditedApplicationOfTheContractRefusesTheSubmit() {
        // A submitted multi-contract application FK-1 with a row on contract 103, and a submitted
        // single-contract application DF-2 on the same contract, each add a refusal naming their
        // bill.
        givenApplication("", ", pmct_paymentapply: [{id: 401, billno: 'FK-1', billstatus: 'B',"
                + " entryentity: [{id: 411, entrycontract: @pmct_outcontract:103}]}]");
        and("{pmct_applymentpay: [{id: 502, billno: 'DF-2', billstatus: 'B', contract: @pmct_outcontract:103}]}");
        String messages = messages(run("pmct_applymentpay", "submit", 501));
        assertTrue(messages.contains("该合同已有未审核的付款申请单(单合同)，请先审核DF-2单据。"), messages);
        assertTrue(messages.contains("该合同已有未审核的付款申请单，请先审核FK-1单据。"), messages);
        set("pmct_conttype", 71, "ammountcontrolapply=0", "settlecontrolapply=0");
        // With both controls at 0 in contract type 71, the same submit goes through.
        assertTrue(run("pmct_applymentpay", "submit", 501).isSuccess());
    }

    @Test
    void underTheSellerParameterASupplierWithoutPartnerOrAnInvoiceOfAnotherSellerIsRefusedOrWarned() {
        String strict = ", pmct_parameter: [{id: 1, invoicesellerparam: '2'}]";
        // Supplier 34 has no business partner, which the strict parameter refuses.
        givenApplication(", supplier: @bd_supplier:34", strict);
        assertTrue(messages(run("pmct_applymentpay", "submit", 501)).contains("Error: 供应商“城建劳务”未关联商务伙伴"));
        // Now the only invoice is 307, sold by partner 23 rather than supplier 33's partner 24.
        givenApplication(", invoiceentry: [{id: 517, invoice: @pmct_ininvoice:307}]", strict);
        assertTrue(messages(run("pmct_applymentpay", "submit", 501)).contains("Error: 供应商和发票（发票号码为N7）销售方关联的供应商不一致"));
        set("pmct_parameter", 1, "invoicesellerparam=1");
        // With the parameter at 1, the mismatch comes back as a warning and the submit succeeds.
        OperationResult remind = run("pmct_applymentpay", "submit", 501);
        assertTrue(remind.isSuccess() && messages(remind).contains("Warning: 供应商和发票（发票号码为N7）"), messages(remind));
    }

    @Test
    void auditAndUnauditOfTwoApplicationsOfTheContractInOneCallCountBoth() {
        givenApplication(", billstatus: 'B'", "");
        // Application 502 adds 10 with tax and 9 without, so one audit call over both gives 54.5 +
        // 10 = 64.5 and 50 + 9 = 59.
        and("{pmct_applymentpay: [{id: 502, billstatus: 'B', contract: @pmct_outcontract:103, curpaytotal: 10, applypaytotal: 9}]}");
        assertTrue(runAll("pmct_applymentpay", "audit", 501, 502).isSuccess());
        assertAmount("64.5", "pmct_outcontract", 103, "totalapplyoftaxamount");
        assertAmount("59", "pmct_outcontract", 103, "totalapplyamount");
        assertTrue(runAll("pmct_applymentpay", "unaudit", 501, 502).isSuccess());
        assertAmount("0", "pmct_outcontract", 103, "totalapplyoftaxamount");
    }

    @Test
    void aBillRefusedOnSubmitLeavesTheChecksOfTheOtherBillsOfTheCallToThem() {
        givenApplication(", supplier: @bd_supplier:34", ", pmct_parameter: [{id: 1, invoicesellerparam: '2'}]");
        and("{pmct_applymentpay: [{id: 502, billstatus: 'A', contract: @pmct_outcontract:103}]}");
        // 502 has no organisation and 501 has a supplier without a partner; both messages must
        // come back from the one call, and 501 stays at A.
        String messages = messages(runAll("pmct_applymentpay", "submit", 502, 501));
        assertTrue(messages.contains("业务组织不能为空。") && messages.contains("未关联商务伙伴"), messages);
        assertEquals("A", load("pmct_applymentpay", 501).getString("billstatus"));
    }

    @Test
    void aSplitOverAProjectWithoutApprovalIsCheckedAtRateOne() {
        // Item 602 lies on approved project 42, and item 603 with a budget of 10 lies on project
        // 43, which has no approval; 40 plus 14.5 matches the 54.5 asked.
        givenApplication("0", "0", "2", "54.5", ", splitentry: [{id: 531, bugdetitem: @pmas_projectbudget:602, cursplitamt: 40},"
                + " {id: 532, bugdetitem: @pmas_projectbudget:603, cursplitamt: 14.5}]", ", pmas_pro_approval: [{id: 81, pro: @bd_project:42,"
                + " projectcostcontrol: true}], pmas_projectbudget: [{id: 602, name: '桩基', budgetamount: 100, project: @bd_project:42},"
                + " {id: 603, name: '安装', budgetamount: 10, project: @bd_project:43}]");
        set("pmct_outcontract", 103, "multipartsettlement=true");
        // 14.5 over item 603's 10 is still refused, so the item is checked even though its project
        // has no approval.
        assertTrue(messages(run("pmct_applymentpay", "submit", 501)).contains("Error: 预算项“安装”的累计金额已经超出控制限额。"));
    }
}
