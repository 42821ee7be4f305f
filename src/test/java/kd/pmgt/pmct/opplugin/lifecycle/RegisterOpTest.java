package kd.pmgt.pmct.opplugin.lifecycle;

import static kd.pmgt.pmct.opplugin.Bills.and;
import static kd.pmgt.pmct.opplugin.Bills.given;
import static kd.pmgt.pmct.opplugin.Bills.load;
import static kd.pmgt.pmct.opplugin.Bills.run;
import static kd.pmgt.pmct.opplugin.Bills.assertAmount;
import static kd.pmgt.pmct.opplugin.lifecycle.Rows.assertRefused;
import static kd.pmgt.pmct.opplugin.Bills.where;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Receipt (pmct_incomeregister) and payment (pmct_paymentregister) registrations. */
class RegisterOpTest {

    private static final String RECEIPT = "pmct_incomeregister";
    private static final String PAYMENT = "pmct_paymentregister";
    private static final String DATA = "{bd_currency: [{id: 11}], bd_project: [{id: 16}], pmas_pro_approval: [{id: 17, pro: {entity: 'bd_project', id: 16},"
            + " currencyfield: {entity: 'bd_currency', id: 11}, projectcostcontrol: true}],"
            + " pmas_projectbudget: [{id: 18, project: {entity: 'bd_project', id: 16}, budgetamount: 10000}],"
            + " pmct_incontract: [{id: 102, paydirection: 'in', currency: {entity: 'bd_currency', id: 11}, project: {entity: 'bd_project', id: 16}}],"
            + " pmct_outcontract: [{id: 101, paydirection: 'out', currency: {entity: 'bd_currency', id: 11}}],"
            + " pmbs_contractcollectitem: [{id: 201, contract: {entity: 'pmct_incontract', id: 102}, collectamount: 1090}],"
            + " pmbs_contractpayitem: [{id: 202, contract: {entity: 'pmct_outcontract', id: 101}, payamount: 1090}]}";

    /** A receipt of 300 (327 with tax) on item 201 of income contract 102, shared to budget item 18 as given. */
    private static String receipt(long id, String share, String fields) {
        return "{pmct_incomeregister: [{id: " + id + ", billno: 'SK-" + id + "', billstatus: 'A', entryentity: [{id: " + (id * 10 + 1)
                + ", entrycontract: {entity: 'pmct_incontract', id: 102}, incomeitem: {entity: 'pmbs_contractcollectitem', id: 201},"
                + " receiptoftaxamount: 327, receiptamount: 300, subentryentity: [{id: " + (id * 10 + 2)
                + ", budgetitem: {entity: 'pmas_projectbudget', id: 18}, receiptshareamount: " + share + "}]}]" + fields + "}]}";
    }

    /** A payment of 300 (327 with tax) on item 202 of payment contract 101. */
    private static String payment(long id, String fields) {
        return "{pmct_paymentregister: [{id: " + id + ", billno: 'FK-" + id + "', billstatus: 'A', entryentity: [{id: " + (id * 10 + 1)
                + ", entrycontract: {entity: 'pmct_outcontract', id: 101}, payitem: {entity: 'pmbs_contractpayitem', id: 202},"
                + " thispaymentoftaxamount: 327, thispaymentamount: 300}]" + fields + "}]}";
    }

    /** The real (received or paid) totals of contract 101 or 102 (one contract table). */
    private static void assertReal(long contractId, String ofTax, String amount) {
        assertAmount(ofTax, load("pmct_outcontract", contractId), "totalrealoftaxamount");
        assertAmount(amount, load("pmct_outcontract", contractId), "totalrealamount");
    }

    @Test
    void receiptMovesItemBudgetAndContract() {
        given(DATA);
        and(receipt(701, "327", ""));
        assertTrue(run(RECEIPT, "submit", 701).isSuccess());
        assertAmount("327", load("pmbs_contractcollectitem", 201), "collectedcomamt");
        assertAmount("327", load("pmas_projectbudget", 18), "occupyamt");

        assertTrue(run(RECEIPT, "audit", 701).isSuccess());
        assertReal(102, "327", "300");
        assertAmount("763", load("pmbs_contractcollectitem", 201), "uncollectedamt");
        assertAmount("327", where("pmbs_contractbudget", "contract", 102L)[0], "actualauditamt");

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
        and(receipt(701, "327", ", billstatus: 'B', pushed: true"));
        and(receipt(702, "327", ", billstatus: 'B', pushed: true"));
        and(payment(901, ", billstatus: 'B', pushed: true"));
        and(payment(902, ", billstatus: 'B', pushed: true"));
        and("{botp_link: [{id: 90, sourceentity: 'pmct_incomeapply', sourceid: 80, targetentity: 'pmct_incomeregister', targetid: 701},"
                + " {id: 91, sourceentity: 'pmct_paymentapply', sourceid: 81, targetentity: 'pmct_paymentregister', targetid: 901}]}");
        assertTrue(run(RECEIPT, "audit", 701).isSuccess());
        assertTrue(run(RECEIPT, "audit", 702).isSuccess());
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
        assertRefused(RECEIPT, "submit", 701, "“本次实收分摊金额”总计应等于“收款信息”的“本次实收含税总金额”");
        assertAmount("0", load("pmbs_contractcollectitem", 201), "collectedcomamt");
        and(receipt(701, "300", ", pushed: true"));
        assertTrue(run(RECEIPT, "submit", 701).isSuccess());
    }
}
