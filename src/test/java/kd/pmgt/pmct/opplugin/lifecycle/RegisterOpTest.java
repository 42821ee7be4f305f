/*
 * Drives receipt and payment registrations through submit, audit, unaudit and the confirm
 * operations. It checks the amounts these move on contract collect and pay items, project budget
 * items, contract budget rows and the contracts' real totals. Each test seeds DATA with given,
 * adds bills built by receipt, payment, split and paymentSplit through and, runs operations with
 * run or runAll, and reads rows back with load or where. By default the builders make one entry of
 * 300, or 327 with tax, so an item of 1090 is left with 763 once such a bill is audited. runAll
 * takes several bills in one call, which the tests use to show that a refused bill leaves the
 * checks of the others in place.
 */
package kd.pmgt.pmct.opplugin.lifecycle;

import static kd.pmgt.pmct.opplugin.Bills.and;
import static kd.pmgt.pmct.opplugin.Bills.given;
import static kd.pmgt.pmct.opplugin.Bills.load;
import static kd.pmgt.pmct.opplugin.Bills.messages;
import static kd.pmgt.pmct.opplugin.Bills.run;
import static kd.pmgt.pmct.opplugin.Bills.runAll;
import static kd.pmgt.pmct.opplugin.Bills.assertAmount;
import static kd.pmgt.pmct.opplugin.lifecycle.Rows.assertRefused;
import static kd.pmgt.pmct.opplugin.Bills.where;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Receipt (pmct_incomeregister) and payment (pmct_paymentregister) registrations. */
class RegisterOpTest {

    private static final String RECEIPT = "pmct_incomeregister";
    private static final String PAYMENT = "pmct_paymentregister";
    /**
     * Project 16 has an approval row with cost control on and budget item 18 of 10000. Collect
     * item 201 on income contract 102 and pay item 202 on payment contract 101 each allow 1090.
     */
    private static final String DATA = "{bd_currency: [{id: 11}], bd_project: [{id: 16}], pmas_pro_approval: [{id: 17, pro: {entity: 'bd_project', id: 16},"
            + " currencyfield: {entity: 'bd_currency', id: 11}, projectcostcontrol: true}],"
            + " pmas_projectbudget: [{id: 18, project: {entity: 'bd_project', id: 16}, budgetamount: 10000}],"
            + " pmct_incontract: [{id: 102, paydirection: 'in', currency: {entity: 'bd_currency', id: 11}, project: {entity: 'bd_project', id: 16}}],"
            + " pmct_outcontract: [{id: 101, paydirection: 'out', currency: {entity: 'bd_currency', id: 11}}],"
            + " pmbs_contractcollectitem: [{id: 201, contract: {entity: 'pmct_incontract', id: 102}, collectamount: 1090}],"
            + " pmbs_contractpayitem: [{id: 202, contract: {entity: 'pmct_outcontract', id: 101}, payamount: 1090}]}";

    /** A receipt of 300 (327 with tax) on item 201 of income contract 102, shared to budget item 18 as given. */
    private static String receipt(long id, String share, String fields) {
        // Entry and split row ids derive from the bill id, so receipt 701 gets entry 7011 and
        // split row 7012; fields lands on the bill header after the entries.
        return "{pmct_incomeregister: [{id: " + id + ", billno: 'SK-" + id + "', billstatus: 'A', entryentity: [{id: " + (id * 10 + 1)
                + ", entrycontract: {entity: 'pmct_incontract', id: 102}, incomeitem: {entity: 'pmbs_contractcollectitem', id: 201},"
                + " receiptoftaxamount: 327, receiptamount: 300, subentryentity: [{id: " + (id * 10 + 2)
                + ", budgetitem: {entity: 'pmas_projectbudget', id: 18}, receiptshareamount: " + share + "}]}]" + fields + "}]}";
    }

    /** A payment of 300 (327 with tax) on item 202 of payment contract 101. */
    private static String payment(long id, String fields) {
        // Payment 901 gets entry 9011 and no split rows; paymentSplit adds them.
        return "{pmct_paymentregister: [{id: " + id + ", billno: 'FK-" + id + "', billstatus: 'A', entryentity: [{id: " + (id * 10 + 1)
                + ", entrycontract: {entity: 'pmct_outcontract', id: 101}, payitem: {entity: 'pmbs_contractpayitem', id: 202},"
                + " thispaymentoftaxamount: 327, thispaymentamount: 300}]" + fields + "}]}";
    }

    /** Split rows "item:amount" of the amount field; item 0 is a row without budget item. */
    private static String split(String field, String... rows) {
        // For example, split("curactualpaysplitamt", "18:200", "0:27") gives one row on budget
        // item 18 with 200 and one row of 27 with no budget item. The rows carry no ids.
        StringBuilder json = new StringBuilder("subentryentity: [");
        for (String row : rows) {
            String[] parts = row.split(":");
            json.append("{").append("0".equals(parts[0]) ? "" : "budgetitem: {entity: 'pmas_projectbudget', id: " + parts[0] + "}, ")
                    .append(field).append(": ").append(parts[1]).append("},");
        }
        return json.append("]").toString();
    }

    /** Payment id (see payment) split as the rows say. */
    private static String paymentSplit(long id, String... rows) {
        // The only "300}]" in payment's text closes the single entry after thispaymentamount, so
        // the split rows become that entry's subentryentity.
        return payment(id, "").replace("300}]", "300, " + split("curactualpaysplitamt", rows) + "}]");
    }

    /** The real (received or paid) totals of contract 101 or 102 (one contract table). */
    private static void assertReal(long contractId, String ofTax, String amount) {
        // As in the invoice tests, contract 102 is seeded as pmct_incontract but read here through
        // pmct_outcontract.
        assertAmount(ofTax, load("pmct_outcontract", contractId), "totalrealoftaxamount");
        assertAmount(amount, load("pmct_outcontract", contractId), "totalrealamount");
    }

    @Test
    void receiptMovesItemBudgetAndContract() {
        given(DATA);
        and(receipt(701, "327", ""));
        // Submit already commits the amount: the collect item's collectedcomamt and budget item
        // 18's occupyamt both take the 327 shared to it.
        assertTrue(run(RECEIPT, "submit", 701).isSuccess());
        assertAmount("327", load("pmbs_contractcollectitem", 201), "collectedcomamt");
        assertAmount("327", load("pmas_projectbudget", 18), "occupyamt");

        assertTrue(run(RECEIPT, "audit", 701).isSuccess());
        assertReal(102, "327", "300");
        // 1090 minus the audited 327 leaves 763 uncollected, and the contract budget row found by
        // contract 102 records 327 as audited.
        assertAmount("763", load("pmbs_contractcollectitem", 201), "uncollectedamt");
        assertAmount("327", where("pmbs_contractbudget", "contract", 102L)[0], "actualauditamt");

        // Unaudit restores the full 1090 and also brings the 327 occupied on budget item 18 back
        // to 0.
        assertTrue(run(RECEIPT, "unaudit", 701).isSuccess());
        assertReal(102, "0", "0");
        assertAmount("1090", load("pmbs_contractcollectitem", 201), "uncollectedamt");
        assertAmount("0", load("pmas_projectbudget", 18), "occupyamt");
    }

    @Test
    void paymentMovesItemAndContract() {
        given(DATA);
        and(payment(901, ""));
        assertTrue(run(PAYMENT, "submit", 901).isSuccess());
        // Payments follow the receipt pattern on pay item 202: 327 committed on submit, 1090 less
        // 327 is 763 unpaid after audit, and everything back after unaudit.
        assertAmount("327", load("pmbs_contractpayitem", 202), "paidcomamt");
        assertTrue(run(PAYMENT, "audit", 901).isSuccess());
        assertReal(101, "327", "300");
        assertAmount("763", load("pmbs_contractpayitem", 202), "unpaidamt");

        assertTrue(run(PAYMENT, "unaudit", 901).isSuccess());
        assertReal(101, "0", "0");
        assertAmount("1090", load("pmbs_contractpayitem", 202), "unpaidamt");
    }

    @Test
    void pushedRegistrationWritesContractOnlyWhenLinkedToItsSource() {
        given(DATA);
        // All four bills start submitted and pushed, but botp_link ties only receipt 701 and
        // payment 901 to a source application.
        and(receipt(701, "327", ", billstatus: 'B', pushed: true"));
        and(receipt(702, "327", ", billstatus: 'B', pushed: true"));
        and(payment(901, ", billstatus: 'B', pushed: true"));
        and(payment(902, ", billstatus: 'B', pushed: true"));
        and("{botp_link: [{id: 90, sourceentity: 'pmct_incomeapply', sourceid: 80, targetentity: 'pmct_incomeregister', targetid: 701},"
                + " {id: 91, sourceentity: 'pmct_paymentapply', sourceid: 81, targetentity: 'pmct_paymentregister', targetid: 901}]}");
        assertTrue(run(RECEIPT, "audit", 701).isSuccess());
        assertTrue(run(RECEIPT, "audit", 702).isSuccess());
        // Contract 102 shows one receipt's 327 and 300 although both were audited; unlinked
        // receipt 702 is flagged isbillrec instead.
        assertReal(102, "327", "300");
        assertTrue(load(RECEIPT, 702).getBoolean("isbillrec"));
        assertTrue(run(PAYMENT, "audit", 901).isSuccess());
        assertTrue(run(PAYMENT, "audit", 902).isSuccess());
        assertReal(101, "327", "300");
        assertTrue(load(PAYMENT, 902).getBoolean("isbillpay"));
    }

    @Test
    void submitRefusesReceiptSharesOffItsAmountUnlessPushed() {
        given(DATA);
        and(receipt(701, "300", ""));
        // A share of 300 against 327 with tax is refused, and the collect item is left with 0
        // committed.
        assertRefused(RECEIPT, "submit", 701, "“本次实收分摊金额”总计应等于“收款信息”的“本次实收含税总金额”");
        assertAmount("0", load("pmbs_contractcollectitem", 201), "collectedcomamt");
        // Adding 701 again as pushed lets the same unequal share through.
        and(receipt(701, "300", ", pushed: true"));
        assertTrue(run(RECEIPT, "submit", 701).isSuccess());
    }

    @Test
    void aBillRefusedOnSubmitLeavesTheChecksOfTheOtherBillsOfTheCallToThem() {
        given(DATA);
        and(receipt(701, "300", ""));
        // Receipt 703 is an empty bill. Budget item 18 is cut to 300 and contract 101 is given
        // project 16, so its payment splits meet that limit.
        and("{pmct_incomeregister: [{id: 703, billstatus: 'A'}], pmas_projectbudget: [{id: 18, name: '土建', project: {entity: 'bd_project', id: 16},"
                + " budgetamount: 300}], pmct_outcontract: [{id: 101, paydirection: 'out', project: {entity: 'bd_project', id: 16}}]}");
        // 703 comes first in the call, yet 701 still gets its share refusal and stays at status A.
        assertTrue(messages(runAll(RECEIPT, "submit", 703, 701)).contains("“本次实收分摊金额”总计应等于"));
        assertEquals("A", load(RECEIPT, 701).getString("billstatus"));
        // Payment 902 splits exactly 300 onto item 18 and 901 splits 327, over the 300 limit, so
        // the over-limit message must still come back for 901 after 902 in the same call.
        and(paymentSplit(902, "18:300"));
        and(paymentSplit(901, "18:327"));
        assertTrue(messages(runAll(PAYMENT, "submit", 902, 901)).contains("预算项“土建”的累计金额已经超出控制限额"));
        assertEquals("A", load(PAYMENT, 901).getString("billstatus"));
    }

    @Test
    void aSplitOverAProjectWithoutApprovalOrARowWithoutBudgetItemPassesTheBudgetChecks() {
        given(DATA);
        // Budget item 15 lies on project 19, which has no approval row, and both contracts are set
        // to multipartsettlement.
        and("{pmas_projectbudget: [{id: 15, project: {entity: 'bd_project', id: 19}, budgetamount: 1000}],"
                + " pmct_outcontract: [{id: 101, paydirection: 'out', multipartsettlement: true},"
                + " {id: 102, paydirection: 'in', currency: {entity: 'bd_currency', id: 11}, multipartsettlement: true}]}");
        // 200 on item 18, 100 on item 15 and 27 without an item add up to the bill's 327.
        and(paymentSplit(901, "18:200", "15:100", "0:27"));
        assertTrue(run(PAYMENT, "submit", 901).isSuccess());
        // The pattern swaps the receipt's one split row, up to the first closing bracket, for the
        // three rows built by split.
        and(receipt(701, "0", "").replaceFirst("subentryentity: \\[[^\\]]*\\]", split("receiptshareamount", "18:200", "15:100", "0:27")));
        assertTrue(run(RECEIPT, "submit", 701).isSuccess());
        // After both submits, item 15 shows 100 occupied.
        assertAmount("100", load("pmas_projectbudget", 15), "occupyamt");
    }

    @Test
    void confirmingTwoRowsOfOneApplicationRowChecksTheirSum() {
        given(DATA);
        // Payment application row 6011 and income application row 8011 each allow 100.
        String row = "entrycontract: {entity: 'pmct_outcontract', id: 101}, thispayableamount: 100, applyoftaxamount: 100}";
        and("{pmct_paymentapply: [{id: 601, entryentity: [{id: 6011, " + row + "]}],"
                + " pmct_incomeapply: [{id: 801, entryentity: [{id: 8011, " + row + "]}]}");
        // Each registration has two rows of 60 pointing at those same application rows, so
        // confirming either bill would lock 120 against 100 and must report the limit.
        String paid = "receiptoftaxamount: 60, thispaymentoftaxamount: 60, sourceentryid: 8011,"
                + " payapplyno: {entity: 'pmct_paymentapplycont', id: 6011}}";
        and("{pmct_paymentregister: [{id: 903, entryentity: [{id: 9031, " + paid + ", {id: 9032, " + paid + "]}],"
                + " pmct_incomeregister: [{id: 703, entryentity: [{id: 7031, " + paid + ", {id: 7032, " + paid + "]}]}");
        assertTrue(messages(run(PAYMENT, "payconfirm", 903)).contains("的“已锁定含税金额”将超出限额。"));
        assertTrue(messages(run(RECEIPT, "recconfirm", 703)).contains("的“已锁定含税金额”将超出限额。"));
    }
}
