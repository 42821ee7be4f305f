/*
 * Checks payment-application bills when they are submitted, unsubmitted, audited or unaudited, for
 * contract payment rows whose projects have project cost control switched on. On submit it first
 * checks, for each such row, that the row's payable amount equals its non-prepayment split total.
 * Then, per bill, a first pass sums split amounts per budget item into one map, after
 * exchange-rate conversion. A second pass hands that map to the budget helper for each controlled
 * row. The helper's result becomes blocking or warning messages. isProjectCostControl decides
 * which rows take part, and it loads the contract and project approval records again on every
 * call.
 */
package kd.pmgt.pmct.opplugin.apply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;

/**
 * 项目成本管控的付款申请预算校验器
 */
public class PayApplyBudgetValidator extends AbstractValidator {
    @Override
    public void validate() {

        // Any other operation key leaves the bill unchecked; for unsubmit none of the three helper
        // branches in vaildBudget matches, so validateInfo stays null and no budget message is
        // added.
        String key = getOperateKey();
        if(StringUtils.equals(key, "submit") ||
                StringUtils.equals(key, "unsubmit") ||
                StringUtils.equals(key, "audit") ||
                StringUtils.equals(key, "unaudit")) {
            // The amount check runs before the budget check, so one submitted bill can carry both
            // an amount error and budget messages.
            if(StringUtils.equals(key, "submit")) {
                //金额校核：分录付款总金额=合同付款代办上的本次应付
                payApplyAmountValidate();
            }

            vaildBudget(key);

        }
    }

    /**
     * Adds one error per mismatching contract row and keeps checking the rest; the boolean result
     * is always false.
     */
    private boolean payApplyAmountValidate() {
        ExtendedDataEntity[] entities = getDataEntities();
        for (ExtendedDataEntity dataEntity : entities) {
            DynamicObject payApplyBill = dataEntity.getDataEntity();
            DynamicObjectCollection contractEntrys = payApplyBill.getDynamicObjectCollection("entryentity");
            // A bill without contract payment rows has nothing to compare.
            if(contractEntrys.isEmpty()) {
                continue;
            }
            for (int contractIndex = 0; contractIndex < contractEntrys.size(); contractIndex++) {
                DynamicObjectCollection payApplySplitEntry =contractEntrys.get(contractIndex).getDynamicObjectCollection("payapplysplitentry");
                // Rows without split entries, or whose projects have cost control off, are left
                // out of the check entirely.
                boolean projectCostControl = isProjectCostControl(payApplyBill, contractEntrys.get(contractIndex));
                if (projectCostControl) {//需要项目成本管控的合同付款行才执行校验
                    //分录付款总金额
                    BigDecimal curSplitTotalAmount = BigDecimal.ZERO;
                    for (DynamicObject entry : payApplySplitEntry) {
                        // Prepayment splits are excluded here just as buildBudgetAmountMap
                        // excludes them, so the check and the budget totals cover the same
                        // entries.
                        if (entry.getBoolean("prepaysplit")) {
                            continue;
                        }
                        BigDecimal curSplitAmount = entry.getBigDecimal("cursplitamt");
                        // Zero splits cannot change the total, so skipping them only saves an add.
                        if (curSplitAmount.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        curSplitTotalAmount = curSplitTotalAmount.add(curSplitAmount);
                    }
                    BigDecimal thisPayAbleAmount = contractEntrys.get(contractIndex).getBigDecimal("thispayableamount");
                    // compareTo ignores scale, so 100.00 equals 100; e.g. payable 100 with splits
                    // 60, 40 and a prepayment split 20 gives total 100 and passes.
                    if (thisPayAbleAmount.compareTo(curSplitTotalAmount) != 0) {
                        DynamicObject currency = contractEntrys.get(contractIndex).getDynamicObject("contcurrency");
                        // The row number is shown 1-based; the format puts argument 3 (payable
                        // amount) before argument 2 (split total), both formatted with the row's
                        // contract currency.
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("提交失败，合同付款信息第%1$s行：“本次应付含税金额”%3$s应等于对应付款申请分摊中非“预付款分摊预算项”的“本次付款申请分摊金额”总计%2$s。", "PayApplyBudgetValidator_17", "pmgt-pmct-opplugin", new Object[]{}), contractIndex + 1,
                                CurrencyFormatUtil.getAfterFormatString(currency,curSplitTotalAmount),
                                CurrencyFormatUtil.getAfterFormatString(currency,thisPayAbleAmount)));
                    }
                }
            }
        }

        return false;
    }

    /**
     * Runs in two passes per bill, because the helper must see the bill-wide per-item totals
     * before any contract row is judged.
     */
    private void vaildBudget(String operationKey) {
        ExtendedDataEntity[] entities = this.getDataEntities();

        for(ExtendedDataEntity dataEntity : entities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            DynamicObjectCollection contractEntrys = payBill.getDynamicObjectCollection("entryentity");
            // Keys are budget item primary keys as strings; the map is rebuilt for each bill and
            // shared by all of that bill's rows, so two rows charging the same item add into one
            // total.
            Map<String,BigDecimal> budgetAmountMap = new HashMap<String,BigDecimal>(16);

            // First pass only accumulates amounts; no message is added here.
            for (DynamicObject contractEntryRow : contractEntrys) {
                boolean isNeedControlBudget = isProjectCostControl(payBill, contractEntryRow);
                if (isNeedControlBudget) {//需要进行预算控制的合同付款行才执行校验
                    // A header project means a single-project bill; without one, projects come
                    // from the split entries' budget items.
                    DynamicObject project = payBill.getDynamicObject("project");
                    DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
                    if(project != null) {
                        boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long) project.getPkValue());
                        // This continue only keeps the row's amounts out of the map; the second
                        // pass still calls the helper for the row.
                        if(isNew) { // 新预算管控的项目在此跳过
                            continue;
                        }
                        //项目单一，通过项目获取关联的立项
                        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval","projectcostcontrol,org,currencyfield",
                                new QFilter[]{new QFilter("pro","=",project.getPkValue())});
                        // Only the first approval's exchange rate is used; if no approval is
                        // found, the row adds nothing to the map.
                        if(proApps != null && proApps.length > 0) {
                            buildBudgetAmountMap(budgetAmountMap, contractEntryRow, BudgetValidateAndUpdateHelper.getExchangeRate(contract,proApps[0]));
                        }
                    } else {//项目为多，通过分摊中的预算项获取对应项目
                        // Here the header project is null, so getProIdSet yields the split budget
                        // items' projects (multi-settlement contracts) or the contract's project
                        // (single settlement).
                        Set<Object> proIdSet = getProIdSet(payBill, contractEntryRow);
                        //过滤出旧预算管控项目的项目id
                        Set<Object> oldProIdSet = proIdSet.stream().map(Object::toString).map(Long::valueOf).filter(proId -> !ProBudgetControlHelper.checkIsNewProBudgetCtrl(proId)).collect(Collectors.toSet());
                        buildBudgetAmountMap(budgetAmountMap,contractEntryRow,oldProIdSet);
                    }
                }
            }

            // Runs only after the map holds the whole bill's totals, so each row is checked
            // against amounts from every controlled row.
            for (DynamicObject contractEntryRow : contractEntrys) {
                boolean isNeedControlBudget = isProjectCostControl(payBill, contractEntryRow);
                if (isNeedControlBudget) {//需要进行预算控制的合同付款行才执行校验
                    DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
                    //项目成本控制校验
                    BudgetValidateInfo validateInfo = null;
                    // Submit, audit and unaudit use different helper calls; audit and unaudit also
                    // pass the bill id and entity name, and unaudit differs only by the trailing
                    // true.
                    if(StringUtils.equals("submit",operationKey)) {
                        validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(
                                budgetAmountMap, contract.getPkValue().toString(), PerformAmountTypeEnum.PAY);
                    } else if(StringUtils.equals("audit",operationKey)) {
                        validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(
                                budgetAmountMap, contract.getPkValue().toString(), payBill.getLong("id"),
                                "pmct_paymentapply", PerformAmountTypeEnum.PAY, false);
                    } else if(StringUtils.equals("unaudit", operationKey)) {
                        validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(
                                budgetAmountMap, contract.getPkValue().toString(), payBill.getLong("id"),
                                "pmct_paymentapply", PerformAmountTypeEnum.PAY, true);
                    }
                    // Currency is passed as null, so messages always show two decimal places.
                    analysisValidateInfo(dataEntity, validateInfo, null);
                }
            }
        }
    }

    /**
     * Returns false when the row has no split entries. A multi-settlement contract asks the header
     * project's first approval, or else any approval of the split budget items' projects. A
     * single-settlement contract asks the first approval of the contract's project.
     */
    private boolean isProjectCostControl(DynamicObject bill,DynamicObject contractEntry) {

        DynamicObjectCollection entryEntity = contractEntry.getDynamicObjectCollection("payapplysplitentry");
        // No split entries means nothing to charge to a budget item.
        if(entryEntity.isEmpty()) {//不需要预算管控
            return false;
        } else {
            DynamicObject contract = contractEntry.getDynamicObject("entrycontract");
            // Reloads the contract with only the two fields that the branches below read.
            contract = BusinessDataServiceHelper.loadSingle("pmct_outcontract", "multipartsettlement,project", new QFilter[]{new QFilter("id", "=", contract.getPkValue())});
            boolean multipartSettlement = contract.getBoolean("multipartsettlement");
            if (multipartSettlement) {//多结算对象时：
                DynamicObject project = bill.getDynamicObject("project");
                if (project != null) {//需要根据项目成本控制是否为true才执行预算控制校验
                    DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol",
                            new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                    // Only the first approval found for the header project decides.
                    if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                        return true;
                    }
                    //不执行预算控制
                } else {//分摊项目根据分摊预算项目判定是否执行预算控制
                    //项目为多，通过分摊中的预算项获取对应项目
                    Set<Object> proIdSet = new HashSet<>(entryEntity.size());
                    // Split entries without a budget item add no project.
                    for (DynamicObject entry : entryEntity) {
                        DynamicObject budgetItem = entry.getDynamicObject("bugdetitem");
                        if (budgetItem != null) {
                            DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                            proIdSet.add(budgetProject.getPkValue());
                        }
                    }
                    //查询关联的项目是否打开了项目成本管控
                    //需要根据项目成本控制是否为true才执行预算控制校验
                    DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol",
                            new QFilter[]{new QFilter("pro", "in", proIdSet)});
                    // One approval with cost control on is enough to control the whole row.
                    for (DynamicObject proApp : proApps) {
                        boolean projectCostControl = proApp.getBoolean("projectcostcontrol");
                        if (projectCostControl) {
                            return true;
                        }
                    }
                }
                //不执行预算控制
            } else {//单结算对象时：从合同获取项目
                //直接根据合同对应的项目，查找项目成本管控是否为true，执行预算控制校验
                DynamicObject contPro = contract.getDynamicObject("project");
                // A contract with no project is never controlled.
                if (contPro != null) {
                    DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol",
                            new QFilter[]{new QFilter("pro", "=", contPro.getPkValue())});
                    if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                        return true;
                    }
                }
                //不执行预算控制
            }
        }

        return false;
    }

    /**
     * @Description 根据合同项目不同，获取本行明细需要控制校验预算的项目的项目id集合
     * @Param [payBill, contractEntryRow]
     * @return java.util.Set<java.lang.Object>
     **/
    private Set<Object> getProIdSet(DynamicObject payBill,DynamicObject contractEntryRow) {

        // Returns an empty set whenever the bill has a header project, in both branches;
        // vaildBudget only calls this when the header project is null.
        Set<Object> proIdSet = new HashSet<>(1);

        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        DynamicObject project = payBill.getDynamicObject("project");

        // Loads the full contract, since the multi-settlement flag and project are both read
        // below.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),"pmct_outcontract");

        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        if(multipartSettlement) {//多结算对象时：
            // Multi-settlement with no header project: one id per distinct budget-item project in
            // the splits, e.g. three splits on two projects give two ids.
            if(project == null) {//分摊项目根据分摊预算项目判定是否执行预算控制
                //项目为多，通过分摊中的预算项获取对应项目
                DynamicObjectCollection entryEntity = contractEntryRow.getDynamicObjectCollection("payapplysplitentry");
                proIdSet = new HashSet<>(entryEntity.size());
                for (DynamicObject entry : entryEntity) {
                    DynamicObject budgetItem = entry.getDynamicObject("bugdetitem");
                    if (budgetItem != null) {
                        DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                        proIdSet.add(budgetProject.getPkValue());
                    }
                }
            }
        } else {//单结算对象时：
            // Single settlement with no header project: the contract's own project is used, but
            // only when the row has split entries.
            if(project == null) { //本行无项目则从合同获取项目
                DynamicObjectCollection entryEntity = contractEntryRow.getDynamicObjectCollection("payapplysplitentry");
                //有分摊才需要取项目
                if(!entryEntity.isEmpty()) {
                    //本行明细只取一个项目
                    project = contract.getDynamicObject("project");
                    proIdSet.add(project.getPkValue());
                }
            }
        }

        return proIdSet;
    }

    /**
     * @Description 按预算项汇总本行分摊金额，只统计受控项目下的预算项
     * @Param [budgetAmountMap, contractEntryRow, controlProIdSet]
     * @return void
     **/
    protected void buildBudgetAmountMap(Map<String, BigDecimal> budgetAmountMap,
                                        DynamicObject contractEntryRow,Set<Object> controlProIdSet) {

        //查询受控项目对应的立项，用于获取汇率
        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval","pro,org,currencyfield",
                new QFilter[]{new QFilter("pro","in",controlProIdSet)});

        // The contract is reloaded in full because getExchangeRate reads it together with each
        // approval.
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),"pmct_outcontract");

        // Keyed by project pk so that each split below can look up the rate of its own budget
        // item's project.
        Map<Object,BigDecimal> exchangeRateMap = new HashMap<>(16);
        // If several approvals share a project, the last one put wins.
        if(proApps != null && proApps.length > 0) {
            for (DynamicObject proApp : proApps) {
                BigDecimal exchangeRate = BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApp);
                DynamicObject pro = proApp.getDynamicObject("pro");
                exchangeRateMap.put(pro.getPkValue(), exchangeRate);
            }
        } else {//查不到立项时，默认汇率为1
            // With no approvals found, every controlled project converts at rate 1.
            for (Object proId : controlProIdSet) {
                exchangeRateMap.put(proId, BigDecimal.ONE);
            }
        }

        DynamicObjectCollection entryentity = contractEntryRow.getDynamicObjectCollection("payapplysplitentry");

        for (DynamicObject entry : entryentity) {

            //是否预付款分摊预算项
            if (entry.getBoolean("prepaysplit")) {
                continue;
            }

            BigDecimal amount = entry.getBigDecimal("cursplitamt");
            DynamicObject budget = entry.getDynamicObject("bugdetitem");
            // Splits lacking a budget item or an amount, or with zero amount, add nothing.
            if (budget == null || amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            //判定预算项项目是否为对应的控制预算项目
            DynamicObject project = budget.getDynamicObject("project");
            // Budget items of projects outside the controlled set (for example new-control
            // projects filtered out by the caller) are left out of the total.
            if(project == null ||!controlProIdSet.contains(project.getPkValue())) {
                continue;
            }
            // Existing totals for the item, possibly from earlier rows of the same bill, are added
            // to; e.g. 50 already there, split 200 at rate 0.5 gives 150.
            BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
            if (budgetAmount == null) {
                budgetAmount = BigDecimal.ZERO;
            }

            //金额按对应项目的汇率折算后累加
            budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRateMap.getOrDefault(project.getPkValue(), BigDecimal.ONE))));
        }
    }

    /**
     * @Description 单一项目时，按已获取的项目汇率汇总本行各预算项的分摊金额
     * @Param [budgetAmountMap, contractEntryRow, exchangeRate]
     * @return void
     **/
    protected void buildBudgetAmountMap(Map<String, BigDecimal> budgetAmountMap,
                                        DynamicObject contractEntryRow,BigDecimal exchangeRate) {

        // Same accumulation as the set-based overload, but every budget item is counted at the
        // single given rate, with no project filter.
        DynamicObjectCollection entryentity = contractEntryRow.getDynamicObjectCollection("payapplysplitentry");
        for (DynamicObject entry : entryentity) {
            //是否预付款分摊预算项
            if (entry.getBoolean("prepaysplit")) {
                continue;
            }
            BigDecimal amount = entry.getBigDecimal("cursplitamt");
            DynamicObject budget = entry.getDynamicObject("bugdetitem");
            // Null, missing or zero amounts and splits without a budget item are skipped.
            if (budget == null || amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
            if (budgetAmount == null) {
                budgetAmount = BigDecimal.ZERO;
            }
            // E.g. existing total 50, split 100, rate 2 gives 250.
            budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
        }
    }

    /**
     * Turns the helper's result into messages; a null info or an empty result map adds nothing.
     */
    protected void analysisValidateInfo(ExtendedDataEntity dataEntity, BudgetValidateInfo validateInfo, DynamicObject currency) {
        if(validateInfo != null) {
            boolean outOfControl = validateInfo.isOutOfControl();
            boolean outOfRemind = validateInfo.isOutOfRemind();
            Map<DynamicObject, DynamicObject> resultMap = validateInfo.getResultMap();
            if(resultMap == null || resultMap.isEmpty()) {
                return;
            }

            //默认保留2位精度
            int amtPrecision = 2;
            // Without a currency, amounts are cut to two decimals; otherwise the currency's amount
            // precision applies.
            if (currency != null) {
                amtPrecision = currency.getInt("amtprecision");
            }

            // Each key is a budget item that was charged; its value is that same item or the
            // superior item whose limit was checked.
            for (Map.Entry<DynamicObject, DynamicObject> resultEntry : resultMap.entrySet()) {
                DynamicObject originalBudget = resultEntry.getKey();
                DynamicObject validateBudget = resultEntry.getValue();

                originalBudget.getDynamicObject("project").getString("number");
                // The budget item must have a project, as the name is read through it.
                String projectName = originalBudget.getDynamicObject("project").getString("name");
                //预算项校验
                if(originalBudget.getPkValue().equals(validateBudget.getPkValue())) {
                    // The control flag outranks the remind flag, and both flags belong to the
                    // whole info, so every entry gets the same kind of message.
                    if (outOfControl) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("项目：%1$s的预算项“%2$s”的累计金额已经超出控制限额。", "PayApplyBudgetValidator_18", "pmgt-pmct-opplugin", new Object[]{}),
                                projectName, originalBudget.getString("name")));
                    } else if (outOfRemind) {
                        // Amounts are truncated, not rounded: occupation 123.456 at precision 2
                        // shows as 123.45.
                        addWarningMessage(dataEntity, String.format(ResManager.loadKDString("项目：%1$s的预算项“%2$s”的累计金额已经达到%3$s，预算金额是%4$s。", "PayApplyBudgetValidator_22", "pmgt-pmct-opplugin", new Object[]{}),
                                projectName, originalBudget.getString("name"),
                                originalBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(),
                                originalBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                    }

                } else {//上级预算项校验
                    // Messages for superior items name both the charged item and the superior
                    // item, with amounts read from the superior one.
                    if (outOfControl) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("项目：%1$s的预算项“%2$s”的上级预算项“%3$s”的累计金额已经超出控制限额。", "PayApplyBudgetValidator_20", "pmgt-pmct-opplugin", new Object[]{}),
                                projectName, originalBudget.getString("name"), validateBudget.getString("name")));
                    } else if (outOfRemind) {
                        addWarningMessage(dataEntity, String.format(ResManager.loadKDString("项目：%1$s的预算项“%2$s”的上级预算项“%3$s”的累计金额已经达到%4$s，预算金额是%5$s。", "PayApplyBudgetValidator_21", "pmgt-pmct-opplugin", new Object[]{}),
                                projectName, originalBudget.getString("name"), validateBudget.getString("name"),
                                validateBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(),
                                validateBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                    }
                }
            }
        }
    }

}
