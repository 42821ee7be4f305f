/*
 * Runs budget control checks on payment register bills for the submit, unsubmit, audit and unaudit
 * operations. On submit, each bill first has its split amounts checked against its paid amounts,
 * and a mismatch stops that bill there. Otherwise validBudget makes two passes over the contract
 * rows. The first pass adds up the converted split amounts per budget item across all
 * cost-controlled rows, and the second asks BudgetValidateAndUpdateHelper to check that total for
 * each row's contract. analysisValidateInfo then turns each result into an error or a warning.
 * isProjectCostControl decides which rows take part, and it does so from the contract and the
 * project approval records.
 */
package kd.pmgt.pmct.opplugin.register;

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
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;

/**
 * 付款登记单预算管控校验
 */
public class PayRegisterBudgetValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Only these four operation keys do any work; any other key leaves every bill without a
        // message.
        String key = this.getOperateKey();
        if (StringUtils.equals(key, "submit") || StringUtils.equals(key, "unsubmit") || StringUtils.equals(key, "audit")
                || StringUtils.equals(key, "unaudit")) {
            ExtendedDataEntity[] entities = this.getDataEntities();
            // Bills are checked one by one, so a failure on one bill never stops the others.
            for (ExtendedDataEntity dataEntity : entities) {
                // 校验实际付款金额
                if (StringUtils.equals(key, "submit") && payRegistAmountValidate(dataEntity)) {
                    // 当前的提交单据不满足校验条件 跳过该单据
                    continue;
                }
                // On submit this is reached only when the amount check found no mismatch; on the
                // other three operations it always runs.
                validBudget(dataEntity, key);
            }
        }
    }

    /**
     * 校验实际的付款登记金额
     * "付款拆分-实付分摊金额总金额” = “实付含税金额”
     *
     * @param dataEntity
     */
    private boolean payRegistAmountValidate(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObjectCollection contractEntrys = bill.getDynamicObjectCollection("entryentity");
        // Returning false here lets the budget check run, and with no contract rows it adds
        // nothing.
        if (contractEntrys == null || contractEntrys.isEmpty()) {
            return false;
        }
        for (DynamicObject contractEntryRow : contractEntrys) {
            // Rows without project cost control are exempt from the amount rule.
            boolean projectCostControl = isProjectCostControl(bill, contractEntryRow);
            if (projectCostControl) {
                DynamicObjectCollection payRegistSplitEntry = contractEntryRow.getDynamicObjectCollection("subentryentity");
                BigDecimal curSplitTotalAmount = BigDecimal.ZERO;
                for (DynamicObject entry : payRegistSplitEntry) {
                    BigDecimal curSplitAmount = entry.getBigDecimal("curactualpaysplitamt");
                    // Zero split amounts add nothing to the total, so skipping them leaves the sum
                    // unchanged.
                    if (curSplitAmount.compareTo(BigDecimal.ZERO) != 0) {
                        curSplitTotalAmount = curSplitTotalAmount.add(curSplitAmount);
                    }
                }
                BigDecimal curPayRegistTotal = contractEntryRow.getBigDecimal("thispaymentoftaxamount");
                // compareTo ignores scale, so 100.00 and 100 count as equal. For example, splits
                // of 60 and 40 against a paid amount of 100 pass, while 60 and 30 fail.
                if (curPayRegistTotal.compareTo(curSplitTotalAmount) != 0) {
                    addMessage(dataEntity, ResManager.loadKDString("提交失败，“付款分摊”的“本次实付分摊金额”总计应等于“付款信息”的“本次实付含税总金额”。",
                            "PayRegisterBudgetValidator_10", "pmgt-pmct-opplugin", new Object[0]));
                    // Stops at the first mismatching row, so a bill gets at most one such message,
                    // and true tells validate to skip the budget check for it.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验
     *
     * @param dataEntity
     */
    private void validBudget(ExtendedDataEntity dataEntity, String operationKey) {
        DynamicObject payRegistBill = dataEntity.getDataEntity();
        DynamicObjectCollection contractEntrys = payRegistBill.getDynamicObjectCollection("entryentity");
        // Keyed by the budget item primary key as a string and shared by every contract row of the
        // bill. Amounts for the same item in different rows are summed before any row is checked.
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>(16);
        // This first pass only fills the map; validation waits for the second pass so each check
        // sees the whole bill's totals.
        for (DynamicObject contractEntryRow : contractEntrys) {
            boolean projectCostControl = isProjectCostControl(payRegistBill, contractEntryRow);
            if (projectCostControl) {
                // When the bill carries a project, every split amount in the row is converted with
                // one rate taken from that project's approval.
                DynamicObject project = payRegistBill.getDynamicObject("project");
                DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
                if (project != null) {
                    // Projects under the new budget control contribute nothing to the map here.
                    boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(((Long) project.getPkValue()));
                    if (isNew) {
                        // 新预算控制跳过
                        continue;
                    }
                    // 获取项目立项上付款币别的汇率
                    DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol,org,currencyfield",
                            new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                    // Only the first approval found is used; if there is none, this row adds no
                    // amounts at all, unlike the project-set overload, which falls back to a rate
                    // of 1.
                    if (proApps != null && proApps.length > 0) {
                        buildBudgetAmountMap(budgetAmountMap, contractEntryRow, BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApps[0]));
                    }
                } else {
                    // With no bill project, the project ids come from the split rows or the
                    // contract. They are turned into Long values so that projects under the new
                    // budget control can be filtered out.
                    Set<Object> controlProIdSet = getProIdSet(payRegistBill, contractEntryRow);
                    Set<Object> oldProIdSet = controlProIdSet.stream().map(Object::toString).map(Long::valueOf).filter(proId -> {
                        return !ProBudgetControlHelper.checkIsNewProBudgetCtrl(proId);
                    }).collect(Collectors.toSet());
                    buildBudgetAmountMap(budgetAmountMap, contractEntryRow, oldProIdSet);
                }
            }
        }
        // The cost-control test is repeated here, which reloads the contract and approvals a
        // second time for each row.
        for (DynamicObject contractEntryRow : contractEntrys) {
            boolean projectCostControl = isProjectCostControl(payRegistBill, contractEntryRow);
            if (projectCostControl) {
                DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
                BudgetValidateInfo validateInfo = null;
                // The unaudit call differs from the audit call only by its last argument being
                // true. For unsubmit no branch matches, so validateInfo stays null and no message
                // is added.
                if (StringUtils.equals("submit", operationKey)) {
                    validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(budgetAmountMap, contract.getPkValue().toString(), PerformAmountTypeEnum.ACTUAL_PAY);
                } else if (StringUtils.equals("audit", operationKey)) {
                    validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap, contract.getPkValue().toString(), payRegistBill.getLong("id"), "pmct_paymentregister", PerformAmountTypeEnum.ACTUAL_PAY, false);
                } else if (StringUtils.equals("unaudit", operationKey)) {
                    validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap, contract.getPkValue().toString(), payRegistBill.getLong("id"), "pmct_paymentregister", PerformAmountTypeEnum.ACTUAL_PAY, true);
                }

                // A null currency makes the amounts in the messages use two decimal places.
                analysisValidateInfo(dataEntity, validateInfo, null);
            }
        }

    }

    /**
     * 项目成本是否控制 >>>
     * 1、勾选【合同分段结算】时：根据选中的项目获取是否项目成本管控，或根据项目预算项所在项目获取项目成本管控
     * 2、未勾选【合同分段结算】时，根据合同的项目判断是否项目成本管控
     *
     * @param bill
     * @param contractEntry
     * @return
     */
    private boolean isProjectCostControl(DynamicObject bill, DynamicObject contractEntry) {
        DynamicObject contract = contractEntry.getDynamicObject("entrycontract");
        // Reloads the contract with the multipartsettlement and project fields so the checks below
        // read stored values.
        contract = BusinessDataServiceHelper.loadSingle("pmct_outcontract", "multipartsettlement,project",
                new QFilter[]{new QFilter("id", "=", contract.getPkValue())});
        DynamicObjectCollection entryEntity = contractEntry.getDynamicObjectCollection("subentryentity");
        // A contract row with no split rows is never cost-controlled, whatever its project.
        if (entryEntity.isEmpty()) {
            return false;
        }
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        if (multipartSettlement) {
            DynamicObject project = bill.getDynamicObject("project");
            if (project != null) {
                // 获取项目立项显示项目成本控制
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol",
                        new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                // Only the first approval record returned for the project is consulted.
                if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                    return true;
                }
            } else {
                // 获取预算项所在的项目
                Set<Object> proIdSet = new HashSet<>(entryEntity.size());
                // Split rows without a budget item are ignored when collecting projects.
                for (DynamicObject entry : entryEntity) {
                    DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
                    if (budgetItem != null) {
                        DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                        proIdSet.add(budgetProject.getPkValue());
                    }
                }
                // 任一项目开启项目成本控制即视为管控
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol",
                        new QFilter[]{new QFilter("pro", "in", proIdSet)});
                // The row counts as controlled as soon as any one project's approval has cost
                // control switched on.
                for (DynamicObject proApp : proApps) {
                    boolean projectCostControl = proApp.getBoolean("projectcostcontrol");
                    if (projectCostControl) {
                        return true;
                    }
                }
            }
        } else {
            // 常规合同 项目取到合同的项目
            DynamicObject contPro = contract.getDynamicObject("project");
            if (contPro != null) {
                // 获取项目立项显示项目成本控制
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol",
                        new QFilter[]{new QFilter("pro", "=", contPro.getPkValue())});
                if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取需要管控的项目Id
     *
     * @param bill
     * @param contractEntryRow
     * @return
     */
    private Set<Object> getProIdSet(DynamicObject bill, DynamicObject contractEntryRow) {
        // The set stays empty whenever the bill has a project; validBudget calls this only when
        // the bill project is null.
        Set<Object> proIdSet = new HashSet<>(1);
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        DynamicObject project = bill.getDynamicObject("project");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        // With multipart settlement, the projects are those of the split rows' budget items, one
        // entry per distinct project.
        if (multipartSettlement) {
            if (project == null) {
                DynamicObjectCollection entryEntity = contractEntryRow.getDynamicObjectCollection("subentryentity");
                proIdSet = new HashSet<>(entryEntity.size());
                for (DynamicObject entry : entryEntity) {
                    DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
                    if (budgetItem != null) {
                        DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                        proIdSet.add(budgetProject.getPkValue());
                    }
                }
            }
        } else if (project == null) {
            DynamicObjectCollection entryEntity = contractEntryRow.getDynamicObjectCollection("subentryentity");
            if (!entryEntity.isEmpty()) {
                project = contract.getDynamicObject("project");
                proIdSet.add(project.getPkValue());
            }
        }
        return proIdSet;
    }

    /**
     * 根据付款拆分确定需要预算管控的预算项及付款分摊金额 >>>
     * 每个预算项的金额乘以将其按项目分组获取的汇率
     *
     * @param budgetAmountMap
     * @param contractEntryRow
     * @param controlProIdSet
     */
    protected void buildBudgetAmountMap(Map<String, BigDecimal> budgetAmountMap, DynamicObject contractEntryRow, Set<Object> controlProIdSet) {
        // 付款币别对应项目立项的汇率
        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "pro,org,currencyfield",
                new QFilter[]{new QFilter("pro", "in", controlProIdSet)});
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(16);
        // When no approval exists for any of the projects, every project gets a rate of 1.
        if (proApps == null || proApps.length <= 0) {
            // 未找到项目立项时汇率取1
            for (Object proId : controlProIdSet) {
                exchangeRateMap.put(proId, BigDecimal.ONE);
            }
        } else {
            // Each approval gives the rate for its own project, computed against the contract.
            for (DynamicObject proApp : proApps) {
                BigDecimal exchangeRate = BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApp);
                DynamicObject pro = proApp.getDynamicObject("pro");
                exchangeRateMap.put(pro.getPkValue(), exchangeRate);
            }
        }
        DynamicObjectCollection entryentity = contractEntryRow.getDynamicObjectCollection("subentryentity");
        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("curactualpaysplitamt");
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            if (budget == null) {
                continue;
            }
            DynamicObject project = budget.getDynamicObject("project");
            // Split amounts for budget items of projects outside the set, such as new-control
            // projects, are left out.
            if (!controlProIdSet.contains(project.getPkValue())) {
                // 不需要管控的项目跳过
                continue;
            }
            // Null and zero amounts are skipped, so items with nothing paid never appear in the
            // map.
            if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                // Projects missing from the rate map default to a rate of 1. For example, an item
                // already at 50 with an amount of 100 at a rate of 0.9 becomes 50 + 90 = 140.
                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRateMap.getOrDefault(project.getPkValue(), BigDecimal.ONE))));
            }
        }
    }

    /**
     * Applies one rate to every split row that has a budget item and a nonzero amount, with no
     * project filter.
     */
    protected void buildBudgetAmountMap(Map<String, BigDecimal> budgetAmountMap, DynamicObject contractEntryRow, BigDecimal exchangeRate) {
        DynamicObjectCollection entryentity = contractEntryRow.getDynamicObjectCollection("subentryentity");
        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("curactualpaysplitamt");
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                // Adds to any amount the same budget item already holds from earlier contract rows
                // of the bill.
                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
            }
        }
    }

    /**
     * 根据校验结果弹出相应消息
     *
     * @param dataEntity
     * @param validateInfo
     * @param currency
     */
    protected void analysisValidateInfo(ExtendedDataEntity dataEntity, BudgetValidateInfo validateInfo, DynamicObject currency) {
        boolean outOfControl;
        boolean outOfRemind;
        Map<DynamicObject, DynamicObject> resultMap;
        // A null result, as for unsubmit, adds no message.
        if (validateInfo != null) {
            outOfControl = validateInfo.isOutOfControl();
            outOfRemind = validateInfo.isOutOfRemind();
            resultMap = validateInfo.getResultMap();
            if (resultMap != null && !resultMap.isEmpty()) {
                // Amounts in messages have two decimals unless a currency supplies its own amount
                // precision.
                int amtPrecision = 2;
                if (currency != null) {
                    amtPrecision = currency.getInt("amtprecision");
                }
                // Each entry pairs the budget item that was charged with the item whose limit was
                // checked.
                for (Map.Entry<DynamicObject, DynamicObject> resultEntry : resultMap.entrySet()) {
                    DynamicObject originalBudget = resultEntry.getKey();
                    DynamicObject validateBudget = resultEntry.getValue();
                    originalBudget.getDynamicObject("project").getString("number");
                    String projectName = originalBudget.getDynamicObject("project").getString("name");
                    // Equal keys mean the charged item itself was checked; otherwise the checked
                    // item is described as its superior item.
                    if (originalBudget.getPkValue().equals(validateBudget.getPkValue())) {
                        // Exceeding the control limit is an error, while reaching the reminder
                        // level is only a warning; control takes precedence when both are set.
                        if (outOfControl) {
                            addMessage(dataEntity, String.format(ResManager.loadKDString("项目：%1$s的预算项“%2$s”的累计金额已经超出控制限额。",
                                    "PayRegisterBudgetValidator_11", "pmgt-pmct-opplugin", new Object[0]), new Object[]{projectName, originalBudget.getString("name")}));
                        } else if (outOfRemind) {
                            // Occupied and budget amounts are cut, not rounded, to the precision;
                            // for example, 1234.567 at two decimals shows as 1234.56.
                            addWarningMessage(dataEntity, String.format(ResManager.loadKDString("项目：%1$s的预算项“%2$s”的累计金额已经达到%3$s，预算金额是%4$s。",
                                    "PayRegisterBudgetValidator_12", "pmgt-pmct-opplugin", new Object[0]), new Object[]{projectName, originalBudget.getString("name"), originalBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(), originalBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()}));
                        }
                    } else if (outOfControl) {
                        // The message names both the charged item and its superior item whose
                        // limit was exceeded.
                        addMessage(dataEntity, String.format(ResManager.loadKDString("项目：%1$s的预算项“%2$s”的上级预算项“%3$s”的累计金额已经超出控制限额。",
                                "PayRegisterBudgetValidator_13", "pmgt-pmct-opplugin", new Object[0]), new Object[]{projectName, originalBudget.getString("name"), validateBudget.getString("name")}));
                    } else if (outOfRemind) {
                        // In the superior case, the amounts shown are those of the superior item,
                        // not the charged one.
                        addWarningMessage(dataEntity, String.format(ResManager.loadKDString("项目：%1$s的预算项“%2$s”的上级预算项“%3$s”的累计金额已经达到%4$s，预算金额是%5$s。",
                                "PayRegisterBudgetValidator_14", "pmgt-pmct-opplugin", new Object[0]), new Object[]{projectName, originalBudget.getString("name"), validateBudget.getString("name"), validateBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(), validateBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()}));
                    }
                }
            }

        }
    }
}
