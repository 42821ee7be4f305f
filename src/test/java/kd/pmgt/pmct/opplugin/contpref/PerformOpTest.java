/*
 * Runs a payment progress or income performance record through submit, audit and unaudit, and
 * checks the budget occupation and the contract's performed amount after each step. One shared
 * routine builds the whole seed from the two entity names it is given. The two tests differ only
 * in which contract and record entities they pass.
 */
package kd.pmgt.pmct.opplugin.contpref;

import static kd.pmgt.pmct.opplugin.Bills.assertAmount;
import static kd.pmgt.pmct.opplugin.Bills.given;
import static kd.pmgt.pmct.opplugin.Bills.messages;
import static kd.pmgt.pmct.opplugin.Bills.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;

/** Payment progress records (pmct_outperformrecords) and income performance records (pmct_inperformrecords). */
class PerformOpTest {

    /**
     * Runs the operation on record 801 and fails with the result's messages unless it succeeds.
     */
    private static void ok(String entity, String operationKey) {
        OperationResult result = run(entity, operationKey, 801);
        assertTrue(result.isSuccess(), messages(result));
    }

    /**
     * Record 801 on contract 101 of project 501 (under cost control): 300 on budget item 702, a deduction of 30 (pay item
     * direction 01) and a customer-claimed row of 50; audit writes 270 to the contract, submit occupies 300 of item 702.
     */
    private static void assertRecordWritesThePerformedAmountAndMovesTheBudget(String contractEntity, String entity) {
        // Any contract entity name containing "out" gives 'out', otherwise 'in'; the value is
        // written to both the contract and the record.
        String direction = contractEntity.contains("out") ? "out" : "in";
        given("{bd_currency: [{id: 1}], pmas_pro_approval: [{id: 601, pro: {entity: 'bd_project', id: 501},"
                + " currencyfield: {entity: 'bd_currency', id: 1}, projectcostcontrol: true}],"
                + " pmas_projectbudget: [{id: 702, name: '土建工程', budgetamount: 1000}], pmbs_contractpayitem: [{id: 902, direction: '01'}],"
                + contractEntity + ": [{id: 101, paydirection: '" + direction + "', project: {entity: 'bd_project', id: 501},"
                + " currency: {entity: 'bd_currency', id: 1}}], " + entity + ": [{id: 801, billno: 'JD-1', billstatus: 'A', paydirection: '"
                + direction + "', contract: {entity: '" + contractEntity + "', id: 101}, currency: {entity: 'bd_currency', id: 1},"
                + " entryentity: [{id: 811, amount: 300, budgetitem: {entity: 'pmas_projectbudget', id: 702}},"
                + " {id: 812, amount: 30, contpayitem: {entity: 'pmbs_contractpayitem', id: 902}}, {id: 813, amount: 50, isclaim: true}]}]}");
        ok(entity, "submit");
        // Only row 811 has a budget item, so submit occupies its 300 of the 1000 budget.
        assertAmount("300", "pmas_projectbudget", 702, "occupyamt");
        ok(entity, "audit");
        // 300 minus the 30 deduction gives 270; the 50 claim row is not added.
        assertAmount("270", contractEntity, 101, "performtaxamount");
        ok(entity, "unaudit");
        // Unaudit takes back both effects, so the performed amount and the occupation return to 0.
        assertAmount("0", contractEntity, 101, "performtaxamount");
        assertAmount("0", "pmas_projectbudget", 702, "occupyamt");
    }

    @Test
    void aPaymentProgressRecordWritesThePerformedAmountAndMovesTheBudget() {
        assertRecordWritesThePerformedAmountAndMovesTheBudget("pmct_outcontract", "pmct_outperformrecords");
    }

    @Test
    void anIncomePerformanceRecordWritesThePerformedAmountAndMovesTheBudget() {
        assertRecordWritesThePerformedAmountAndMovesTheBudget("pmct_incontract", "pmct_inperformrecords");
    }
}
