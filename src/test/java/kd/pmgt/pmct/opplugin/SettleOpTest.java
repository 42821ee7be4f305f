/*
 * Runs submit, audit and unaudit on income and payment settlements, final settlements and
 * status-change bills, and checks how they move contract, listing and budget figures and which
 * bills they refuse. Each case seeds records with given, adds or rewrites records with and, runs
 * an operation by entity, key and ids through run or runAll, and reads records back with load.
 * Steps inside a test depend on their order, because each operation acts on what the one before it
 * left behind.
 */
package kd.pmgt.pmct.opplugin;

import static kd.pmgt.pmct.opplugin.Bills.and;
import static kd.pmgt.pmct.opplugin.Bills.assertAmount;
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

/** Income (pmct_incontract_settle) and payment (pmct_outcontract_settle) settlements. */
class SettleOpTest {

    /** A contract of the given type, a listing of it and a settlement of it with the given header fields. */
    private static void givenSettlement(String entity, String contractType, String fields) {
        // The seed figures agree with each other: the bill's totalsettleoftaxamount 1199 is the
        // contract's 1090 plus this bill's settleoftaxamount 109, and its one listing row adds qty
        // 1, 109 and tax 9 to listing 4001's 10, 1090 and 90. The caller's fields come after these
        // defaults, and the tests pass repeated keys such as billstatus, listmodelentry or
        // conttotaloftaxamount to replace them.
        given("{pmct_conttype: [{id: 301, ammountcontrolsettle: '" + contractType + "'}],"
                + " bos_org: [{id: 10}], bd_taxrate: [{id: 30, taxrate: 9}],"
                + " pmct_outcontract: [{id: 1101, contracttype: {entity: 'pmct_conttype', id: 301}, totalsettleamount: 1000,"
                + "   totalsettleoftaxamount: 1090}],"
                + " pmct_contractlist: [{id: 4001, lstsettleqty: 10, lstsettleoftaxamount: 1090, lstsettletaxamt: 90}],"
                + " " + entity + ": [{id: 3001, billno: 'JS-1', billstatus: 'B', org: {entity: 'bos_org', id: 10},"
                + "   contract: {entity: 'pmct_outcontract', id: 1101}, settleamount: 100, settleoftaxamount: 109, calofamt: 80,"
                + "   conttotaloftaxamount: 10000, totalsettleoftaxamount: 1199,"
                + "   itementry: [{id: 30011, itemrate: {entity: 'bd_taxrate', id: 30}}],"
                + "   listmodelentry: [{id: 30012, listentry: [{id: 30013, listing: {entity: 'pmct_contractlist', id: 4001},"
                + "     thisqty: 1, thisoftaxmount: 109, lstamount: 1100, thistax: 9}]}]" + fields + "}]}");
    }

    /**
     * Compares with compareTo rather than equals, so scale is ignored and "1199" matches a stored
     * 1199.00.
     */
    private static void assertTotals(String settle, String listingSettleQty) {
        assertEquals(0, new BigDecimal(settle).compareTo(load("pmct_incontract", 1101).getBigDecimal("totalsettleoftaxamount")));
        assertEquals(0, new BigDecimal(listingSettleQty).compareTo(load("pmct_contractlist", 4001).getBigDecimal("lstsettleqty")));
    }

    @Test
    void auditOfAnIncomeSettlementAddsToTheContractAndListingsAndUnauditTakesItOff() {
        // Control "0" with a contract total of 10000 keeps the cumulative 1199 far from any limit,
        // so only the totals are under test.
        givenSettlement("pmct_incontract_settle", "0", "");
        assertTrue(run("pmct_incontract_settle", "audit", 3001).isSuccess());
        // Audit adds the bill: 1090 + 109 = 1199 on the contract and 10 + 1 = 11 settled units on
        // the listing.
        assertTotals("1199", "11");
        assertEquals(0, new BigDecimal("80").compareTo(load("pmct_incontract", 1101).getBigDecimal("totalcalofamt")));
        // The listing tax goes from 90 to 99 (90 + 9), and calofamt 80 is carried to the
        // contract's totalcalofamt.
        assertEquals(0, new BigDecimal("99").compareTo(load("pmct_contractlist", 4001).getBigDecimal("lstsettletaxamt")));
        // A second audit of the now status-C bill is refused and the totals stay the same, so the
        // amounts are never added twice.
        assertTrue(messages(run("pmct_incontract_settle", "audit", 3001)).contains("bill status is C"));
        assertTotals("1199", "11");
        assertTrue(run("pmct_incontract_settle", "unaudit", 3001).isSuccess());
        // Unaudit subtracts the same amounts, taking both records back to their seeded 1090 and
        // 10.
        assertTotals("1090", "10");
    }

    @Test
    void auditOfAPaymentSettlementAddsToTheContractAndListingsAndUnauditTakesItOff() {
        givenSettlement("pmct_outcontract_settle", "0", "");
        assertTrue(run("pmct_outcontract_settle", "audit", 3001).isSuccess());
        assertTotals("1199", "11");
        assertTrue(run("pmct_outcontract_settle", "unaudit", 3001).isSuccess());
        assertTotals("1090", "10");
    }

    @Test
    void twoRowsOnOneListingBothAddToItAndUnauditTakesBothOff() {
        for (String entity : new String[]{"pmct_incontract_settle", "pmct_outcontract_settle"}) {
            // This listmodelentry replaces the default one with two rows on the same listing 4001,
            // carrying 1 and 2 units.
            givenSettlement(entity, "0", ", listmodelentry: [{id: 30012, listentry: [{id: 30013, listing: {entity: 'pmct_contractlist', id: 4001},"
                    + " thisqty: 1, thisoftaxmount: 109, lstamount: 1100, thistax: 9}, {id: 30014, listing: {entity: 'pmct_contractlist', id: 4001},"
                    + " thisqty: 2, thisoftaxmount: 218, lstamount: 1200, thistax: 18}]}]");
            assertTrue(run(entity, "audit", 3001).isSuccess(), entity);
            // The contract still reaches 1199 because it follows the header's 109, while the
            // listing takes both rows: 10 + 1 + 2 = 13.
            assertTotals("1199", "13");
            // 1090 + 109 + 218 = 1417, and the tax is 90 + 9 + 18 = 117.
            assertAmount("1417", "pmct_contractlist", 4001, "lstsettleoftaxamount");
            assertAmount("117", "pmct_contractlist", 4001, "lstsettletaxamt");
            assertTrue(run(entity, "unaudit", 3001).isSuccess(), entity);
            assertTotals("1090", "10");
            // Unaudit removes both rows, so the tax goes back to 90 and not to an in-between 108
            // or 99.
            assertAmount("90", "pmct_contractlist", 4001, "lstsettletaxamt");
        }
    }

    @Test
    void submitRefusesAnItemRowWithoutTaxRateWhenNoListingOrDetailNamesIt() {
        for (String entity : new String[]{"pmct_incontract_settle", "pmct_outcontract_settle"}) {
            // The item row carries no itemrate and the bill starts in status A, so submit has
            // something to refuse.
            givenSettlement(entity, "0", ", billstatus: 'A', itementry: [{id: 30011}]");
            OperationResult submit = run(entity, "submit", 3001);
            assertFalse(submit.isSuccess());
            // The message counts item rows from 1, so the first row is reported as row 1.
            assertTrue(messages(submit).contains("合同支付项第1行：请填写“税率”"), messages(submit));
            // A refused submit leaves the bill in status A.
            assertEquals("A", load(entity, 3001).getString("billstatus"));

            // The same row without a tax rate passes once a payitemdetailentry row names it
            // through itemid 30011.
            givenSettlement(entity, "0", ", billstatus: 'A', itementry: [{id: 30011}], payitemdetailentry: [{id: 30014, itemid: 30011}]");
            assertTrue(run(entity, "submit", 3001).isSuccess(), entity);
        }
    }

    @Test
    void aSettlementPastTheContractTotalIsRefusedUnderStrictControlAndWarnedUnderRemindControl() {
        for (String entity : new String[]{"pmct_incontract_settle", "pmct_outcontract_settle"}) {
            // Control "2" with a contract total of 1000 sits below the cumulative 1199 that audit
            // would produce.
            givenSettlement(entity, "2", ", conttotaloftaxamount: 1000");
            OperationResult strict = run(entity, "audit", 3001);
            // Under "2" the whole operation fails with this message, and the totals stay at their
            // seeded values.
            assertEquals("累计结算金额已超出合同总金额。", strict.getMessage());
            assertTotals("1090", "10");

            // Under "1" the same figures pass; the first error info is a warning, and the amounts
            // are applied (1199 and 11).
            givenSettlement(entity, "1", ", conttotaloftaxamount: 1000");
            OperationResult remind = run(entity, "audit", 3001);
            assertTrue(remind.isSuccess());
            assertEquals(ErrorLevel.Warning, remind.getAllErrorInfo().get(0).getLevel());
            assertEquals("累计结算金额已超过合同总金额。", remind.getAllErrorInfo().get(0).getMessage());
            assertTotals("1199", "11");
        }
    }

    @Test
    void unauditOfAPaymentSettlementIsRefusedWhileAContractCostAllocationUsesIt() {
        // The bill is already audited (status C), but the seeded totals do not include it; the
        // assertion below shows that refusal leaves them unchanged.
        givenSettlement("pmct_outcontract_settle", "0", ", billstatus: 'C'");
        // The cost allocation CB-1 points at settlement 3001 through its entry's settleid.
        and("{pmco_contractcost: [{id: 5101, billno: 'CB-1', entryentity: [{id: 51011, settleid: 3001}]}]}");
        OperationResult unaudit = run("pmct_outcontract_settle", "unaudit", 3001);
        assertFalse(unaudit.isSuccess());
        // The refusal starts with the settlement's billno JS-1 and names the allocation's billno.
        assertTrue(messages(unaudit).contains("JS-1：当前单据已被合同成本分摊“CB-1”引用，不能反审核。"), messages(unaudit));
        assertEquals("C", load("pmct_outcontract_settle", 3001).getString("billstatus"));
        assertTotals("1090", "10");
        // Adds a second audited settlement 3002 on the same contract; the contract record given
        // here lists no contracttype.
        and("{pmct_outcontract: [{id: 1101, totalsettleamount: 1000, totalsettleoftaxamount: 1090}],"
                + " pmct_outcontract_settle: [{id: 3002, billstatus: 'C', contract: {entity: 'pmct_outcontract', id: 1101}}]}");
        // In one batch, 3001 is still refused while 3002 is unaudited back to A, so refusing one
        // bill does not stop the others.
        OperationResult withoutType = runAll("pmct_outcontract_settle", "unaudit", 3001, 3002);
        assertTrue(messages(withoutType).contains("不能反审核。"), messages(withoutType));
        assertEquals("A", load("pmct_outcontract_settle", 3002).getString("billstatus"));
    }

    /** Running contract 1101 of type 301 (the given settle control), total 1090, and bills of the entity on it. */
    private static void givenContract(String contractEntity, String control, String entity, String bills) {
        // paydirection comes from the entity name: "pmct_outcontract" gives 'out' and
        // "pmct_incontract" gives 'in'. Contract type 301 carries the settle control passed in.
        given("{pmct_conttype: [{id: 301, ammountcontrolsettle: '" + control + "'}], " + contractEntity + ": [{id: 1101, billno: 'HT-1',"
                + " paydirection: '" + (contractEntity.contains("out") ? "out" : "in") + "', totaloftaxamount: 1090,"
                + " contracttype: {entity: 'pmct_conttype', id: 301}, contractstatus: {entity: 'pmct_contractstatus', id: 4}}], "
                + entity + ": [" + bills + "]}");
    }

    /** Final settlements 5001 (status A) and 5002 (status B) of 1000 / 1090 on contract 1101. */
    private static void assertFinalSettlementClosesAndReopensTheContract(String contractEntity, String entity) {
        // Both final settlements carry the same 1000 / 1090 on contract 1101; the string closes
        // the record, so each bill only adds its id and status in front.
        String bill = ", billno: 'JS-1', appamount: 1000, apptaxamount: 1090, taxamount: 1090, contract: {entity: '" + contractEntity + "', id: 1101}}";
        givenContract(contractEntity, "0", entity, "{id: 5001, billstatus: 'A'" + bill + ", {id: 5002, billstatus: 'B'" + bill);
        // Only 5001 goes through submit and audit; 5002 stays in status B for the later second
        // audit.
        assertTrue(run(entity, "submit", 5001).isSuccess());
        assertTrue(run(entity, "audit", 5001).isSuccess());
        // Audit sets the contract status number to "04" and copies the bill's 1090 and 1000 to the
        // contract's apptaxamount and appamount.
        assertEquals("04", load(contractEntity, 1101).getDynamicObject("contractstatus").getString("number"));
        assertAmount("1090", contractEntity, 1101, "apptaxamount");
        assertAmount("1000", contractEntity, 1101, "appamount");
        // While 5001 is audited, auditing 5002 is refused.
        assertTrue(messages(run(entity, "audit", 5002)).contains("合同只能做一次决算。"));
        assertTrue(run(entity, "unaudit", 5001).isSuccess());
        // Unaudit of 5001 sets the status number to "03" and clears apptaxamount to 0.
        assertEquals("03", load(contractEntity, 1101).getDynamicObject("contractstatus").getString("number"));
        assertAmount("0", contractEntity, 1101, "apptaxamount");
    }

    @Test
    void aPaymentFinalSettlementClosesTheContractOnceAndUnauditReopensIt() {
        assertFinalSettlementClosesAndReopensTheContract("pmct_outcontract", "pmct_outfinalsettle");
    }

    @Test
    void anIncomeFinalSettlementClosesTheContractOnceAndUnauditReopensIt() {
        assertFinalSettlementClosesAndReopensTheContract("pmct_incontract", "pmct_infinalsettle");
    }

    @Test
    void aBatchOfPaymentFinalSettlementsChecksEveryBillAgainstTheContractTotal() {
        String bill = ", billstatus: 'A', taxamount: 1090, contract: {entity: 'pmct_outcontract', id: 1101}, apptaxamount: ";
        // Under strict control "2", bill 5001's 1000 fits the 1090 total but 5002's 1200 does not.
        // The refusal therefore shows that the batch checks the second bill too, not just the
        // first.
        givenContract("pmct_outcontract", "2", "pmct_outfinalsettle", "{id: 5001" + bill + "1000}, {id: 5002" + bill + "1200}");
        assertEquals("决算金额已超出合同总金额。", runAll("pmct_outfinalsettle", "submit", 5001, 5002).getMessage());
    }

    @Test
    void aStatusChangeWithARowWithoutBudgetItemIsCheckedOnItsOtherRows() {
        for (String multipart : new String[]{"false", "true"}) {
            // Row 60011 asks 1000 against budget item 702 and row 60012 names no budget item.
            givenContract("pmct_outcontract", "0", "pmct_statuschange", "{id: 6001, billstatus: 'A', contract: {entity: 'pmct_outcontract', id: 1101},"
                    + " apptaxamount: 1000, entryentity: [{id: 60011, budgetitem: {entity: 'pmas_projectbudget', id: 702}, itemappamount: 1000}, {id: 60012}]}");
            // Budget 702 allows 600 on project 501, whose approval turns on project cost control.
            and("{pmct_outcontract: [{id: 1101, paydirection: 'out', multipartsettlement: " + multipart + ", project: {entity: 'bd_project', id: 501},"
                    + " contracttype: {entity: 'pmct_conttype', id: 301}, contractstatus: {entity: 'pmct_contractstatus', id: 4}}],"
                    + " pmas_pro_approval: [{id: 601, pro: {entity: 'bd_project', id: 501}, projectcostcontrol: true}],"
                    + " pmas_projectbudget: [{id: 702, name: '土建工程', budgetamount: 600, project: {entity: 'bd_project', id: 501}}]}");
            String messages = messages(run("pmct_statuschange", "submit", 6001));
            // 1000 exceeds 600. The message must be the last one, so row 60012 does not cut the
            // check short, with multipartsettlement both off and on.
            assertTrue(messages.endsWith("预算项“土建工程”的累计金额已经超出控制限额。"), messages);
        }
    }

    /**
     * A multi-project final settlement in USD: project 501 in CNY (7 per USD), 503 in USD, 502 under the new budget
     * control, 504 without approval; one row without budget item. Each item takes its own project's rate.
     */
    @Test
    void aMultiProjectFinalSettlementOccupiesEachItemInItsProjectCurrency() {
        for (String direction : new String[]{"out", "in"}) {
            String contractEntity = "pmct_" + direction + "contract";
            String entity = "pmct_" + direction + "finalsettle";
            String usd = "{entity: 'bd_currency', id: 2}";
            StringBuilder rows = new StringBuilder();
            // Row ids are the item id times ten, for example 702 → 7020; each row carries
            // itemsubamount -100 and itemappamount 150.
            for (int item : new int[]{702, 706, 707, 708}) {
                rows.append("{id: ").append(item * 10).append(", budgetitem: {entity: 'pmas_projectbudget', id: ").append(item)
                        .append("}, itemsubamount: -100, itemappamount: 150}, ");
            }
            // The bill is in currency 2 and ends with row 5009, which names no budget item.
            givenContract(contractEntity, "0", entity, "{id: 5001, billstatus: 'A', paydirection: '" + direction + "', currency: " + usd
                    + ", apptaxamount: 600, contract: {entity: '" + contractEntity + "', id: 1101}, entryentity: [" + rows + "{id: 5009}]}");
            // Project 501's approval is in currency 1, and the rate table gives 7 for currency 2 →
            // 1 under org 10. Project 503 is in currency 2, project 502 uses newbudgetctrl, and
            // project 504 has no approval.
            and("{" + contractEntity + ": [{id: 1101, paydirection: '" + direction + "', multipartsettlement: true, currency: " + usd + ","
                    + " contracttype: {entity: 'pmct_conttype', id: 301}, contractstatus: {entity: 'pmct_contractstatus', id: 4}}],"
                    + " pmas_pro_approval: [{id: 601, pro: {entity: 'bd_project', id: 501}, org: {entity: 'bos_org', id: 10}, currencyfield: {entity: 'bd_currency', id: 1}, projectcostcontrol: true},"
                    + "  {id: 603, pro: {entity: 'bd_project', id: 503}, currencyfield: " + usd + "}, {id: 602, pro: {entity: 'bd_project', id: 502}, newbudgetctrl: true}],"
                    + " bd_exratetable: [{id: 801, org: {entity: 'bos_org', id: 10}, rateentry: [{id: 8011, fromcurrency: " + usd + ","
                    + "  tocurrency: {entity: 'bd_currency', id: 1}, effectdate: '2020-01-01', excval: 7}]}],"
                    + " pmas_projectbudget: [{id: 702, budgetamount: 10000, project: {entity: 'bd_project', id: 501}},"
                    + "  {id: 706, budgetamount: 10000, project: {entity: 'bd_project', id: 503}}, {id: 707, budgetamount: 10000, project: {entity: 'bd_project', id: 502}},"
                    + "  {id: 708, budgetamount: 10000, project: {entity: 'bd_project', id: 504}}]}");
            OperationResult submit = run(entity, "submit", 5001);
            assertTrue(submit.isSuccess(), messages(submit));
            // Item 706 on project 503 shares the bill currency and takes 100. Item 702 on project
            // 501 takes the same 100 converted at 7, which is 700. Item 708 on project 504 takes
            // 0.
            assertAmount("700", "pmas_projectbudget", 702, "occupyamt");
            assertAmount("100", "pmas_projectbudget", 706, "occupyamt");
            assertAmount("0", "pmas_projectbudget", 708, "occupyamt");
            // The submitted bill then audits successfully in both directions.
            assertTrue(run(entity, "audit", 5001).isSuccess(), direction);
        }
    }

    @Test
    void aStatusChangeIsRefusedOnAClosedContractAndPastTheContractTotalUnderStrictControl() {
        String bill = "{id: 6001, billno: 'ZT-1', billstatus: 'A', contract: {entity: 'pmct_outcontract', id: 1101}, apptaxamount: ";
        // Strict control "2" with apptaxamount 1000 fits inside the contract's 1090, so submit
        // passes.
        givenContract("pmct_outcontract", "2", "pmct_statuschange", bill + "1000}");
        assertTrue(run("pmct_statuschange", "submit", 6001).isSuccess());
        givenContract("pmct_outcontract", "2", "pmct_statuschange", bill + "1200}");
        // 1200 exceeds 1090, so submit fails with this message.
        assertEquals("合同审定总金额已超出合同总金额。", run("pmct_statuschange", "submit", 6001).getMessage());
        givenContract("pmct_outcontract", "0", "pmct_statuschange", bill + "1000}");
        // Contract status 5 with control "0" refuses on the closed contract alone, with no amount
        // check involved, and the bill stays in A.
        and("{pmct_outcontract: [{id: 1101, paydirection: 'out', contracttype: {entity: 'pmct_conttype', id: 301},"
                + " contractstatus: {entity: 'pmct_contractstatus', id: 5}}]}");
        assertTrue(messages(run("pmct_statuschange", "submit", 6001)).contains("合同已关闭，无法变更合同状态。"));
        assertEquals("A", load("pmct_statuschange", 6001).getString("billstatus"));
    }
}
