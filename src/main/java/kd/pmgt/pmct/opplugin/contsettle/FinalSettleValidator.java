/*
 * Checks construction final settlement bills during the submit, unaudit and audit operations,
 * adding errors or warnings to each bill rather than throwing. On submit it checks the contract
 * status and whether the entry approved amounts add up to the header amount. On audit it first
 * allows only one settlement per contract. Bills with the outgoing pay direction then go through
 * the budget overrun check on all three operations. That check builds a map from budget item id to
 * amount, converted into project currency, hands it to BudgetValidateAndUpdateHelper, and turns
 * the returned BudgetValidateInfo into messages.
 */
package kd.pmgt.pmct.opplugin.contsettle;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;

/**
 * @Description 竣工结算校验器
 */

public class FinalSettleValidator extends AbstractValidator {

    /**
     * The outer branch compares operation keys ignoring case, but the submit-only steps and
     * vaildBudget compare case-sensitively. A key such as "Submit" passes the outer test yet skips
     * the status and amount checks and reaches no budget helper call. On audit, auditValid runs
     * once over the whole batch before any budget check, because it tracks contracts seen across
     * the batch.
     */
    @Override
    public void validate() {
        String key = getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (StringUtils.equalsIgnoreCase(key, "submit") || StringUtils.equalsIgnoreCase(key, "unaudit")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                //提交时进行合同状态校验
                if (StringUtils.equals("submit", key)) {
                    validateContractStatus(dataEntity);
                    //校验分录合同审定含税金额
                    vaildAppamount(dataEntity);
                }
                if (PayDirectionEnum.OUT.getValue().equals(dataEntity.getDataEntity().getString("paydirection"))) {
                    //超概预算控制分录金额
                    vaildBudget(dataEntity, key);
                }
            }
        } else if (StringUtils.equalsIgnoreCase(key, "audit")) {
            //审核前校验，审核时一个合同只能校验一条结算单
            auditValid(dataEntities);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                if (PayDirectionEnum.OUT.getValue().equals(dataEntity.getDataEntity().getString("paydirection"))) {
                    //超概预算控制分录金额
                    vaildBudget(dataEntity, key);
                }
            }
        }
    }

    /**
     * 合同状态校验
     *
     * @param dataEntity
     */
    protected void validateContractStatus(ExtendedDataEntity dataEntity) {
        // A bill with no contract is skipped. The contract and its status are reloaded because
        // only reference data is on the bill. Once a closed contract has been reported, the
        // pending status-change lookup is skipped. Otherwise one message is added for each
        // submitted but unaudited status-change bill, looked up in the outgoing or incoming
        // status-change form according to the contract's pay direction.
        DynamicObject finSettleBill = dataEntity.getDataEntity();
        DynamicObject contract = finSettleBill.getDynamicObject("contract");
        if (contract == null) {
            return;
        }
        //获取合同
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_contracttpl");
        DynamicObject contractStatus = contract.getDynamicObject("contractstatus");
        contractStatus = BusinessDataServiceHelper.loadSingle(contractStatus.getPkValue(), "pmct_contractstatus");
        if (StringUtils.equals(contractStatus.getString("number"), ContractStatusEnum.CLOSED.getValue())) {
            addMessage(dataEntity, ResManager.loadKDString("合同已关闭，无法变更合同状态。", "FinalSettleValidator_11", "pmgt-pmct-opplugin"));
            return;
        }
        //获取方向，获取状态变更单id
        String payDirection = contract.getString("paydirection");
        String formBillId = PayDirectionEnum.OUT.getValue().equals(payDirection) ?
                "pmct_statuschange" : "pmct_instatuschange";
        QFilter filter = new QFilter("contract", "=", Long.parseLong(contract.getPkValue().toString()));
        filter.and(new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue()));
        DynamicObject[] statusChangeBills = BusinessDataServiceHelper.load(formBillId, "id,billno", new QFilter[]{filter});
        if (statusChangeBills != null && statusChangeBills.length > 0) {
            //若已提交状态变更单，进行报错
            for (DynamicObject statusChangeBill : statusChangeBills) {
                String billNo = statusChangeBill.getString("billno");
                addMessage(dataEntity, String.format(ResManager.loadKDString("合同“%1$s”存在已提交的合同状态变更单，单据编号是%2$s，请在单据审核后再进行操作。",
                                "FinalSettleValidator_12", "pmgt-pmct-opplugin"),
                        contract.getString("billno"), billNo));
            }
        }
    }

    private void vaildAppamount(ExtendedDataEntity dataEntity) {
        // Applies only when isProjectCostControl is true. It sums "itemappamount" over all entries
        // and compares the sum with the header "apptaxamount" using compareTo, so scale does not
        // matter. For example, entries of 60 and 40 against a header of 100.00 pass, while a
        // header of 99 adds an error. Skipping zero amounts leaves the sum unchanged.
        DynamicObject finSettleBill = dataEntity.getDataEntity();
        DynamicObjectCollection entryEntity = finSettleBill.getDynamicObjectCollection("entryentity");
        boolean projectCostControl = isProjectCostControl(finSettleBill);
        if (projectCostControl) {
            BigDecimal itemAppAmountTotal = BigDecimal.ZERO;
            for (DynamicObject entry : entryEntity) {
                BigDecimal amount = entry.getBigDecimal("itemappamount");
                if (amount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                itemAppAmountTotal = itemAppAmountTotal.add(amount);
            }
            BigDecimal appTaxAmount = finSettleBill.getBigDecimal("apptaxamount");
            if (appTaxAmount.compareTo(itemAppAmountTotal) != 0) {
                addMessage(dataEntity, ResManager.loadKDString(
                        "分录合同审定含税金额字段合计不等于合同审定含税总金额。",
                        "FinalSettleValidator_1",
                        "pmgt-pmct-opplugin")
                );
                return;
            }
        }
    }

    /**
     * 超概预算校验
     *
     * @param dataEntity
     * @param key
     */
    private void vaildBudget(ExtendedDataEntity dataEntity, String key) {
        // The project is read from the contract reference on the bill before the contract is
        // reloaded as an outgoing contract.
        DynamicObject finSettleBill = dataEntity.getDataEntity();
        DynamicObject contract = finSettleBill.getDynamicObject("contract");
        DynamicObject project = contract.getDynamicObject("project");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        boolean projectCostControl = isProjectCostControl(finSettleBill);
        if (projectCostControl) {
            // An empty set means the contract is not split across projects, or no entry has a
            // budget item, so the bill's single project is used.
            Set<Object> controlProIdSet = getProIdSetWithMultiSettle(finSettleBill);
            Map<String, BigDecimal> budgetAmountMap = new HashMap<>(16);
            if (controlProIdSet.isEmpty()) {
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "org,currencyfield", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                // For a project on the new budget control the method returns without any check. If
                // no project approval exists, the map stays empty, but the helper is still called
                // with it.
                boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long) project.getPkValue());
                if (isNew) {
                    return;
                }
                if (proApps != null && proApps.length > 0) {
                    // Uses the amount overload, which negates "itemsubamount" and applies a single
                    // rate taken from the first project approval.
                    budgetAmountMap = buildBudgetAmountMap(finSettleBill, getExchangeRate(contract, proApps[0]));
                }
            } else {
                // 新的超概直接略过
                Set<Object> oldProIdSet = controlProIdSet.stream()
                        .map(Object::toString)
                        .map(Long::valueOf)
                        .filter(proId -> !ProBudgetControlHelper.checkIsNewProBudgetCtrl(proId))
                        .collect(Collectors.toSet());
                budgetAmountMap = buildBudgetAmountMap(finSettleBill, oldProIdSet);
            }
            // Submit, audit and unaudit each call a different helper entry. Audit and unaudit
            // share one entry and differ only in the final boolean argument. For any other key
            // validateInfo stays null, and analysisValidateInfo then adds nothing.
            BudgetValidateInfo validateInfo = null;
            if (StringUtils.equals("submit", key)) {
                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(budgetAmountMap, contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);

            } else if (StringUtils.equals("audit", key)) {
                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap, contract.getPkValue().toString(), finSettleBill.getLong("id"), "pmct_outfinalsettle", PerformAmountTypeEnum.CONTRACT, false);

            } else if (StringUtils.equals("unaudit", key)) {
                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap, contract.getPkValue().toString(), finSettleBill.getLong("id"), "pmct_outfinalsettle", PerformAmountTypeEnum.CONTRACT, true);
            }
            // A null currency means messages use a precision of 2 unless the budget item carries
            // its own currency.
            analysisValidateInfo(dataEntity, validateInfo, null);
        }
    }

    /**
     * For contract types set to strict or reminder control, every budget item whose summed amount
     * (negated "itemsubamount" at a rate of 1) is positive gets a message. Strict control adds an
     * error and makes the method return true. Reminder control adds only a warning and leaves the
     * result false. Any other setting returns false with no messages.
     */
    @Deprecated
    protected boolean controlAmount(ExtendedDataEntity dataEntity, DynamicObject finSettleBill, DynamicObject contract) {
        boolean outControl = false;
        DynamicObject contractType = contract.getDynamicObject("contracttype");
        contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
        String ammountcontrolsettle = contractType.getString("ammountcontrolsettle");
        //合同类型如果不控制决算，则直接进行送审提交动作
        if (ContractControlEnum.STRICTCONTROL.getValue().equals(ammountcontrolsettle) || ContractControlEnum.REMINDCONTROL.getValue().equals(ammountcontrolsettle)) {
            Map<String, BigDecimal> budgetAmountMap = buildBudgetAmountMap(finSettleBill, BigDecimal.ONE);
            new QFilter("contract", "=", contract.getPkValue());
            for (Map.Entry<String, BigDecimal> budgetAmountEntry : budgetAmountMap.entrySet()) {
                if (budgetAmountEntry.getValue().compareTo(BigDecimal.ZERO) > 0) {
                    DynamicObject budget = BusinessDataServiceHelper.loadSingle(Long.valueOf(budgetAmountEntry.getKey()), "pmas_projectbudget");
                    if (ContractControlEnum.STRICTCONTROL.getValue().equals(ammountcontrolsettle)) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%s”的决算金额已经超出合同金额。",
                                "FinalSettleValidator_13", "pmgt-pmct-opplugin"), budget.getString("name")));
                        outControl = true;
                    } else if (ContractControlEnum.REMINDCONTROL.getValue().equals(ammountcontrolsettle)) {
                        addWarningMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%s”的决算金额已经超出合同金额，是否继续？",
                                "FinalSettleValidator_14", "pmgt-pmct-opplugin"), budget.getString("name")));
                    }
                }
            }
        }
        return outControl;
    }

    /**
     * Each result entry pairs the budget item from the request (key) with the item that was
     * actually checked (value). The value is the same item or, when the primary keys differ, a
     * superior item, and the message names both. Out-of-control takes precedence over
     * out-of-remind and gives an error. Remind gives a warning showing the occupied and budget
     * amounts, truncated with RoundingMode.DOWN. With precision 2, 1234.567 shows as 1234.56.
     */
    protected void analysisValidateInfo(ExtendedDataEntity dataEntity, BudgetValidateInfo validateInfo, DynamicObject currency) {
        if (validateInfo != null) {
            boolean outOfControl = validateInfo.isOutOfControl();
            boolean outOfRemind = validateInfo.isOutOfRemind();
            Map<DynamicObject, DynamicObject> resultMap = validateInfo.getResultMap();
            if (resultMap != null && !resultMap.isEmpty()) {
                int amtPrecision = 2;
                if (currency != null) {
                    amtPrecision = currency.getInt("amtprecision");
                }
                for (Map.Entry<DynamicObject, DynamicObject> resultEntry : resultMap.entrySet()) {
                    DynamicObject originalBudget = resultEntry.getKey();
                    DynamicObject validateBudget = resultEntry.getValue();
                    if (originalBudget.getPkValue().equals(validateBudget.getPkValue())) {
                        if (outOfControl) {
                            addMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%s”的累计金额已经超出控制限额。",
                                    "FinalSettleValidator_15", "pmgt-pmct-opplugin"), originalBudget.getString("name")));
                        } else if (outOfRemind) {
                            // amtPrecision is reassigned inside the loop, so a precision taken
                            // from one budget item's currency carries over to later entries whose
                            // budget item has no currency.
                            DynamicObject proCurrency = originalBudget.getDynamicObject("currency");
                            if (proCurrency != null) {
                                amtPrecision = proCurrency.getInt("amtprecision");
                            }
                            addWarningMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%1$s”的累计金额已经达到%2$s，预算金额是%3$s。",
                                            "FinalSettleValidator_16", "pmgt-pmct-opplugin"), originalBudget.getString("name"),
                                    originalBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(),
                                    originalBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                        }
                    } else if (outOfControl) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%1$s”的上级预算项“%2$s”的累计金额已经超出控制限额。",
                                "FinalSettleValidator_17", "pmgt-pmct-opplugin"), originalBudget.getString("name"), validateBudget.getString("name")));
                    } else if (outOfRemind) {
                        DynamicObject proCurrency = originalBudget.getDynamicObject("currency");
                        if (proCurrency != null) {
                            amtPrecision = proCurrency.getInt("amtprecision");
                        }
                        addWarningMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%1$s”的上级预算项“%2$s”的累计金额已经达到%3$s，预算金额是%4$s。",
                                        "FinalSettleValidator_18", "pmgt-pmct-opplugin"), originalBudget.getString("name"), validateBudget.getString("name"),
                                originalBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(),
                                originalBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                    }
                }
            }
        }
    }

    /**
     * 获取单据上的汇率
     *
     * @param bill
     * @param project
     * @return
     */
    protected BigDecimal getExchangeRate(DynamicObject bill, DynamicObject project) {
        // The second parameter is read as a project approval record with "org" and
        // "currencyfield". If the project currency matches the contract currency the rate is 1. If
        // it matches the standard currency, the bill's own "exchangerate" is returned. Otherwise
        // the rate from contract currency to project currency is looked up in the org's exchange
        // rate table on the bill's create time, and it stays 1 when the org, either currency or
        // the table is missing.
        DynamicObject org = project.getDynamicObject("org");
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");
        DynamicObject contractCurrency = bill.getDynamicObject("currency");
        DynamicObject stdCurrency = bill.getDynamicObject("stdcurrency");
        if (proCurrency != null && contractCurrency != null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            return BigDecimal.ONE;
        }
        if (proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            return bill.getBigDecimal("exchangerate");
        }
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (org != null && proCurrency != null && contractCurrency != null) {
            DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
            if (exRateTable != null) {
                exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"), proCurrency.getLong("id"), exRateTable.getLong("id"), bill.getDate("createtime"));
            }
        }
        return exchangeRate;
    }

    /**
     * 构建预算项和费用，key是预算项id，value是金额
     *
     * @param bill
     * @param exchangeRate
     * @return
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        // Amounts are accumulated by budget item id string, so several entries on one item add up.
        // For example, itemsubamount values of -300 and -200 on one item at rate 7 give 3500.
        // Entries without a budget item or with a zero amount are skipped.
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        //这里取冲减金额，注意冲减的金额都是负数
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("itemsubamount").negate();
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
            }
        }
        return budgetAmountMap;
    }

    /**
     * 构建预算项和费用，key是预算项id，value是金额
     *
     * @param bill
     * @param controlProIdSet
     * @return
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, Set<Object> controlProIdSet) {
        // Rates come from BudgetValidateAndUpdateHelper, keyed by project primary key. If no
        // approval is found, every project in the set gets a rate of 1, and getOrDefault below
        // also falls back to 1.
        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "pro,org,currencyfield", new QFilter[]{new QFilter("pro", "in", controlProIdSet)});
        DynamicObject contract = bill.getDynamicObject("contract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(16);
        if (proApps != null && proApps.length > 0) {
            for (DynamicObject proApp : proApps) {
                BigDecimal exchangeRate = BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApp);
                DynamicObject pro = proApp.getDynamicObject("pro");
                exchangeRateMap.put(pro.getPkValue(), exchangeRate);
            }
        } else {
            for (Object proId : controlProIdSet) {
                exchangeRateMap.put(proId, BigDecimal.ONE);
            }
        }
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>(entryentity.size());
        for (DynamicObject entry : entryentity) {
            // Unlike the other overload, this one uses the approved amount "itemappamount" as it
            // is, without negating it. For example, entries of 100 and 50 on one budget item with
            // a project rate of 0.5 give 75.
            BigDecimal amount = entry.getBigDecimal("itemappamount");
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            DynamicObject project = budget == null ? null : budget.getDynamicObject("project");
            // Drops entries whose budget item belongs to a project outside the set, such as a
            // project on the new budget control.
            if (budget == null || !controlProIdSet.contains(project.getPkValue())) {
                continue;
            }
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRateMap.getOrDefault(project.getPkValue(), BigDecimal.ONE))));
            }
        }
        return budgetAmountMap;
    }

    /**
     * contractid holds the contracts of bills already accepted earlier in this batch. So when two
     * submitted bills in one audit share a contract, only the first can pass and the second gets
     * "only one final settlement". A bill that is not in the submitted status gets a message and
     * is not recorded, so it does not block a later bill of the same contract.
     */
    private void auditValid(ExtendedDataEntity[] dataEntities) {
        //过滤同一合同提交状态的单据
        Set<Object> contractid = new HashSet<>();
        if (dataEntities != null && dataEntities.length > 0) {
            for (ExtendedDataEntity dataEntity : dataEntities) {

                DynamicObject bill = dataEntity.getDataEntity();
                if (!StringUtils.equals(bill.getString("billstatus"), StatusEnum.UNCHECKED.getValue())) {
                    addMessage(dataEntity, ResManager.loadKDString("单据状态必须为已提交才能审核。", "FinalSettleValidator_8", "pmgt-pmct-opplugin"));
                    continue;
                }
                DynamicObject contract = bill.getDynamicObject("contract");
                QFilter qFilter = new QFilter("contract", "=", contract.getPkValue())
                        .and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
                QFilter[] qFilters = new QFilter[]{qFilter};
                // The form searched for an existing audited settlement follows the pay direction
                // of the bill's contract reference: incoming or outgoing final settlement.
                String direction = contract.getString("paydirection");
                String formBillId = null;
                if (StringUtils.equalsIgnoreCase(direction, PayDirectionEnum.IN.getValue())) {
                    formBillId = "pmct_infinalsettle";
                } else if (StringUtils.equalsIgnoreCase(direction, PayDirectionEnum.OUT.getValue())) {
                    formBillId = "pmct_outfinalsettle";
                }
                boolean flag = QueryServiceHelper.exists(formBillId, qFilters);
                if (flag || contractid.contains(contract.getPkValue())) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("合同只能做一次决算。", "FinalSettleValidator_0", "pmgt-pmct-opplugin"));
                } else {
                    contractid.add(contract.getPkValue());
                }
            }
        }
    }

    private Set<Object> getProIdSetWithMultiSettle(DynamicObject bill) {
        // Returns an empty set unless the reloaded contract is marked for multipart settlement. It
        // then returns the distinct project ids of the entries' budget items, skipping entries
        // without one.
        Set<Object> proIdSet = new HashSet<>(1);
        DynamicObject contract = bill.getDynamicObject("contract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_contracttpl");
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        if (multipartSettlement) {
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            proIdSet = new HashSet<>(entryEntity.size());
            for (DynamicObject entry : entryEntity) {
                DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
                if (budgetItem == null) {
                    continue;
                }
                DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                proIdSet.add(budgetProject.getPkValue());
            }
        }
        return proIdSet;
    }

    private boolean isProjectCostControl(DynamicObject bill) {
        // The contract is reloaded with only "multipartsettlement" selected. Empty entries mean no
        // control. For a multipart contract, the result is true if any approval of the entries'
        // projects has cost control enabled. Otherwise only the first approval of the header
        // project decides. With no header project, the result is false.
        DynamicObject project = bill.getDynamicObject("project");
        DynamicObject contract = bill.getDynamicObject("contract");
        contract = BusinessDataServiceHelper.loadSingle("pmct_contracttpl", "multipartsettlement", new QFilter[]{new QFilter("id", "=", contract.getPkValue())});
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
        if (entryEntity.isEmpty()) {  //分录为空时视为不控制
            return false;
        }
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        if (multipartSettlement) {
            Set<Object> proIdSet = new HashSet<>();

            for (DynamicObject entry : entryEntity) {
                DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
                if (budgetItem == null) {
                    continue;
                }
                DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                proIdSet.add(budgetProject.getPkValue());
            }
            DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol", new QFilter[]{new QFilter("pro", "in", proIdSet)});
            for (DynamicObject proApp : proApps) {
                boolean projectCostControl = proApp.getBoolean("projectcostcontrol");
                if (projectCostControl) {
                    return true;
                }
            }
        } else if (project != null) {
            DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
            if (proApps != null && proApps.length > 0) {
                if (proApps[0].getBoolean("projectcostcontrol")) {
                    return true;
                }
            }
        }
        return false;
    }
}
