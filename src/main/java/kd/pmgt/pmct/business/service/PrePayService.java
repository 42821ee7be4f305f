/*
 * Computes prepayment and payable totals for a contract from payment-apply bills.
 * getDeductibleAmountByContract reads stored bills. getThisDeductionAmountByContract and
 * getThisPrePaySplitBudgetData work only on entries passed in from the current bill.
 * getPayAbleAmountBySupplier merges the passed bills with stored ones and skips the stored copy of
 * any passed bill, so no bill is counted twice. Entry matching goes through isMatch and isSameId,
 * which compare primary keys as strings and treat two nulls as equal.
 */
package kd.pmgt.pmct.business.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 付款申请预付款服务：预付款、预付款抵扣及累计应付金额
 * <p>
 * 取数规则：只统计已提交(B)或已审核(C)的付款申请单（pmct_paymentapply）；
 * 表头 paymenttype 为预付款（ContractPayTypeEnum.PREPAYMENT）的单据，其分录“本次应付金额”计为已预付；
 * 任意单据分录的“本次预付款抵扣”计为已抵扣；
 * 组织条件为付款申请单表头 org 等于传入组织；
 * 项目条件为分录 contpro 与传入项目相同（传入为空时只取未填项目的分录）。
 */
public class PrePayService {

    /**
     * 合同+项目的剩余可抵扣金额 = 已预付 - 已抵扣
     */
    public BigDecimal getDeductibleAmountByContract(DynamicObject contract, Object projectId, Object orgId) {
        // The filter is on header billstatus, the contract appearing in some entry, and org.
        // Entries for other contracts in the same bill are removed later by isMatch.
        QFilter filter = new QFilter("billstatus", "in",
                new String[]{StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()})
                .and(new QFilter("entryentity.entrycontract", "=", contract.getPkValue()))
                .and(new QFilter("org", "=", orgId));
        DynamicObject[] payApplyBills = BusinessDataServiceHelper.load("pmct_paymentapply",
                "paymenttype,entryentity.entrycontract,entryentity.contpro,entryentity.thispayableamount,entryentity.thisprepaydeduction",
                new QFilter[]{filter});
        BigDecimal deductibleAmount = BigDecimal.ZERO;
        for (DynamicObject payApplyBill : payApplyBills) {
            // This is decided once per bill from the header, so every matching entry of a
            // prepayment bill adds its payable amount.
            boolean prePay = ContractPayTypeEnum.PREPAYMENT.getValue().equals(payApplyBill.getString("paymenttype"));
            for (DynamicObject entry : payApplyBill.getDynamicObjectCollection("entryentity")) {
                if (!isMatch(entry, contract, projectId)) {
                    continue;
                }
                if (prePay) {
                    deductibleAmount = deductibleAmount.add(entry.getBigDecimal("thispayableamount"));
                }
                // The deduction is subtracted for matching entries of any bill, prepayment or not.
                // For example, a prepayment entry paying 1000 plus a later entry deducting 300
                // leaves 700.
                deductibleAmount = deductibleAmount.subtract(entry.getBigDecimal("thisprepaydeduction"));
            }
        }
        return deductibleAmount;
    }

    /**
     * 本单合同+项目的“本次预付款抵扣”汇总
     */
    public BigDecimal getThisDeductionAmountByContract(DynamicObject contract, Object projectId,
                                                       DynamicObjectCollection contractEntries) {
        // Reads no stored bills; only the entries passed in are summed.
        BigDecimal thisDeduction = BigDecimal.ZERO;
        for (DynamicObject entry : contractEntries) {
            if (isMatch(entry, contract, projectId)) {
                thisDeduction = thisDeduction.add(entry.getBigDecimal("thisprepaydeduction"));
            }
        }
        return thisDeduction;
    }

    /**
     * 本单合同+项目按预算项汇总预付款分摊抵扣金额，key 为预算项 id
     */
    public Map<Object, Map<String, Object>> getThisPrePaySplitBudgetData(DynamicObject contract, Object projectId,
                                                                         DynamicObjectCollection contractEntries) {
        // Maps a budget item id to an inner map whose only key is prepaydeduction.
        Map<Object, Map<String, Object>> budgetDataMap = new HashMap<>(16);
        for (DynamicObject entry : contractEntries) {
            if (!isMatch(entry, contract, projectId)) {
                continue;
            }
            for (DynamicObject split : entry.getDynamicObjectCollection("payapplysplitentry")) {
                DynamicObject budgetItem = split.getDynamicObject("bugdetitem");
                // Split rows that are not flagged prepaysplit, or that have no budget item, are
                // ignored.
                if (!split.getBoolean("prepaysplit") || budgetItem == null) {
                    continue;
                }
                // The first split for a budget item starts from zero and later ones accumulate
                // cursplitamt. For example, prepay splits of 50 and 30 on item 7 give {7:
                // {prepaydeduction: 80}}.
                Map<String, Object> budgetData = budgetDataMap.computeIfAbsent(budgetItem.getPkValue(), k -> new HashMap<>(4));
                BigDecimal deduction = budgetData.get("prepaydeduction") == null ?
                        BigDecimal.ZERO : (BigDecimal) budgetData.get("prepaydeduction");
                budgetData.put("prepaydeduction", deduction.add(split.getBigDecimal("cursplitamt")));
            }
        }
        return budgetDataMap;
    }

    /**
     * 合同+供应商的累计应付金额：库中其他单据加上本次单据
     */
    public BigDecimal getPayAbleAmountBySupplier(DynamicObject contract, DynamicObject supplier,
                                                 List<DynamicObject> payApplyBills) {
        // Holds the ids of the passed bills. A passed bill without a primary key is still summed,
        // but no stored row can be matched to it.
        Set<String> thisBillIds = new HashSet<>(16);
        BigDecimal payAbleAmount = BigDecimal.ZERO;
        for (DynamicObject payApplyBill : payApplyBills) {
            if (payApplyBill.getPkValue() != null) {
                thisBillIds.add(payApplyBill.getPkValue().toString());
            }
            payAbleAmount = payAbleAmount.add(sumPayAbleAmount(payApplyBill, contract, supplier));
        }
        // A stored bill whose id is among the passed bills is skipped, so the passed version is
        // counted instead of the stored one.
        for (DynamicObject payApplyBill : loadPayApplyBills(contract)) {
            if (!thisBillIds.contains(payApplyBill.getPkValue().toString())) {
                payAbleAmount = payAbleAmount.add(sumPayAbleAmount(payApplyBill, contract, supplier));
            }
        }
        return payAbleAmount;
    }

    /**
     * 合同的累计应付金额（库中单据）
     */
    public BigDecimal getPayAbleAmount(DynamicObject contract) {
        BigDecimal payAbleAmount = BigDecimal.ZERO;
        // A null supplier is passed, so every entry of the contract counts whatever its contpartb
        // is.
        for (DynamicObject payApplyBill : loadPayApplyBills(contract)) {
            payAbleAmount = payAbleAmount.add(sumPayAbleAmount(payApplyBill, contract, null));
        }
        return payAbleAmount;
    }

    private DynamicObject[] loadPayApplyBills(DynamicObject contract) {
        // Uses the same submitted-or-audited rule as the deductible calculation, but with no org
        // condition.
        QFilter filter = new QFilter("billstatus", "in",
                new String[]{StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()})
                .and(new QFilter("entryentity.entrycontract", "=", contract.getPkValue()));
        // Loads only the fields that sumPayAbleAmount reads.
        return BusinessDataServiceHelper.load("pmct_paymentapply",
                "entryentity.entrycontract,entryentity.contpartb,entryentity.thispayableamount", new QFilter[]{filter});
    }

    /**
     * 单据中该合同（及供应商，为空时不限）分录的本次应付金额合计
     */
    private BigDecimal sumPayAbleAmount(DynamicObject payApplyBill, DynamicObject contract, DynamicObject supplier) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject entry : payApplyBill.getDynamicObjectCollection("entryentity")) {
            // Bills are loaded by contract, but entries for other contracts in the same bill must
            // still be skipped.
            if (!isSameId(entry.getDynamicObject("entrycontract"), contract.getPkValue())) {
                continue;
            }
            if (supplier != null && !isSameId(entry.getDynamicObject("contpartb"), supplier.getPkValue())) {
                continue;
            }
            amount = amount.add(entry.getBigDecimal("thispayableamount"));
        }
        return amount;
    }

    private boolean isMatch(DynamicObject entry, DynamicObject contract, Object projectId) {
        // A null projectId matches only entries with no contpro, because isSameId treats null on
        // both sides as equal.
        return isSameId(entry.getDynamicObject("entrycontract"), contract.getPkValue())
                && isSameId(entry.getDynamicObject("contpro"), projectId);
    }

    private boolean isSameId(DynamicObject obj, Object id) {
        Object pk = obj == null ? null : obj.getPkValue();
        // Both null gives true, and exactly one null gives false. Otherwise the toString forms are
        // compared, so a Long 5 matches the String "5".
        return pk == null ? id == null : id != null && pk.toString().equals(id.toString());
    }
}
