/*
 * Runs change bills (revisions, changes, supplementary agreements, claims) through submit and
 * unaudit on top of the shared CONTRACTS seed, and checks which refusal or warning text each rule
 * gives. Tests seed bills with given, sometimes move item amounts with setAmount, run one
 * operation and assert on the joined messages of the result. The three private helpers build seed
 * text, write amounts and assert a refusal. They share no state, so tests do not depend on each
 * other's order.
 */
package kd.pmgt.pmct.opplugin.changes;

import static kd.pmgt.pmct.opplugin.Bills.and;
import static kd.pmgt.pmct.opplugin.Bills.given;
import static kd.pmgt.pmct.opplugin.Bills.load;
import static kd.pmgt.pmct.opplugin.Bills.messages;
import static kd.pmgt.pmct.opplugin.Bills.run;
import static kd.pmgt.pmct.opplugin.changes.ChangeBills.CONTRACTS;
import static kd.pmgt.pmct.opplugin.changes.ChangeBills.COL;
import static kd.pmgt.pmct.opplugin.changes.ChangeBills.CUR;
import static kd.pmgt.pmct.opplugin.changes.ChangeBills.IN;
import static kd.pmgt.pmct.opplugin.changes.ChangeBills.OUT;
import static kd.pmgt.pmct.opplugin.changes.ChangeBills.PAY;
import static kd.pmgt.pmct.opplugin.changes.ChangeBills.listing;
import static kd.pmgt.pmct.opplugin.changes.ChangeBills.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The rules the change-bill jobs rest on: submit checks, unaudit refusals and the branches of the helpers. */
class ChangeRulesTest {

    /**
     * Passes only if the operation fails and its joined messages contain message as a substring,
     * so one refusal among several still matches. The failure text shows the entity and id, or the
     * full messages.
     */
    private static void assertRefused(String entity, String operationKey, long id, String message, String... options) {
        OperationResult result = run(entity, operationKey, id, options);
        assertFalse(result.isSuccess(), entity + " " + id);
        assertTrue(messages(result).contains(message), messages(result));
    }

    /**
     * Loads the row, sets one amount field and saves it straight back, so item amounts change
     * without running any bill operation. Later operations in the same test see the new value.
     */
    private static void setAmount(String entity, long id, String field, int amount) {
        DynamicObject row = load(entity, id);
        row.set(field, amount);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Builds a draft ('A') contract revision with a with-tax total of 1090. plan names the plan
     * entry and rows is its raw row text, so each case only varies the plan.
     */
    private static String revision(long id, String contract, String plan, String rows) {
        return "{id: " + id + ", billstatus: 'A', contract: " + contract + ", originaloftaxamount: 1090, " + plan + ": [" + rows + "]}";
    }

    @Test
    void aRevisionIsRefusedWhenItsPlanMissesTheAmountPaysLessThanAppliedOrDropsAnItemInUse() {
        given("{" + CONTRACTS + ", pmct_contractrevision: ["
                + revision(310, OUT, "outcontpayplanentry", "{id: 311, payamount: 545, conpayitemid: 111}, {id: 312, payamount: 500, conpayitemid: 112}") + ","
                + revision(320, OUT, "outcontpayplanentry", "{id: 321, payamount: 300, conpayitemid: 111}, {id: 322, payamount: 790, conpayitemid: 112}") + ","
                + revision(330, OUT, "outcontpayplanentry", "{id: 331, payamount: 1090, conpayitemid: 111}") + ","
                + revision(340, IN, "incontpayplanentry", "{id: 341, incomeamount: 1000, conincomeitemid: 211}") + ","
                + revision(350, IN, "incontpayplanentry", "{id: 351, incomeamount: 1090, conincomeitemid: 211}") + "]}");
        // Item 111 gets 400 applied, item 112 gets 100 paid and collect item 211 gets 1200
        // applied; these feed the per-row and in-use checks below.
        setAmount(PAY, 111, "appliedcomamt", 400);
        setAmount(PAY, 112, "paidcomamt", 100);
        setAmount(COL, 211, "appliedcomamt", 1200);
        // Bill 310 plans 545 + 500 = 1045 against 1090, so the total check refuses it.
        assertRefused("pmct_contractrevision", "submit", 310, "付款计划含税金额合计不等于含税合同总金额");
        // Bill 320 totals 300 + 790 = 1090, but row 1 plans 300 on item 111, below its 400
        // applied.
        assertRefused("pmct_contractrevision", "submit", 320, "付款计划第1项，含税金额小于该项已申请金额（含在途）。");
        // Bill 330 puts all 1090 on item 111 and leaves out item 112, which already has 100 paid,
        // so the dropped item is named.
        assertRefused("pmct_contractrevision", "submit", 330, "付款条目“FK-1-2”已发生付款申请、付款或报销");
        assertRefused("pmct_contractrevision", "submit", 340, "收款计划含税金额合计不等于含税合同总金额");
        // Bill 350 matches 1090, but item 211 already has 1200 requested, more than the row's
        // 1090.
        assertRefused("pmct_contractrevision", "submit", 350, "收款计划第1项，含税金额小于该项已请款金额（含在途）。");
    }

    @Test
    void unauditIsRefusedWhileANewerChangeAgreementOrClaimToSettleExists() {
        // The other bills are created after the revision's audit time, so each counts as newer
        // than it.
        String audited = "billstatus: 'C', auditdate: '2026-08-01 10:00:00', contract: " + OUT;
        String later = "billstatus: 'A', createtime: '2026-08-15 09:00:00', contract: " + OUT;
        given("{" + CONTRACTS + ", pmct_contractrevision: [{id: 370, " + audited + ", outcontpayplanentry: []}],"
                + " pmct_outcontractrevision: [{id: 470, " + later + "}], pmct_outaddagreement: [{id: 670, " + later + "}],"
                + " pmct_outclaimbill: [{id: 770, " + later + ", isneedsettle: true}, {id: 771, " + later + "}]}");
        OperationResult result = run("pmct_contractrevision", "unaudit", 370);
        assertFalse(result.isSuccess());
        assertTrue(messages(result).contains("存在新的合同变更单") && messages(result).contains("发现有新的合同补充协议")
                && messages(result).contains("存在新的合同索赔单"), messages(result));
        // Exactly three errors, one per kind of newer bill; claim 771, which has no isneedsettle,
        // must not add a fourth.
        assertEquals(3, result.getAllErrorInfo().size());
    }

    @Test
    void unauditIsRefusedWhenAChangedItemIsPaidPastItsOriginalAmountOrANewItemIsPaidAtAll() {
        // Row 683 has no plan item and no source, so it is a new row; rows 681 and 682 change
        // items 111 and 112.
        given("{" + CONTRACTS + ", pmct_outaddagreement: [{id: 680, billstatus: 'B', contract: " + OUT + ", cardentry: [], payplanentry: [{id: 681, payamountoftax: 654, conplanitemid: 111, payplansourceid: '101'},"
                + "  {id: 682, payamountoftax: 545, conplanitemid: 112, payplansourceid: '102'}, {id: 683, payamountoftax: 109}]}],"
                + " pmct_inaddagreement: [{id: 690, billstatus: 'B', contract: " + IN + ", cardentry: [], incomeplanentry: [{id: 691, incomeamountoftax: 1199, conplanitemid: 211, incomeplansourceid: 201}]}]}");
        ok("pmct_outaddagreement", "audit", 680);
        ok("pmct_inaddagreement", "audit", 690);
        setAmount(PAY, 111, "paidcomamt", 600);
        // The new row only gets a plan item id from the audit, so the id is read back from the
        // audited bill's third plan row.
        long newItem = load("pmct_outaddagreement", 680).getDynamicObjectCollection("payplanentry").get(2).getLong("conplanitemid");
        setAmount(PAY, newItem, "paidcomamt", 10);
        setAmount(COL, 211, "collectedcomamt", 1100);
        // Item 111 is now paid 600; the refusal compares that with the item's amount before the
        // agreement changed it. Each assertRefused call reruns the unaudit and checks one text.
        assertRefused("pmct_outaddagreement", "unaudit", 680, "付款计划第1项，已付款金额（含在途）大于 该项原含税金额。");
        assertRefused("pmct_outaddagreement", "unaudit", 680, "反审核失败，第3行付款计划已经发生付款。");
        assertRefused("pmct_inaddagreement", "unaudit", 690, "收款计划第1项，已收款金额（含在途）大于 该项原含税金额");
    }

    @Test
    void unauditOfABillWithoutPlanRowsIsRefusedWhenAnyItemOfTheContractIsPaidOrCollected() {
        String bill = "billstatus: 'C', auditdate: '2026-08-01 10:00:00', cardentry: []";
        given("{" + CONTRACTS + ", pmct_outaddagreement: [{id: 680, contract: " + OUT + ", " + bill + "}],"
                + " pmct_inaddagreement: [{id: 690, contract: " + IN + ", " + bill + "}]}");
        // Collect item 212 is not tied to any plan row of the agreement; it is enough that some
        // item of the contract has been collected.
        and("{pmbs_contractcollectitem: [{id: 212, contract: " + IN + ", collectamount: 100, collectedcomamt: 100}]}");
        setAmount(PAY, 112, "paidcomamt", 100);
        assertRefused("pmct_outaddagreement", "unaudit", 680, "反审核失败，合同付款条目已经发生付款。");
        assertRefused("pmct_inaddagreement", "unaudit", 690, "反审核失败，合同收款条目已经发生收款。");
    }

    @Test
    void unauditOfAChangeIsRefusedNamingAFractionalSettledQuantityPastTheChangedQuantity() {
        given("{" + CONTRACTS + ", pmct_outcontractrevision: [{id: 470, billstatus: 'C', auditdate: '2026-08-01 10:00:00', contract: " + OUT + ","
                + "  kapianentry: [{id: 471, entryentity: [{id: 472, subchangetype: '0', listid: " + listing(151) + ", listname: '土方', qty: 2}]}]}],"
                + " pmct_outcontract_settle: [{id: 3001, contract: " + OUT + ", isonlist: true,"
                + "  listmodelentry: [{id: 3002, listentry: [{id: 3003, listing: " + listing(151) + ", lstqty: 2.5}]}]}]}");
        // The settlement lists 2.5 of listing 151 while the change sets its quantity to 2. The
        // message must show 2.5 as it is, not rounded to a whole number.
        assertRefused("pmct_outcontractrevision", "unaudit", 470, "反审核失败，明细清单土方当前结算数为2.5，已超过该清单的当前数量。");
    }

    @Test
    void submitRefusesANonDetailListingWithoutChildDetailsOnChangesAgreementsAndClaims() {
        // The row text closes its own entry brace, so every bill below gets a row of type '3' on
        // listing 190 with no other fields.
        String row = "newlistingid: 190}";
        given("{" + CONTRACTS + ", pmct_outcontractrevision: [{id: 480, billstatus: 'A', contract: " + OUT + ","
                + "  kapianentry: [{id: 481, entryentity: [{id: 482, subchangetype: '3', " + row + "]}]}],"
                + " pmct_inaddagreement: [{id: 685, billstatus: 'A', contract: " + IN + ", cardentry: [{id: 686, entryentity: [{id: 687, subaddtype: '3', " + row + "]}]}],"
                + " pmct_outclaimbill: [{id: 780, billstatus: 'A', contract: " + OUT + ", paydirection: 'out',"
                + "  kapianentry: [{id: 781, entryentity: [{id: 782, subclaimtype: '3', " + row + ", {id: 783, subclaimtype: '2', superlistingid: 191}]}]}]}");
        assertRefused("pmct_outcontractrevision", "submit", 480, "变更清单第1个卡片，第1行为非明细清单节点");
        assertRefused("pmct_inaddagreement", "submit", 685, "第1个卡片，第1行为非明细清单节点");
        // The change and claim texts carry a bill-specific prefix; the agreement text is matched
        // without one. The claim's second row, of type '2' under listing 191, is not part of any
        // expected text.
        assertRefused("pmct_outclaimbill", "submit", 780, "索赔清单第1个卡片，第1行为非明细清单节点");
    }

    @Test
    void anIncomeChangeOrAgreementSubmittedFromTheFormChecksThePlanTotalAndWarnsOfAPlanRowBelowTheRequestedAmount() {
        // The bill text stops at the plan amount, so each seed below supplies its own amount and
        // closes the row.
        String bill = "{id: 490, billstatus: 'A', contract: " + IN + ", latestamountoftax: 1199, incomeplanentry: [{id: 491, incomeamountoftax: ";
        given("{" + CONTRACTS + ", pmct_incontractrevision: [" + bill + "1090, conplanitemid: 211}]}]}");
        // With visible=true the plan total is checked: 1090 against latestamountoftax 1199 is
        // refused. The same bill then submits without the option.
        assertRefused("pmct_incontractrevision", "submit", 490, "收款计划含税金额合计不等于含税合同总金额", "visible=true");
        ok("pmct_incontractrevision", "submit", 490);

        given("{" + CONTRACTS + ", pmct_incontractrevision: [" + bill + "1199, conplanitemid: 211}]}]}");
        setAmount(COL, 211, "appliedcomamt", 1500);
        // Now the plan matches 1199, but item 211 has 1500 requested; the form submit succeeds and
        // reports this only as a warning.
        OperationResult result = ok("pmct_incontractrevision", "submit", 490, "visible=true");
        assertEquals(ErrorLevel.Warning, result.getAllErrorInfo().get(0).getLevel());
        assertTrue(messages(result).endsWith("收款计划第1项，含税金额小于该项已请款金额（含在途）。"), messages(result));

        String agreement = "{id: 690, billstatus: 'A', contract: " + IN + ", latestamountoftax: 1199, incomeplanentry: [{id: 691, conplanitemid: 211, incomeamountoftax: 1199}]}";
        // A request of 200 is below the 1199 row and gives no warning; 1500 is above it and must
        // end the messages with the row warning.
        for (int requested : new int[]{200, 1500}) {
            given("{" + CONTRACTS + ", pmct_inaddagreement: [" + agreement + "]}");
            setAmount(COL, 211, "appliedcomamt", requested);
            String messages = messages(ok("pmct_inaddagreement", "submit", 690, "visible=true"));
            assertEquals(requested > 1199, messages.endsWith("收款计划第1项，含税金额小于该项已请款金额（含在途）。"), messages);
        }
    }

    @Test
    void aPaymentClaimPastItsBudgetItemIsRefusedUnderCostControlAndAnIncomeClaimIsNotChecked() {
        // Replacing each 'billno: ' in CONTRACTS puts project 501 in front of it, tying the seeded
        // contracts to project approval 601, which has cost control on.
        String project = "project: {entity: 'bd_project', id: 501}, billno: ";
        String claim = "budgetitem: {entity: 'pmas_projectbudget', id: 702}, claimoftaxamount: 700}";
        given("{" + CONTRACTS.replace("billno: ", project) + ", pmas_pro_approval: [{id: 601, pro: {entity: 'bd_project', id: 501}, currencyfield: " + CUR + ", projectcostcontrol: true}],"
                + " pmas_projectbudget: [{id: 702, name: '土建工程', budgetamount: 600}],"
                + " pmct_outclaimbill: [{id: 790, billstatus: 'A', paydirection: 'out', contract: " + OUT + ", " + claim + "],"
                + " pmct_inclaimbill: [{id: 795, billstatus: 'A', paydirection: 'in', contract: " + IN + ", " + claim + "]}");
        // The claim's 700 is above the 600 budget of item 702, so the payment claim is refused;
        // the income claim with the same 700 still submits.
        assertRefused("pmct_outclaimbill", "submit", 790, "预算项【土建工程】的累计金额已经超出控制限额。");
        ok("pmct_inclaimbill", "submit", 795);
    }
}
