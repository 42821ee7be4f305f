/*
 * Seeds one contract 101 with plan rows and runs it through save, submit, audit, sign reversal and
 * unaudit. Along the way it checks the status numbers, the sign record and the collect or pay
 * items that audit creates and unaudit removes. The contract builder produces every seed. status
 * and assertItemsLinked read results back through the payment contract entity for both kinds.
 * Refusal tests cover a wrong plan total, missing sign or currency data, used items, references by
 * other bills and the wrong contract status.
 */
package kd.pmgt.pmct.opplugin.lifecycle;

import static kd.pmgt.pmct.opplugin.Bills.and;
import static kd.pmgt.pmct.opplugin.Bills.given;
import static kd.pmgt.pmct.opplugin.Bills.load;
import static kd.pmgt.pmct.opplugin.Bills.messages;
import static kd.pmgt.pmct.opplugin.Bills.run;
import static kd.pmgt.pmct.opplugin.Bills.assertAmount;
import static kd.pmgt.pmct.opplugin.lifecycle.Rows.assertRefused;
import static kd.pmgt.pmct.opplugin.Bills.where;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Income (pmct_incontract) and payment (pmct_outcontract) contracts: status, sign record, collect and pay items. */
class ContractLifecycleTest {

    private static final String IN = "pmct_incontract";
    private static final String OUT = "pmct_outcontract";
    private static final String COLLECT_ITEM = "pmbs_contractcollectitem";
    private static final String PAY_ITEM = "pmbs_contractpayitem";
    /**
     * Extra fields for an audited bill ('C') with contract status 3. The unaudit tests start from
     * it, and dounsign is refused on it.
     */
    private static final String APPROVED = ", billstatus: 'C', contractstatus: {entity: 'pmct_contractstatus', id: 3}";

    /** Contract 101 of the entity (1000, 1090 with tax) in draft, with plan rows 1011… of the given amounts. */
    private static String contract(String entity, String fields, int... plan) {
        // Plan rows get ids 1011, 1012 and so on, and always use payamount whatever the kind. The
        // income kind gets a customer as party A, the payment kind supplier 14 as party B.
        boolean in = IN.equals(entity);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < plan.length; i++) {
            rows.append(i == 0 ? "" : ", ").append("{id: ").append(1011 + i).append(", payamount: ").append(plan[i]).append('}');
        }
        // fields goes after the plan entry, inside the contract object. Callers use it for extra
        // keys, including billstatus 'B' in the audit-only test.
        return "{bos_org: [{id: 10}], bd_currency: [{id: 11}], pmct_conttype: [{id: 12}], bd_customer: [{id: 13}],"
                + " bd_supplier: [{id: 14}, {id: 15}], " + entity + ": [{id: 101, billstatus: 'A',"
                + " paydirection: '" + (in ? "in" : "out") + "', contractstatus: {entity: 'pmct_contractstatus', id: 1},"
                + " org: {entity: 'bos_org', id: 10}, contracttype: {entity: 'pmct_conttype', id: 12}, currency: {entity: 'bd_currency', id: 11},"
                + (in ? " parta: {entity: 'bd_customer', id: 13}," : " partb: {entity: 'bd_supplier', id: 14},")
                + " originalamount: 1000, originaloftaxamount: 1090, " + (in ? "incontpayplanentry" : "outcontpayplanentry")
                + ": [" + rows + "]" + fields + "}]}";
    }

    /** The status number of contract 101 (one contract table for both kinds). */
    private static String status() {
        return load(OUT, 101).getDynamicObject("contractstatus").getString("number");
    }

    private static void assertItemsLinked(String itemEntity, String planEntry, String sourceField, String amountField) {
        // Each plan row must link to an item whose source field holds the row id and whose amount
        // equals the row's payamount.
        for (DynamicObject row : load(OUT, 101).getDynamicObjectCollection(planEntry)) {
            DynamicObject item = load(itemEntity, row.getLong("conplanitemid"));
            assertEquals(row.getPkValue(), item.getLong(sourceField));
            assertAmount(row.getString("payamount"), item, amountField);
        }
    }

    @Test
    void incomeContractRunsFromSaveToUnaudit() {
        // Plan 327 + 763 = 1090 matches the with-tax total. With auditassign set, audit takes this
        // contract to 03, while the payment contract without it reaches 02.
        given(contract(IN, ", auditassign: true, signdate: '2026-03-10', signaddress: '杭州'", 327, 763));
        assertTrue(run(IN, "save", 101).isSuccess());
        assertAmount("1090", load(IN, 101), "totaloftaxamount");
        assertTrue(run(IN, "submit", 101).isSuccess());
        assertEquals("01", status());

        assertTrue(run(IN, "audit", 101).isSuccess());
        assertEquals("03", status());
        assertEquals("杭州", where("pmct_contsign", "contract", 101L)[0].getString("signaddress"));
        assertItemsLinked(COLLECT_ITEM, "incontpayplanentry", "sourcebill", "collectamount");

        // Reversing the sign steps back to 02 and clears the sign date.
        assertTrue(run(IN, "dounsign", 101).isSuccess());
        assertEquals("02", status());
        assertNull(load(IN, 101).getDate("signdate"));

        assertTrue(run(IN, "unaudit", 101).isSuccess());
        assertEquals("00", status());
        // Unaudit deletes the collect items and zeroes the plan rows' item links.
        assertEquals(0, where(COLLECT_ITEM, "contract", 101L).length);
        assertEquals(0L, load(IN, 101).getDynamicObjectCollection("incontpayplanentry").get(0).getLong("conplanitemid"));
    }

    @Test
    void paymentContractLinksItsBidAndGetsPayItemsAtAudit() {
        // Supplier 15 wins bid 17 while party B is supplier 14; submit reports this only as a
        // warning.
        given(contract(OUT, ", project: {entity: 'bd_project', id: 16}, bidresult: [{id: 1019, fbasedataid: {entity: 'pmbs_bidmessage', id: 17}}]",
                109, 981));
        and("{bd_project: [{id: 16}], pmfs_supplierident: [{id: 18, billstatus: 'C', project: {entity: 'bd_project', id: 16}}],"
                + " pmbs_bidmessage: [{id: 17, succeedbidder: {entity: 'bd_supplier', id: 15}, contractcode: []}]}");
        assertTrue(run(OUT, "save", 101).isSuccess());
        // Save fills totalamount with the 1000 before tax.
        assertAmount("1000", load(OUT, 101), "totalamount");
        OperationResult submit = run(OUT, "submit", 101);
        assertTrue(submit.isSuccess());
        assertTrue(messages(submit).contains("Warning: 合同乙方与招标结果不同"), messages(submit));
        assertEquals("01", status());
        // Submit writes contract 101 into the bid's contract code list.
        assertEquals(101L, load("pmbs_bidmessage", 17).getDynamicObjectCollection("contractcode").get(0).get("fbasedataid_id"));

        assertTrue(run(OUT, "audit", 101).isSuccess());
        assertEquals("02", status());
        assertEquals(1, where("pmct_contsign", "contract", 101L).length);
        assertItemsLinked(PAY_ITEM, "outcontpayplanentry", "payplanentryid", "payamount");

        assertTrue(run(OUT, "unaudit", 101).isSuccess());
        assertEquals("00", status());
        assertEquals(0, where(PAY_ITEM, "contract", 101L).length);
    }

    @Test
    void submitRefusesPlanOffTotalMissingSignDateAndEmptyCurrencyFields() {
        // Each seed asks for auditassign and multiple currencies but has no sign date and no
        // currency. Texts 1 to 5 are the sign and currency refusals this gives.
        String unsigned = ", auditassign: true, ismulticurrency: true, currency: null";
        String[] texts = {"收款计划含税金额合计不等于含税合同总金额", "请填写“签约日期”", "汇率表", "签约币种", "请填写“汇率”", "汇率日期"};
        given(contract(IN, unsigned, 1000));
        // The income plan of 1000 is not 1090, so all six texts are expected.
        assertRefused(IN, "submit", 101, texts);
        assertEquals("A", load(IN, 101).getString("billstatus"));

        given(contract(OUT, unsigned, 1090));
        // A 1090 payment plan matches, so only texts 1 to 5 are expected.
        assertRefused(OUT, "submit", 101, Arrays.copyOfRange(texts, 1, 6));
        given(contract(OUT, unsigned, 1000));
        String offTotal = messages(run(OUT, "submit", 101));
        // With the payment plan off its total, the mismatch is reported and no exchange-rate text
        // appears.
        assertTrue(offTotal.contains("付款计划含税金额合计不等于含税合同总金额") && !offTotal.contains("汇率"), offTotal);

        given(contract(OUT, ", openedcontract: true", 1000));
        // openedcontract lets the same 1000 plan submit.
        assertTrue(run(OUT, "submit", 101).isSuccess());
    }

    @Test
    void contractWithoutPlanGetsOneItemForItsWholeAmount() {
        given(contract(OUT, ", billstatus: 'B'"));
        assertTrue(run(OUT, "audit", 101).isSuccess());
        DynamicObject payItem = where(PAY_ITEM, "contract", 101L)[0];
        assertTrue(payItem.getBoolean("autogenerated"));
        assertEquals(101L, payItem.getLong("payplanentryid"));
        assertAmount("1090", payItem, "payamount");

        given(contract(IN, ", billstatus: 'B'"));
        assertTrue(run(IN, "audit", 101).isSuccess());
        DynamicObject[] items = where(COLLECT_ITEM, "contract", 101L);
        assertTrue(items.length == 1 && items[0].getBoolean("autogenerated"));
        assertEquals(101L, items[0].getLong("sourcebill"));
        assertAmount("1090", items[0], "collectamount");
        // Collecting just 1 on the generated item is enough to block unaudit.
        items[0].set("collectedcomamt", 1);
        SaveServiceHelper.save(items);
        assertRefused(IN, "unaudit", 101, "该合同已经发生收款");
    }

    @Test
    void unauditRefusedOnceItemsAreUsedOrContractReferenced() {
        given(contract(IN, APPROVED, 1090));
        and("{pmbs_contractcollectitem: [{id: 201, contract: {entity: 'pmct_incontract', id: 101}, sourcebill: 1011, collectedcomamt: 5}]}");
        // Item 201 comes from plan row 1011 and has 5 collected, so row 1 is named.
        assertRefused(IN, "unaudit", 101, "第1行收款计划已经发生收款");

        given(contract(OUT, APPROVED, 1090));
        and("{pmbs_contractpayitem: [{id: 201, name: '预付款', contract: {entity: 'pmct_outcontract', id: 101}, payplanentryid: 1011,"
                + " paidcomamt: 5, reimbursedcomamt: 5}], botp_link: [{id: 202, sourceentity: 'pmbs_contractpayitembook', sourceid: 201,"
                + " targetentity: 'pmct_paymentapply', targetid: 203}]}");
        // The paid amount, the reimbursed amount and the link from the item to a payment apply
        // each give their own text.
        assertRefused(OUT, "unaudit", 101, "已经发生报销", "已经发生付款", "条目名称：预付款已引用或下推");

        given(contract(OUT, APPROVED, 1090));
        and("{pmct_ininvoice: [{id: 301, contract: {entity: 'pmct_outcontract', id: 101}}]}");
        // An invoice pointing at the contract blocks unaudit, and the text names the invoice
        // entity.
        assertRefused(OUT, "unaudit", 101, "已被单据“pmct_ininvoice”引用");

        given(contract(IN, ", billstatus: 'C', contractstatus: {entity: 'pmct_contractstatus', id: 2}", 1090));
        // Status 2 is not approved, so unaudit is refused. An approved contract (status 3) is
        // refused dounsign because it is not executing.
        assertRefused(IN, "unaudit", 101, "只有“已批准”合同状态才能反审核");
        given(contract(OUT, APPROVED, 1090));
        assertRefused(OUT, "dounsign", 101, "只有“执行中”合同状态才能反签订");
    }
}
