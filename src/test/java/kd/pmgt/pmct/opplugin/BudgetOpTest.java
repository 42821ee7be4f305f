/*
 * Runs contract, change, settlement, agreement and progress-record bills through their submit,
 * audit, unsubmit and unaudit operations, then checks the occupyamt each leaves on project budget
 * items. Each test rebuilds the store from the shared project rows plus its own bills, so no test
 * sees another's postings. Expected amounts follow from the budget ledger's rule that a contract
 * occupies an item by the largest of its amounts, and that each change of that maximum is added to
 * the item and its parents.
 */
package kd.pmgt.pmct.opplugin;

import static kd.pmgt.pmct.opplugin.Bills.and;
import static kd.pmgt.pmct.opplugin.Bills.given;
import static kd.pmgt.pmct.opplugin.Bills.load;
import static kd.pmgt.pmct.opplugin.Bills.messages;
import static kd.pmgt.pmct.opplugin.Bills.run;
import static kd.pmgt.pmct.opplugin.Bills.runAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;

/** Project budget control: the contract, change and settlement budget plug-ins on one budget ledger. */
class BudgetOpTest {

    /** Project 501 under cost control; item 702 (limit 600, remind at 80%) under 701 (limit 1000); 705 an income item. */
    private static final String PROJECT = "pmas_pro_approval: [{id: 601, pro: {entity: 'bd_project', id: 501}, org: {entity: 'bos_org', id: 10},"
            + "  currencyfield: {entity: 'bd_currency', id: 1}, projectcostcontrol: true}],"
            + " bd_exratetable: [{id: 801, org: {entity: 'bos_org', id: 10}, rateentry: [{id: 8011, fromcurrency: {entity: 'bd_currency', id: 2},"
            + "  tocurrency: {entity: 'bd_currency', id: 1}, effectdate: '2026-01-01', excval: 7}]}],"
            + " pmas_projectbudget: [{id: 701, name: '建安工程费', budgetamount: 1000},"
            + "  {id: 702, name: '土建工程', budgetamount: 600, remindratio: 80, parent: {entity: 'pmas_projectbudget', id: 701}},"
            + "  {id: 703, name: '安装工程', budgetamount: 1000, parent: {entity: 'pmas_projectbudget', id: 701}}, {id: 705, name: '工程收入', budgetamount: 5000}],"
            + " pmbs_contractpayitem: [{id: 901, direction: '00'}, {id: 902, direction: '01'}], bd_currency: [{id: 1, amtprecision: 2}, {id: 2}], pmct_conttype: [{id: 301}]";

    /**
     * Builds one contract row in temporary-save state on project 501 in currency 1. fields is
     * spliced in just before the closing brace, after the defaults, so tests can pass extra keys
     * or repeat a default key such as currency or project with another value.
     */
    private static String contract(long id, long item, int amount, String fields) {
        return "{id: " + id + ", billno: 'HT-" + id + "', billstatus: 'A', project: {entity: 'bd_project', id: 501},"
                + " org: {entity: 'bos_org', id: 10}, currency: {entity: 'bd_currency', id: 1}, createtime: '2026-03-01', contracttype: {entity: 'pmct_conttype', id: 301},"
                + " budgetitem: {entity: 'pmas_projectbudget', id: " + item + "}, originaloftaxamount: " + amount + fields + "}";
    }

    /**
     * compareTo ignores scale, so an expected 350 matches a stored 350.00.
     */
    private static void assertOccupied(long item, String amount) {
        assertEquals(0, new BigDecimal(amount).compareTo(load("pmas_projectbudget", item).getBigDecimal("occupyamt")), "item " + item);
    }

    /**
     * On failure the assertion text lists the operation's message and every validation message.
     */
    private static void ok(String entity, String operationKey, long id) {
        OperationResult result = run(entity, operationKey, id);
        assertTrue(result.isSuccess(), messages(result));
    }

    @Test
    void aPaymentContractOccupiesItsItemInProjectCurrencyUntilUnsubmittedOrUnaudited() {
        given("{" + PROJECT + ", pmct_outcontract: [" + contract(1201, 702, 300, "") + ","
                + contract(1202, 703, 50, ", currency: {entity: 'bd_currency', id: 2}") + "]}");
        // 1202 is 50 in currency 2 on a project in currency 1; the org's table rate of 7 makes it
        // 350 on 703 and on its parent 701.
        ok("pmct_outcontract", "submit", 1202);
        assertOccupied(703, "350");
        assertOccupied(701, "350");
        ok("pmct_outcontract", "submit", 1201);
        // Auditing 1201 at its submitted 300 moves the submitted columns by zero, so 702 stays 300
        // and 701 reaches 350 + 300 = 650.
        ok("pmct_outcontract", "audit", 1201);
        assertOccupied(702, "300");
        assertOccupied(701, "650");
        // Unaudit withdraws both the audited and the submitted amounts, so 1201 needs no unsubmit
        // for 702 to return to 0; unsubmitting 1202 then clears 701.
        ok("pmct_outcontract", "unaudit", 1201);
        ok("pmct_outcontract", "unsubmit", 1202);
        assertOccupied(702, "0");
        assertOccupied(701, "0");
    }

    @Test
    void aSubmitPastTheControlLimitIsRefusedNamingTheItemOrItsParentAndPastTheRemindLevelWarns() {
        given("{" + PROJECT + ", pmct_outcontract: [" + contract(1201, 702, 700, "") + "," + contract(1202, 702, 500, "") + ","
                + contract(1203, 703, 900, "") + "]}");
        // 700 is over 702's limit of 600, so submit fails and nothing is posted, leaving 702 at 0.
        OperationResult overItem = run("pmct_outcontract", "submit", 1201);
        assertFalse(overItem.isSuccess());
        assertEquals("预算项“土建工程”的累计金额已经超出控制限额。", overItem.getAllErrorInfo().get(0).getMessage());
        assertOccupied(702, "0");

        // 500 is within 600, but 500 × 100 = 50000 reaches 600 × 80 = 48000, so submit succeeds
        // with a warning and posts 500.
        OperationResult remind = run("pmct_outcontract", "submit", 1202);
        assertTrue(remind.isSuccess());
        assertEquals(ErrorLevel.Warning, remind.getAllErrorInfo().get(0).getLevel());
        assertEquals("预算项“土建工程”的累计金额已经达到500.00，预算金额是600.00。", remind.getAllErrorInfo().get(0).getMessage());
        assertOccupied(702, "500");

        // 900 is within 703's own 1000, but parent 701 would reach 500 + 900 = 1400, over its
        // 1000, so the message names 703 through its parent and 701 stays at 500.
        OperationResult overParent = run("pmct_outcontract", "submit", 1203);
        assertEquals("预算项“安装工程”的上级预算项“建安工程费”的累计金额已经超出控制限额。", overParent.getAllErrorInfo().get(0).getMessage());
        assertOccupied(701, "500");
    }

    @Test
    void contractsOutsideTheOldBudgetControlAreSkippedAndAListRowWithoutItemIsRefused() {
        // 1206 is marked openedcontract, 1207 sits on project 502 whose approval below sets
        // newbudgetctrl, and 1208 has no project; each submits without touching 702.
        given("{" + PROJECT + ", pmct_outcontract: [" + contract(1206, 702, 900, ", openedcontract: true") + ","
                + contract(1207, 702, 900, ", project: {entity: 'bd_project', id: 502}") + "," + contract(1208, 702, 900, ", project: null") + ","
                + contract(1209, 702, 100, ", isonlist: true, listmodelentry: [{id: 12091, sublistentry: [{id: 12092, isleaf: true, oftax: 100}]}]") + "]}");
        // and() adds to the store given() just built, so this approval joins the shared rows.
        and("{pmas_pro_approval: [{id: 602, pro: {entity: 'bd_project', id: 502}, newbudgetctrl: true, projectcostcontrol: true}]}");
        for (long id = 1206; id <= 1208; id++) {
            ok("pmct_outcontract", "submit", id);
        }
        assertOccupied(702, "0");
        // 1209 is priced from a list whose single leaf row has no budget item, so submit is
        // refused, with the card and row counted from 1.
        OperationResult noItem = run("pmct_outcontract", "submit", 1209);
        assertFalse(noItem.isSuccess());
        assertEquals("请录入第1个卡片，第1行分录的预算项。", noItem.getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void anIncomeContractAndItsChangeMoveTheLedgerByTheContractAmountAndTheChangeDelta() {
        given("{" + PROJECT + ", pmct_incontract: [" + contract(1301, 705, 1000, "") + "],"
                + " pmct_incontractrevision: [{id: 1501, billstatus: 'A', contract: {entity: 'pmct_incontract', id: 1301},"
                + "  project: {entity: 'bd_project', id: 501}, currency: {entity: 'bd_currency', id: 1},"
                + "  budgetitem: {entity: 'pmas_projectbudget', id: 705}, revisionoftaxamount: 200}]}");
        ok("pmct_incontract", "submit", 1301);
        ok("pmct_incontract", "audit", 1301);
        assertOccupied(705, "1000");
        // The revision's 200 lands on top of the audited 1000, giving 1200; unauditing it
        // withdraws only the revision's own recorded amount.
        ok("pmct_incontractrevision", "submit", 1501);
        ok("pmct_incontractrevision", "audit", 1501);
        assertOccupied(705, "1200");
        ok("pmct_incontractrevision", "unaudit", 1501);
        assertOccupied(705, "1000");
    }

    @Test
    void aPaymentChangeAddsItsDeltaToTheContractOccupancy() {
        given("{" + PROJECT + ", pmct_outcontract: [" + contract(1201, 702, 300, "") + "],"
                + " pmct_outcontractrevision: [{id: 1401, billstatus: 'A', contract: {entity: 'pmct_outcontract', id: 1201},"
                + "  project: {entity: 'bd_project', id: 501}, currency: {entity: 'bd_currency', id: 1},"
                + "  budgetitem: {entity: 'pmas_projectbudget', id: 702}, revisionoftaxamount: 50}]}");
        ok("pmct_outcontract", "submit", 1201);
        // The change's 50 is added to contract 1201's 300 on 702, and unsubmitting the change
        // takes back only those 50.
        ok("pmct_outcontractrevision", "submit", 1401);
        assertOccupied(702, "350");
        ok("pmct_outcontractrevision", "unsubmit", 1401);
        assertOccupied(702, "300");
    }

    @Test
    void aSettlementOccupiesItsAddItemsLessItsSubtractItemsWhereItExceedsTheContract() {
        // Both settlement rows sit on item 702; 360 on the first pay item less 10 on the second
        // nets to 350, equal to conttotaloftaxamount.
        String items = ", itementry: [{id: 32011, paybudgetitem: {entity: 'pmas_projectbudget', id: 702}, payitem: {entity: 'pmbs_contractpayitem', id: 901},"
                + " oftaxamount: 360, itemrate: {entity: 'bd_taxrate', id: 30}}, {id: 32012, paybudgetitem: {entity: 'pmas_projectbudget', id: 702}, payitem: {entity: 'pmbs_contractpayitem', id: 902},"
                + " oftaxamount: 10, itemrate: {entity: 'bd_taxrate', id: 30}}]}";
        String settle = "{id: 3201, billstatus: 'A', contract: {entity: 'pmct_outcontract', id: 1201}, project: {entity: 'bd_project', id: 501},"
                + " currency: {entity: 'bd_currency', id: 1}, org: {entity: 'bos_org', id: 10}, conttotaloftaxamount: 350, totalsettleoftaxamount: 350";
        given("{" + PROJECT + ", pmct_outcontract: [" + contract(1201, 702, 300, "") + "], pmct_incontract: [" + contract(1301, 702, 300, "") + "],"
                + " pmct_outcontract_settle: [" + settle + items + "], pmct_incontract_settle: [" + settle.replace("out", "in").replace("1201", "1301") + items + "]}");
        ok("pmct_outcontract", "submit", 1201);
        // The contract's occupancy is the larger of its contract and settlement amounts, so 350
        // raises 702 by only 50 over the contract's 300.
        ok("pmct_outcontract_settle", "submit", 3201);
        assertOccupied(702, "350");
        ok("pmct_outcontract_settle", "unsubmit", 3201);
        assertOccupied(702, "300");
        // Contract 1301 was never submitted, so its settlement's 350 is new occupancy and 702
        // reaches 300 + 350 = 650.
        ok("pmct_incontract_settle", "submit", 3201);
        assertOccupied(702, "650");
    }

    @Test
    void anIncomeBillOnAProjectWithoutApprovalLeavesTheBudgetOfTheOtherBillsOfTheCallToThem() {
        String onProject502 = ", project: {entity: 'bd_project', id: 502}";
        String revision = "{billstatus: 'A', currency: {entity: 'bd_currency', id: 1}, budgetitem: {entity: 'pmas_projectbudget', id: 705},"
                + " revisionoftaxamount: 200, contract: {entity: 'pmct_incontract', id: ";
        String settle = "{billstatus: 'A', currency: {entity: 'bd_currency', id: 1}, org: {entity: 'bos_org', id: 10}, itementry: [{id: 33011,"
                + " paybudgetitem: {entity: 'pmas_projectbudget', id: 705}, payitem: {entity: 'pmbs_contractpayitem', id: 901}, oftaxamount: 1500,"
                + " itemrate: {entity: 'bd_taxrate', id: 30}}], contract: {entity: 'pmct_incontract', id: ";
        // Project 502 has no approval row here while 501 does, and each call below lists the 502
        // bill first.
        given("{" + PROJECT + ", pmct_incontract: [" + contract(1301, 705, 1000, "") + "," + contract(1302, 705, 1000, onProject502) + "],"
                + " pmct_incontractrevision: [" + revision + "1302}, id: 1502" + onProject502 + "}, " + revision
                + "1301}, id: 1501, project: {entity: 'bd_project', id: 501}}],"
                + " pmct_incontract_settle: [" + settle + "1302}, id: 3302" + onProject502 + "}, " + settle
                + "1301}, id: 3301, project: {entity: 'bd_project', id: 501}}]}");
        // Only 1301 posts, so 705 takes 1000, not 2000.
        assertTrue(runAll("pmct_incontract", "submit", 1302, 1301).isSuccess());
        assertOccupied(705, "1000");
        assertTrue(runAll("pmct_incontractrevision", "submit", 1502, 1501).isSuccess());
        assertOccupied(705, "1200");
        // The contract's maximum on 705 stood at 1200 after the revision; the 1500 settled on 1301
        // becomes the new maximum, so 705 rises by 300 to 1500, not by 1500.
        assertTrue(runAll("pmct_incontract_settle", "submit", 3302, 3301).isSuccess());
        assertOccupied(705, "1500");
    }

    @Test
    void anAgreementOrProgressRecordOnAProjectWithoutApprovalLeavesTheBudgetOfTheOtherBillsOfTheCallToThem() {
        String onProject502 = ", project: {entity: 'bd_project', id: 502}";
        given("{" + PROJECT + ", pmct_outcontract: [" + contract(1201, 702, 300, "") + "," + contract(1202, 702, 300, onProject502) + "],"
                + " pmct_incontract: [" + contract(1301, 705, 1000, "") + "," + contract(1302, 705, 1000, onProject502) + "]}");
        // Each case gives the entity, a contract reference prefix later completed with 1 or 2, the
        // item, and the occupancy expected after that case.
        String[][] cases = {{"pmct_outaddagreement", "outcontract', id: 120", "702", "50"}, {"pmct_outperformrecords", "outcontract', id: 120", "702", "100"},
                {"pmct_inaddagreement", "incontract', id: 130", "705", "50"}, {"pmct_inperformrecords", "incontract', id: 130", "705", "100"}};
        for (String[] c : cases) {
            String bill = "{billstatus: 'A', currency: {entity: 'bd_currency', id: 1}, budgetitem: {entity: 'pmas_projectbudget', id: " + c[2] + "},"
                    + " addamountoftax: 50, entryentity: [{amount: 50, budgetitem: {entity: 'pmas_projectbudget', id: " + c[2] + "}}], contract: {entity: 'pmct_" + c[1];
            // Bill 2 links contract 1202 or 1302 on project 502, and bill 1 links 1201 or 1301;
            // for example "outcontract', id: 120" followed by "2}" gives id 1202.
            and("{" + c[0] + ": [" + bill + "2}, id: 2}, " + bill + "1}, id: 1}]}");
            assertTrue(runAll(c[0], "submit", 2, 1).isSuccess(), c[0]);
            // and() keeps earlier cases' rows and postings, so each 50 adds up: 702 reads 50 after
            // the agreement and 100 after the progress record, and 705 does likewise.
            assertOccupied(Long.parseLong(c[2]), c[3]);
        }
    }
}
