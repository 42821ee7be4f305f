/*
 * Checks a payment application bill against project budget limits when it is submitted, audited or
 * unaudited. For each bill, isProjectCostControl first decides whether any linked project approval
 * has projectcostcontrol set. If so, the bill's split-entry amounts are summed per budget item
 * into a map keyed by the item id string, after conversion by an exchange rate. That map goes to
 * the BudgetValidateAndUpdateHelper method for the current operation. analysisValidateInfo then
 * turns the returned BudgetValidateInfo into blocking errors or warnings on the bill. The
 * deprecated controlAmount path instead compares accumulated payment amounts with contract budget
 * records, as the contract type's settings direct.
 */
package kd.pmgt.pmct.opplugin.apply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;

/**
 * Runs as a platform validator, so getOperateKey and getDataEntities describe the operation and
 * bills in progress, and addMessage or addWarningMessage report results against each bill.
 */
public class ApplyPaymentBudgetValidator extends AbstractValidator {
    private final List<AbstractValidator> validators;

    public ApplyPaymentBudgetValidator(List<AbstractValidator> validators) {
        this.validators = validators;
    }

    @Override
    public void validate() {
        // Only the submit, audit and unaudit keys trigger the budget check; any other operation
        // passes this validator without messages. The key is passed on because vaildBudget picks
        // the helper call by it.
        String key = getOperateKey();
        if (StringUtils.equals(key, "submit")) {
            vaildBudget(key);
        } else if (StringUtils.equals(key, "audit") || StringUtils.equals(key, "unaudit")) {//审核/反审核
            vaildBudget(key);
        }

    }

    /**
     * Processes each bill on its own, so one bill's messages never affect another's. A bill is
     * skipped silently when cost control is off or its header project passes
     * checkIsNewProBudgetCtrl. Otherwise it always gets one helper call, even with an empty amount
     * map.
     */
    private void vaildBudget(String key) {
        ExtendedDataEntity[] entities = getDataEntities();
        for (ExtendedDataEntity dataEntity : entities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            DynamicObject contract = payBill.getDynamicObject("contract");
            DynamicObject project = payBill.getDynamicObject("project");
            // Reloads the full pmct_outcontract record by primary key, since getExchangeRate and
            // the helper calls use the contract. The bill's contract reference must be set, or
            // getPkValue throws.
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                    "pmct_outcontract");
            // When no linked project approval has cost control enabled, the bill gets no budget
            // message of any kind from this validator.
            boolean projectCostControl = isProjectCostControl(payBill);
            if (projectCostControl) {
                // Starts empty. If the header project has no approval record, this empty map is
                // still handed to the helper.
                Map<String, BigDecimal> budgetAmountMap = new HashMap<>(16);
                if (project != null) {
                    // A header project for which checkIsNewProBudgetCtrl returns true ends all
                    // checking for this bill through continue.
                    boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(
                            (Long) project.getPkValue());
                    if (isNew) {
                        continue;
                    }
                    // Only the first approval record found is used. Its org and currency fields
                    // feed the one exchange rate applied to every split line of the bill.
                    DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                            "pro,org,currencyfield",
                            new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                    if (proApps != null && proApps.length > 0) {
                        budgetAmountMap = buildBudgetAmountMap(payBill,
                                BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApps[0]));
                    }
                } else {
                    // Without a header project, the project ids come from the split lines or from
                    // the contract. Each id is converted to Long through its string form, and ids
                    // for which checkIsNewProBudgetCtrl returns true are dropped. An empty result
                    // yields an empty amount map.
                    Set<Object> controlProIdSet = getProIdSet(payBill);
                    Set<Object> oldProIdSet = controlProIdSet.stream().map(Object::toString).map(
                                    Long::valueOf)
                            .filter(proId -> !ProBudgetControlHelper.checkIsNewProBudgetCtrl(
                                    proId))
                            .collect(Collectors.toSet());

                    budgetAmountMap = buildBudgetAmountMap(payBill, oldProIdSet);
                }
                // Stays null only for a key outside the three handled ones, which validate never
                // passes. analysisValidateInfo ignores a null value.
                BudgetValidateInfo validateInfo = null;
                if (StringUtils.equals("submit", key)) {
                    validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(
                            budgetAmountMap, contract.getPkValue().toString(),
                            PerformAmountTypeEnum.PAY);
                } else if (StringUtils.equals("audit", key)) {
                    // Audit and unaudit share one helper method and differ only in the final flag,
                    // false here and true for unaudit. The bill id and entity name identify the
                    // bill to the helper.
                    validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(
                            budgetAmountMap, contract.getPkValue().toString(), payBill.getLong("id"),
                            "pmct_applymentpay", PerformAmountTypeEnum.PAY, false);
                } else if (StringUtils.equals("unaudit", key)) {
                    validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(
                            budgetAmountMap, contract.getPkValue().toString(), payBill.getLong("id"),
                            "pmct_applymentpay", PerformAmountTypeEnum.PAY, true);
                }
                // Passing no currency makes amounts default to two decimals unless a budget item
                // carries its own currency.
                analysisValidateInfo(dataEntity, validateInfo, null);
            }

        }
    }

    /**
     * Builds the project id set used when the bill has no header project. For a
     * multipart-settlement contract it collects the project of each split line's budget item.
     * Lines without a budget item are ignored. For example, lines on items under projects A, A and
     * B give {A, B}. Otherwise it returns just the contract's project, and only when split lines
     * exist. A set header project yields an empty set in both branches.
     */
    private Set<Object> getProIdSet(DynamicObject payBill) {
        // The small set fits the single-project branch. The multipart branch replaces it with one
        // sized to the split entry count.
        Set<Object> proIdSet =new HashSet<>(1);
        DynamicObject contract = payBill.getDynamicObject("contract");
        DynamicObject project = payBill.getDynamicObject("project");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                "pmct_outcontract");
        // Needs the full contract loaded just above, because both this flag and the contract's
        // project field are read from it.
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        if (multipartSettlement) {
            if (project == null) {
                DynamicObjectCollection entryEntity = payBill.getDynamicObjectCollection(
                        "splitentry");
                proIdSet = new HashSet<>(entryEntity.size());
                for (DynamicObject entry : entryEntity) {
                    DynamicObject budgetItem = entry.getDynamicObject("bugdetitem");
                    if (budgetItem != null) {
                        DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                        // A budget item must reference a project, or getPkValue throws here.
                        proIdSet.add(budgetProject.getPkValue());
                    }
                }
            }
        } else {
            if (project == null) {
                DynamicObjectCollection entryEntity = payBill.getDynamicObjectCollection(
                        "splitentry");
                if (!entryEntity.isEmpty()) {
                    // In the single-project case, the contract's own project stands for every
                    // split line, whatever budget items they carry.
                    project = contract.getDynamicObject("project");
                    proIdSet.add(project.getPkValue());
                }
            }
        }
        return proIdSet;
    }

    /**
     * Returns true when a linked project approval has projectcostcontrol set. With a header
     * project, only the first approval found for it decides. For a multipart contract without a
     * header project, any approval among the split lines' projects being true is enough. For a
     * non-multipart contract without a header project it always returns false.
     */
    private boolean isProjectCostControl(DynamicObject bill) {
        DynamicObject project = bill.getDynamicObject("project");
        DynamicObject contract = bill.getDynamicObject("contract");
        // Loads only the multipartsettlement field, since nothing else of the contract is read
        // here.
        contract = BusinessDataServiceHelper.loadSingle("pmct_outcontract",
                "multipartsettlement",
                new QFilter[]{new QFilter("id", "=", contract.getPkValue())});
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        if (multipartSettlement) {
            if (project != null) {
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                        "projectcostcontrol",
                        new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                if (proApps != null && proApps.length > 0) {
                    if (proApps[0].getBoolean("projectcostcontrol")) {
                        return true;
                    }
                }
            } else {
                DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection(
                        "splitentry");
                // Gathers the same projects as getProIdSet's multipart branch, but none are
                // excluded by checkIsNewProBudgetCtrl. A project under the newer control can
                // therefore still switch cost control on for the whole bill.
                Set<Object> proIdSet = new HashSet<>();
                for (DynamicObject entry : entryEntity) {
                    DynamicObject budgetItem = entry.getDynamicObject("bugdetitem");
                    if (budgetItem != null) {
                        DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                        proIdSet.add(budgetProject.getPkValue());
                    }
                }
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                        "projectcostcontrol",
                        new QFilter[]{new QFilter("pro", "in", proIdSet)});
                // Stops at the first approval with the flag set. Iteration order does not change
                // the result.
                for (DynamicObject proApp : proApps) {
                    boolean projectCostControl = proApp.getBoolean("projectcostcontrol");
                    if (projectCostControl) {
                        return true;
                    }
                }
            }
        } else {
            if (project != null) {
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                        "projectcostcontrol",
                        new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                if (proApps != null && proApps.length > 0) {
                    if (proApps[0].getBoolean("projectcostcontrol")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The result map pairs each original budget item with the item whose limit was reached: equal
     * primary keys mean the item itself, different ones mean a parent item. The out-of-control and
     * remind flags are read once for the whole result. Every entry therefore gets an error when
     * out of control, otherwise a warning when the remind level is reached, and nothing when
     * neither flag is set.
     */
    protected void analysisValidateInfo(ExtendedDataEntity dataEntity,
                                        BudgetValidateInfo validateInfo, DynamicObject currency) {
        if (validateInfo != null) {
            boolean outOfControl = validateInfo.isOutOfControl();
            boolean outOfRemind = validateInfo.isOutOfRemind();
            Map<DynamicObject, DynamicObject> resultMap = validateInfo.getResultMap();
            if (resultMap != null && !resultMap.isEmpty()) {
                // The default of two decimals applies until a currency overrides it. A currency
                // found on one entry stays in force for later entries in the loop.
                int amtPrecision = 2;
                if (currency != null) {
                    amtPrecision = currency.getInt("amtprecision");
                }
                for (Map.Entry<DynamicObject, DynamicObject> resultEntry : resultMap.entrySet()) {
                    DynamicObject originalBudget = resultEntry.getKey();
                    DynamicObject validateBudget = resultEntry.getValue();
                    // 预算项本身超限
                    if (originalBudget.getPkValue().equals(validateBudget.getPkValue())) {
                        // The control flag is checked before the remind flag, so an entry that
                        // hits both produces only the blocking error.
                        if (outOfControl) {

                            addMessage(dataEntity, String.format(
                                    ResManager.loadKDString("预算项“%s”的累计金额已经超出控制限额。",
                                            "ApplyPaymentBudgetValidator_10", "pmgt-pmct-opplugin"),
                                    originalBudget.getString("name")));

                        } else if (outOfRemind) {
                            DynamicObject proCurrency = originalBudget.getDynamicObject("currency");
                            if (proCurrency != null) {
                                amtPrecision = proCurrency.getInt("amtprecision");
                            }
                            // Figures are truncated, not rounded, to the precision. For example,
                            // an occupyamt of 1234.5678 at precision 2 prints as 1234.56.
                            addWarningMessage(dataEntity,
                                    String.format(
                                            ResManager.loadKDString(
                                                    "预算项“%1$s”的累计金额已经达到%2$s，预算金额是%3$s。",
                                                    "ApplyPaymentBudgetValidator_11",
                                                    "pmgt-pmct-opplugin"),
                                            originalBudget.getString("name"),
                                            originalBudget.getBigDecimal("occupyamt")
                                                    .setScale(amtPrecision, RoundingMode.DOWN)
                                                    .toString(), originalBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));

                        }
                    } else {
                        // 上级预算项超限
                        if (outOfControl) {
                            // The error names both items: first the original item, then the parent
                            // whose accumulated amount passed the control limit.
                            addMessage(dataEntity, String.format(
                                    ResManager.loadKDString(
                                            "预算项“%1$s”的上级预算项“%2$s”的累计金额已经超出控制限额。",
                                            "ApplyPaymentBudgetValidator_12",
                                            "pmgt-pmct-opplugin"), originalBudget.getString("name"),
                                    validateBudget.getString("name")));

                        } else if (outOfRemind) {
                            DynamicObject proCurrency = originalBudget.getDynamicObject("currency");
                            if (proCurrency != null) {
                                amtPrecision = proCurrency.getInt("amtprecision");
                            }
                            // Shows the parent item's occupied and budget amounts, formatted with
                            // the precision of the original item's currency.
                            addWarningMessage(dataEntity, String.format(ResManager.loadKDString(
                                            "预算项“%1$s”的上级预算项“%2$s”的累计金额已经达到%3$s，预算金额是%4$s。",
                                            "ApplyPaymentBudgetValidator_13", "pmgt-pmct-opplugin"),
                                    originalBudget.getString("name"),
                                    validateBudget.getString("name"),
                                    validateBudget.getBigDecimal("occupyamt")
                                            .setScale(amtPrecision, RoundingMode.DOWN).toString(),
                                    validateBudget.getBigDecimal("budgetamount")
                                            .setScale(amtPrecision, RoundingMode.DOWN).toString()));
                        }
                    }
                }
            }
        }
    }


    /**
     * Sums each split line's cursplitamt times one shared rate per budget item id string. Lines
     * without a budget item, or with a null or zero amount, are skipped. For example, two lines of
     * 50 and 30 on item 100 at rate 7 give "100" → 560.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill,
                                                             BigDecimal exchangeRate) {
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("splitentry");
        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("cursplitamt");
            DynamicObject budget = entry.getDynamicObject("bugdetitem");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());

                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                // Adding into the existing sum merges several lines on the same item into one
                // total.
                budgetAmountMap.put(budget.getPkValue().toString(),
                        budgetAmount.add(amount.multiply(exchangeRate)));
            }
        }
        return budgetAmountMap;
    }


    /**
     * Like the single-rate version, but each line's rate comes from its own project's approval
     * record. Lines whose budget item project is outside the given set are left out entirely.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill,
                                                             Set<Object> controlProIdSet) {
        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                "pro,org,currencyfield",
                new QFilter[]{new QFilter("pro", "in", controlProIdSet)});
        DynamicObject contract = bill.getDynamicObject("contract");
        // The reloaded contract supplies the contract side of each exchange rate.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                "pmct_outcontract");
        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(16);
        // When no approval exists for any project in the set, every project gets rate 1, so
        // amounts are summed unconverted.
        if(proApps!=null&&proApps.length>0) {
            for (DynamicObject proApp : proApps) {
                BigDecimal exchangeRate = BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApp);
                DynamicObject pro = proApp.getDynamicObject("pro");
                // Keyed by the project's primary key, as later looked up with each budget item's
                // project.
                exchangeRateMap.put(pro.getPkValue(), exchangeRate);
            }
        }else{
            for (Object proId : controlProIdSet) {
                exchangeRateMap.put(proId,BigDecimal.ONE);
            }
        }

        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("splitentry");
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>(entryentity.size());
        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("cursplitamt");
            DynamicObject budget = entry.getDynamicObject("bugdetitem");
            // Split lines without a budget item are dropped before the project lookup, which needs
            // one.
            if (budget == null) {
                continue;
            }
            DynamicObject project = budget.getDynamicObject("project");
            // A budget item must reference a project, or getPkValue throws. Its id must match the
            // set's element type for contains to succeed.
            if (controlProIdSet.contains(project.getPkValue())) {
                if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());

                    if (budgetAmount == null) {
                        budgetAmount = BigDecimal.ZERO;
                    }
                    budgetAmountMap.put(budget.getPkValue().toString(),
                            budgetAmount.add(amount.multiply(exchangeRateMap.getOrDefault(project.getPkValue(), BigDecimal.ONE))));
                }
            }
        }
        return budgetAmountMap;
    }

    /**
     * Same summing rule as the single-rate string-key version, but keys are Long item ids. This
     * fits the per-item lookups in the deprecated control methods, which pass rate 1.
     */
    protected Map<Long, BigDecimal> buildBudgetAmountMapWithLongKey(DynamicObject bill,
                                                                    BigDecimal exchangeRate) {
        Map<Long, BigDecimal> budgetAmountMap = new HashMap<>();
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("splitentry");
        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("cursplitamt");
            DynamicObject budget = entry.getDynamicObject("bugdetitem");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(
                        Long.valueOf(budget.getPkValue().toString()));
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                budgetAmountMap.put(Long.valueOf(budget.getPkValue().toString()),
                        budgetAmount.add(amount.multiply(exchangeRate)));
            }
        }
        return budgetAmountMap;
    }

    /**
     * 控制执行方式:预警/控制/都不
     */
    @Deprecated
    protected boolean controlAmount(ExtendedDataEntity dataEntity, DynamicObject payBill,
            DynamicObject contract) {
        // Reads the contract type's settlement and amount control settings. A strict settlement
        // setting is checked first; the strict amount check runs only when settlement is not
        // strict. Remind warnings run only when no strict check failed and either setting is the
        // remind value. For example, settlement strict but passing, with amount on remind, still
        // gives amount warnings. Returns whether an error was added.
        boolean outControl = false;
        DynamicObject contractType = contract.getDynamicObject("contracttype");
        // The contract's contract type reference must be set, because the full pmct_conttype
        // record is loaded from its key.
        contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(),
                "pmct_conttype");
        String settleControlApplyParam = contractType.getString("settlecontrolapply");
        String ammountControlApplyParam = contractType.getString("ammountcontrolapply");

        if (ContractControlEnum.STRICTCONTROL.getValue().equals(settleControlApplyParam)) {//控制
            outControl = settleControl(dataEntity, payBill, contract, outControl);
        } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(ammountControlApplyParam)) {
            outControl = contractControl(dataEntity, payBill, contract, outControl);
        }
        if (!outControl && ((ContractControlEnum.REMINDCONTROL.getValue().equals(settleControlApplyParam) || ContractControlEnum.REMINDCONTROL.getValue().equals(
                ammountControlApplyParam)))) {
            remindControl(dataEntity, payBill, contract, settleControlApplyParam,
                    ammountControlApplyParam);
        }
        return outControl;
    }

    /**
     * 预警控制
     */
    private void remindControl(ExtendedDataEntity dataEntity, DynamicObject payBill,
                               DynamicObject contract, String settleControlApplyParam,
                               String ammountControlApplyParam) {
        // For each budget item, payAmount is this bill's total plus payapplysubmitamtex from the
        // first contract budget record for this contract and item. Items without such a record are
        // skipped. For example, 200 on the bill plus 900 already submitted against 1000 audited
        // settlement gives 1100, which exceeds it and adds a warning.
        Map<Long, BigDecimal> budgetAmountMap = buildBudgetAmountMapWithLongKey(payBill,
                BigDecimal.ONE);//计算金额
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());
        for (Map.Entry<Long, BigDecimal> budgetAmountEntry : budgetAmountMap.entrySet()) {
            QFilter budgetItemFilter = new QFilter("budgetitem", "=", budgetAmountEntry.getKey());
            DynamicObject[] contractBudgets = BusinessDataServiceHelper.load("pmbs_contractbudget",
                    "contract, projectcurrency, contractcurrency, budgetitem, occupyamt, performamt, "
                            + "contractsubmitamt, contractauditamt, settlesubmitamt, settleauditamt, "
                            + "payapplysubmitamt, payapplyauditamt, actualsubmitamt, actualauditamt, "
                            + "occupyamtex, performamtex, contractsubmitamtex, contractauditamtex, "
                            + "settlesubmitamtex, settleauditamtex, payapplysubmitamtex, payapplyauditamtex, "
                            + "actualsubmitamtex, actualauditamtex", new QFilter[] {filter, budgetItemFilter});
            if (contractBudgets.length > 0) {
                BigDecimal payAmount = budgetAmountEntry.getValue()
                        .add(contractBudgets[0].getBigDecimal("payapplysubmitamtex"));
                DynamicObject contractstatus = contract.getDynamicObject("contractstatus");
                // Loaded only to take the budget item name for the message.
                DynamicObject budget = BusinessDataServiceHelper.loadSingle(budgetAmountEntry.getKey(),
                        "pmas_projectbudget");
                if (ContractControlEnum.REMINDCONTROL.getValue().equals(settleControlApplyParam)) {
                    // A contract whose status number equals the closed value is measured against
                    // contractauditamtex; any other status is measured against settleauditamtex.
                    if (contractstatus != null && ContractStatusEnum.CLOSED.getValue()
                            .equals(contractstatus.getString("number"))) {
                        if (payAmount.compareTo(contractBudgets[0].getBigDecimal("contractauditamtex"))
                                > 0) {
                            addWarningMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "预算项“%s”的累计付款申请金额已经超出决算金额，是否继续？",
                                    "ApplyPaymentBudgetValidator_14", "pmgt-pmct-opplugin"),
                                    budget.getString("name")));
                        }
                    } else {
                        if (payAmount.compareTo(contractBudgets[0].getBigDecimal("settleauditamtex"))
                                > 0) {
                            addWarningMessage(dataEntity, String.format(ResManager.loadKDString(
                                            "预算项“%s”的累计付款申请金额已经超出累计结算金是否继续？",
                                            "ApplyPaymentBudgetValidator_15", "pmgt-pmct-opplugin"),
                                    budget.getString("name")));
                        }
                    }
                }
                // Checked independently of the settlement branch, so one item can collect both a
                // settlement warning and a contract amount warning.
                if (ContractControlEnum.REMINDCONTROL.getValue().equals(ammountControlApplyParam)) {
                    if (payAmount.compareTo(contractBudgets[0].getBigDecimal("contractauditamtex")) > 0) {
                        addWarningMessage(dataEntity, String.format(ResManager.loadKDString(
                                        "预算项“%s”的累计付款申请金额已经超出合同金额，是否继续？",
                                        "ApplyPaymentBudgetValidator_16", "pmgt-pmct-opplugin"),
                                budget.getString("name")));
                    }
                }
            }
        }
    }

    /**
     * Adds an error for each budget item whose accumulated payment amount, this bill plus
     * payapplysubmitamtex, exceeds contractauditamtex. It returns true if any item exceeds;
     * otherwise it returns the incoming outControl unchanged. Items without a contract budget
     * record are not checked.
     */
    private boolean contractControl(ExtendedDataEntity dataEntity, DynamicObject payBill,
                                    DynamicObject contract, boolean outControl) {
        Map<Long, BigDecimal> budgetAmountMap = buildBudgetAmountMapWithLongKey(payBill,
                BigDecimal.ONE);//计算金额
        QFilter filter = new QFilter("contract", "=", contract.getPkValue());
        for (Map.Entry<Long, BigDecimal> budgetAmountEntry : budgetAmountMap.entrySet()) {
            QFilter budgetItemFilter = new QFilter("budgetitem", "=", budgetAmountEntry.getKey());
            DynamicObject[] contractBudgets = BusinessDataServiceHelper.load("pmbs_contractbudget",
                    "contract, projectcurrency, contractcurrency, budgetitem, occupyamt, performamt, "
                            + "contractsubmitamt, contractauditamt, settlesubmitamt, settleauditamt, "
                            + "payapplysubmitamt, payapplyauditamt, actualsubmitamt, actualauditamt, "
                            + "occupyamtex, performamtex, contractsubmitamtex, contractauditamtex, "
                            + "settlesubmitamtex, settleauditamtex, payapplysubmitamtex, payapplyauditamtex, "
                            + "actualsubmitamtex, actualauditamtex", new QFilter[] {filter, budgetItemFilter});
            if (contractBudgets.length > 0) {
                BigDecimal payAmount = budgetAmountEntry.getValue()
                        .add(contractBudgets[0].getBigDecimal("payapplysubmitamtex"));
                if (payAmount.compareTo(contractBudgets[0].getBigDecimal("contractauditamtex")) > 0) {
                    // The budget item is loaded only when a message needs its name.
                    DynamicObject budget = BusinessDataServiceHelper.loadSingle(budgetAmountEntry.getKey(),
                            "pmas_projectbudget");
                    addMessage(dataEntity, String.format(ResManager.loadKDString(
                            "提交失败，预算项“%s”的累计付款申请金额已经超出合同金额。",
                            "ApplyPaymentBudgetValidator_17", "pmgt-pmct-opplugin"),
                            budget.getString("name")));
                    // Every item is still checked after the first failure, so all exceeding items
                    // get their own message.
                    outControl = true;
                }
            }
        }
        return outControl;
    }

    /**
     * Adds an error for each budget item whose accumulated payment amount exceeds its limit. For a
     * closed contract the limit is contractauditamtex; for any other status it is
     * settleauditamtex. It returns true if any item fails, otherwise the incoming outControl.
     */
    private boolean settleControl(ExtendedDataEntity dataEntity, DynamicObject payBill,
                                  DynamicObject contract, boolean outControl) {
        Map<Long, BigDecimal> budgetAmountMap = buildBudgetAmountMapWithLongKey(payBill,
                BigDecimal.ONE);//计算金额
        QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
        for (Map.Entry<Long, BigDecimal> budgetAmountEntry : budgetAmountMap.entrySet()) {
            QFilter budgetItemFilter = new QFilter("budgetitem", "=", budgetAmountEntry.getKey());
            DynamicObject[] contractBudgets = BusinessDataServiceHelper.load("pmbs_contractbudget",
                    "contract, projectcurrency, contractcurrency, budgetitem, occupyamt, performamt, "
                            + "contractsubmitamt, contractauditamt, settlesubmitamt, settleauditamt, "
                            + "payapplysubmitamt, payapplyauditamt, actualsubmitamt, actualauditamt, "
                            + "occupyamtex, performamtex, contractsubmitamtex, contractauditamtex, "
                            + "settlesubmitamtex, settleauditamtex, payapplysubmitamtex, payapplyauditamtex, "
                            + "actualsubmitamtex, actualauditamtex", new QFilter[] {contractFilter, budgetItemFilter});
            if (contractBudgets.length > 0) {
                BigDecimal payAmount = budgetAmountEntry.getValue()
                        .add(contractBudgets[0].getBigDecimal("payapplysubmitamtex"));
                DynamicObject contractstatus = contract.getDynamicObject("contractstatus");
                // Loaded before the comparison, so every item with a contract budget record is
                // fetched whether or not it fails.
                DynamicObject budget = BusinessDataServiceHelper.loadSingle(budgetAmountEntry.getKey(),
                        "pmas_projectbudget");
                // The contract status must be set and its number must equal the closed value to
                // use the contract amount. A missing status falls through to the settlement
                // comparison.
                if (contractstatus != null && ContractStatusEnum.CLOSED.getValue()
                        .equals(contractstatus.getString("number"))) {
                    if (payAmount.compareTo(contractBudgets[0].getBigDecimal("contractauditamtex")) > 0) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString(
                                "预算项“%s”的累计付款申请金额已经超出决算金额。",
                                "ApplyPaymentBudgetValidator_18", "pmgt-pmct-opplugin"),
                                budget.getString("name")));
                        outControl = true;
                    }
                } else {
                    if (payAmount.compareTo(contractBudgets[0].getBigDecimal("settleauditamtex")) > 0) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString(
                                        "预算项“%s”的累计付款申请金额已经超出累计结算金额。",
                                        "ApplyPaymentBudgetValidator_19", "pmgt-pmct-opplugin"),
                                budget.getString("name")));
                        outControl = true;
                    }
                }
            }
        }
        return outControl;
    }
}
