/*
 * Loads candidate payment applications with one filtered query, then walks bill, entry and split
 * rows in memory. It keeps only entries for the given contract and project and adds each
 * qualifying split amount to a map keyed by budget item. The map is built fresh on each call, and
 * no state is kept between calls.
 */
package kd.pmgt.pmbs.business.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 预付款分摊预算服务：按预算项汇总预付款分摊金额与预付款分摊抵扣金额
 * <p>
 * 取数规则：只统计已提交(B)或已审核(C)的付款申请单（pmct_paymentapply）；
 * 表头 paymenttype 为预付款（ContractPayTypeEnum.PREPAYMENT）的单据，其非预付款分摊行的“本次付款申请分摊金额”计为预付款分摊金额；
 * 任意单据“是否为预付款分摊”为是的分摊行金额计为预付款分摊抵扣金额；
 * 组织条件为付款申请单表头 org 等于传入组织；
 * 项目条件为分录 contpro 与传入项目相同（传入为空时只取未填项目的分录）。
 */
public class BudgetPrePayService {

    /**
     * 合同+项目按预算项汇总的预付款数据，key 为预算项 id，
     * 值含 prepayamount、prepaydeduction、budgetitem、project
     */
    public Map<Object, Map<String, Object>> getPrePaySplitBudgetData(DynamicObject contract, Object projectId,
                                                                     Object orgId) {
        Map<Object, Map<String, Object>> budgetDataMap = new HashMap<>(16);
        // The database filter matches bills where any entry has this contract; entries are checked
        // again below because a matched bill still brings all of its entries.
        QFilter filter = new QFilter("billstatus", "in",
                new String[]{StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()})
                .and(new QFilter("entryentity.entrycontract", "=", contract.getPkValue()))
                .and(new QFilter("org", "=", orgId));
        DynamicObject[] payApplyBills = BusinessDataServiceHelper.load("pmct_paymentapply",
                "paymenttype,entryentity.entrycontract,entryentity.contpro,entryentity.payapplysplitentry.prepaysplit,"
                        + "entryentity.payapplysplitentry.cursplitamt,entryentity.payapplysplitentry.bugdetitem",
                new QFilter[]{filter});
        for (DynamicObject payApplyBill : payApplyBills) {
            boolean prePay = ContractPayTypeEnum.PREPAYMENT.getValue().equals(payApplyBill.getString("paymenttype"));
            for (DynamicObject entry : payApplyBill.getDynamicObjectCollection("entryentity")) {
                // The project check uses isSameId, so a null projectId keeps only entries with no
                // project.
                if (!isSameId(entry.getDynamicObject("entrycontract"), contract.getPkValue())
                        || !isSameId(entry.getDynamicObject("contpro"), projectId)) {
                    continue;
                }
                for (DynamicObject split : entry.getDynamicObjectCollection("payapplysplitentry")) {
                    DynamicObject budgetItem = split.getDynamicObject("bugdetitem");
                    boolean prePaySplit = split.getBoolean("prepaysplit");
                    // Split rows without a budget item are skipped; on a non-prepayment bill only
                    // rows flagged as prepayment split count.
                    if (budgetItem == null || (!prePay && !prePaySplit)) {
                        continue;
                    }
                    // Grouped by budget item key; the first row of an item fixes its project from
                    // the budget item's own project field.
                    Map<String, Object> budgetData = budgetDataMap.get(budgetItem.getPkValue());
                    if (budgetData == null) {
                        budgetData = new HashMap<>(8);
                        budgetData.put("budgetitem", budgetItem);
                        budgetData.put("project", budgetItem.getDynamicObject("project"));
                        budgetData.put("prepayamount", BigDecimal.ZERO);
                        budgetData.put("prepaydeduction", BigDecimal.ZERO);
                        budgetDataMap.put(budgetItem.getPkValue(), budgetData);
                    }
                    // Example: a prepayment bill with split rows of 500 (unflagged) and 100
                    // (flagged) on one item gives prepayamount 500 and prepaydeduction 100.
                    String amountKey = prePaySplit ? "prepaydeduction" : "prepayamount";
                    budgetData.put(amountKey, ((BigDecimal) budgetData.get(amountKey)).add(split.getBigDecimal("cursplitamt")));
                }
            }
        }
        return budgetDataMap;
    }

    /**
     * Compares keys by their string form, so 7 and "7" match; two nulls match, and a null against
     * a value does not.
     */
    private boolean isSameId(DynamicObject obj, Object id) {
        Object pk = obj == null ? null : obj.getPkValue();
        return pk == null ? id == null : id != null && pk.toString().equals(id.toString());
    }
}
