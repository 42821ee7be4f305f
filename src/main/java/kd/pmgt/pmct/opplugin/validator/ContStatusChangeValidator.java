/*
 * Validates a contract status change bill on submit, audit and unaudit, adding errors or warnings
 * per data entity. validate switches on the operate key. On submit it checks the contract's status
 * and its pending final settlements. It then compares the bill's approved tax-inclusive total with
 * the contract total under the contract type's control mode, and checks that entry amounts add up
 * to the header when project cost control applies. For pay-out contracts, on all three keys, it
 * builds a per-budget-item amount map for cost-controlled projects outside the new budget control,
 * validates it through BudgetValidateAndUpdateHelper and turns the result into messages; on
 * unaudit it also blocks when an audited final settlement exists.
 */
package kd.pmgt.pmct.opplugin.validator;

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
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
 * Errors are added with addMessage and warnings with addWarningMessage, while the strict amount
 * checks throw KDBizException instead of adding a message.
 */
public class ContStatusChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Keys other than submit, audit and unaudit fall through without any check.
        String key = getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if(StringUtils.equals(key,"submit")
                ||StringUtils.equals(key,"audit")
                ||StringUtils.equals(key,"unaudit")){
            for (ExtendedDataEntity dataEntity:dataEntities
            ) {
                DynamicObject billObj = dataEntity.getDataEntity();
                DynamicObject contract = billObj.getDynamicObject("contract");

                // Submit-only checks run in this order: contract status, amount control mode,
                // entry total; a strict-control or entry-total failure throws, which ends validate
                // at once and leaves later entities in the batch unchecked.
                if(StringUtils.equals(key,"submit")){
                    validateContractStatus(dataEntity);
                    // 校验合同总金额合同控制方式
                    contTypeCtlValidate(dataEntity);
                    // 校验总含税金额
                    appAmountValidate(dataEntity);
                }

                // Only OUT contracts get the budget check, and it runs for all three keys, with
                // the key deciding which helper call is made.
                String payDirection = contract.getString("paydirection");
                if (PayDirectionEnum.OUT.getValue().equals(payDirection)) {
                    // 校验预算
                    vaildBudget(dataEntity, key);
                }

                // 反审核时校验是否存在已审核的决算单
                if (StringUtils.equals(key, "unaudit")) {
                    // The settlement form follows the pay direction: OUT contracts use the
                    // outgoing final settlement form, any other value the incoming one.
                    String formBillId = PayDirectionEnum.OUT.getValue().equals(payDirection) ? "pmct_outfinalsettle"
                            : "pmct_infinalsettle";
                    QFilter filter = new QFilter("contract", "=",
                            Long.parseLong(contract.getPkValue().toString()));
                    filter.and(new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()));
                    // Only ids are loaded; a single audited settlement for this contract is enough
                    // to add the error.
                    DynamicObject[] finSettleBill = BusinessDataServiceHelper.load(formBillId, "id", new QFilter[] { filter });
                    if (finSettleBill.length > 0) {
                        addMessage(dataEntity,
                                ResManager.loadKDString("存在已审核通过的决算单，不允许反审核对应合同的合同状态。",
                                        "ContStatusChangeValidator_15", "pmgt-pmct-opplugin"));

                    }
                }



            }
        }
    }

    /**
     * Adds an error when the contract is closed, or one error per submitted-but-unaudited final
     * settlement of the contract; a bill with no contract is skipped here.
     */
    protected void validateContractStatus(ExtendedDataEntity dataEntity){
        DynamicObject statusBill = dataEntity.getDataEntity();
        DynamicObject contract = statusBill.getDynamicObject("contract");
        if(contract==null){
            return;
        }
        // The contract and then its status are reloaded by primary key, so the status number comes
        // from the stored records.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                                                        "pmct_contracttpl");
        DynamicObject contractStatus = contract.getDynamicObject("contractstatus");
        contractStatus = BusinessDataServiceHelper.loadSingle(contractStatus.getPkValue(),
                                                              "pmct_contractstatus");
        if(StringUtils.equals(contractStatus.getString("number"), ContractStatusEnum.CLOSED.getValue())){
            // 合同已关闭，无法变更合同状态
            addMessage(dataEntity,ResManager.loadKDString("合同已关闭，无法变更合同状态。"
                    ,"ContStatusChangeValidator_16","pmgt-pmct-opplugin"));
            // A closed contract stops here, so no settlement query is made for it.
            return;
        }

        // 若存在已提交未审核的决算单，则变更合同状态时给出提示语：合同“*”存在已提交的合同决算单，单据编号是*，无法变更合同状态
        String payDirection = contract.getString("paydirection");
        String formBillId = PayDirectionEnum.OUT.getValue().equals(payDirection) ? "pmct_outfinalsettle"
                : "pmct_infinalsettle";
        QFilter filter = new QFilter("contract", "=",
                Long.parseLong(contract.getPkValue().toString()));
        // UNCHECKED picks bills that are submitted but not audited; two such bills give two
        // separate messages, each naming the contract number and one bill number.
        filter.and(new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue()));
        DynamicObject[] finSettleBills = BusinessDataServiceHelper.load(formBillId,
                                                                        "id,billno",
                                                                        new QFilter[] { filter });
        if (finSettleBills != null && finSettleBills.length > 0) {
            for (DynamicObject finSettleBill : finSettleBills) {
                String billNo = finSettleBill.getString("billno");
                addMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("合同“%1$s”存在已提交的合同决算单，单据编号是%2$s，无法变更合同状态。",
                                        "ContStatusChangeValidator_17", "pmgt-pmct-opplugin"),
                                contract.getString("billno"), billNo));
            }
        }

    }

    // 校验合同总金额合同控制方式
    protected void contTypeCtlValidate(ExtendedDataEntity dataEntity){

        // The contract type's settlement control setting decides what happens when the approved
        // tax-inclusive total exceeds the contract total; any other setting lets the bill pass
        // silently.
        DynamicObject statusBill = dataEntity.getDataEntity();
        DynamicObject contract = statusBill.getDynamicObject("contract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                                                        "pmct_contracttpl");
        // 比较金额
        int compare = amountCompare(statusBill,contract);
        // 决算金额校验
        DynamicObject contractType = contract.getDynamicObject("contracttype");
        // compare below zero means the approved amount is larger, e.g. contract 1000 and approved
        // 1200 give -1.
        contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(),
                                                            "pmct_conttype");
        String amountControlSettleParam = contractType.getString("ammountcontrolsettle");
        //提醒控制
        if (ContractControlEnum.REMINDCONTROL.getValue()
                                             .equals(amountControlSettleParam) && compare < 0) {
            // Remind control only warns, so the submit can still go on.
            addWarningMessage(dataEntity,ResManager.loadKDString("合同审定总金额已超过合同总金额"
                    ,"ContStatusChangeValidator_13","pmgt-pmct-opplugin"));
        //严格控制
        } else if (ContractControlEnum.STRICTCONTROL.getValue()
                                                    .equals(amountControlSettleParam) && compare < 0) {
            // Strict control throws rather than adding a message, so validation stops at this
            // entity and the rest of the batch is not checked.
            throw new KDBizException(
                    ResManager.loadKDString("合同审定总金额已超出合同总金额。"
                            ,"ContStatusChangeValidator_8","pmgt-pmct-opplugin"));
        }
    }

    /**
     * Collects the cost-controlled projects, keeps those not under the new budget control, sums
     * approved entry amounts per budget item using a per-project exchange rate, and validates the
     * sums through BudgetValidateAndUpdateHelper.
     */
    private void vaildBudget(ExtendedDataEntity dataEntity, String key) {
        DynamicObject statusBill = dataEntity.getDataEntity();
        DynamicObject contract = statusBill.getDynamicObject("contract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                "pmct_outcontract");
        Set<Object> controlProIdSet = getControlProIdSet(statusBill);
        // No cost-controlled project means nothing to check, so the helper is not called.
        if (controlProIdSet.isEmpty()) {
            return;
        }
        // 过滤掉启用新预算控制的项目
        Set<Object> oldProIdSet = controlProIdSet.stream()
                                                 .map(Object::toString)
                                                 .map(Long::valueOf)
                                                 .filter(proId ->
                                                         !ProBudgetControlHelper.checkIsNewProBudgetCtrl(proId))
                                                 .collect(Collectors.toSet());
        // oldProIdSet is a Set, so the Set overload of buildBudgetAmountMap is chosen; entries of
        // projects under new budget control never reach the map.
        Map<String, BigDecimal> proBudgetAmountMap = buildBudgetAmountMap(statusBill, oldProIdSet);
        BudgetValidateInfo validateInfo = null;
        // Submit uses the submit variant; audit and unaudit share one helper call with the bill id
        // and form pmct_statuschange, differing only in the last flag, false for audit and true
        // for unaudit.
        if (StringUtils.equals("submit", key)) {
            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(proBudgetAmountMap,
                    contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
        } else if (StringUtils.equals("audit", key)) {
            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(proBudgetAmountMap,
                    contract.getPkValue().toString(), statusBill.getLong("id"),
                    "pmct_statuschange", PerformAmountTypeEnum.CONTRACT, false);
        } else if (StringUtils.equals("unaudit", key)) {
            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(proBudgetAmountMap,
                    contract.getPkValue().toString(), statusBill.getLong("id"),
                    "pmct_statuschange", PerformAmountTypeEnum.CONTRACT, true);
        }
        // No currency is passed, so message precision starts at 2 and changes only through a
        // budget item's own currency.
        analysisValidateInfo(dataEntity, validateInfo, null);
    }

    /**
     * Under project cost control the entry approved amounts must add up exactly to the header
     * approved tax-inclusive total, otherwise it throws.
     */
    protected void appAmountValidate(ExtendedDataEntity dataEntity) {

        DynamicObject statusBill = dataEntity.getDataEntity();
        // 判断是否是项目成本控制
        boolean projectCostControl = isProjectCostControl(statusBill);
        // Without project cost control, which includes a bill with no entries, nothing is checked.
        if (projectCostControl) {
            DynamicObjectCollection entryentity = statusBill.getDynamicObjectCollection("entryentity");
            // 计算明细金额合计
            BigDecimal appAmount = BigDecimal.ZERO;
            for (DynamicObject entryRow : entryentity) {
                BigDecimal amount = entryRow.getBigDecimal("itemappamount");
                // Zero rows are skipped, which leaves the sum unchanged.
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    appAmount = appAmount.add(amount);
                }
            }
            // 是否相等
            BigDecimal apptaxamount = statusBill.getBigDecimal("apptaxamount");
            // compareTo ignores scale, so 500.00 equals 500; entries of 300 and 200 against a
            // header of 450 throw.
            if (apptaxamount.compareTo(appAmount) != 0) {
                throw new KDBizException(
                        ResManager.loadKDString("分录合同审定含税金额字段合计不等于合同审定含税总金额。"
                                ,"ContStatusChangeValidator_0","pmgt-pmct-opplugin"));
            }
        }

    }


    // 严格控制：若预算项决算金额超出合同金额，则提交不成功
    // 提醒控制：若预算项决算金额超出合同金额，则提交成功并给出提醒
    @Deprecated
    protected boolean controlAmount(ExtendedDataEntity dataEntity, DynamicObject finSettleBill, DynamicObject contract) {
        // For strict or remind control, budget items whose summed amount is positive are reported:
        // strict adds an error and makes the result true, remind only warns; any other setting
        // returns false.
        boolean outControl = false;

        DynamicObject contractType = contract.getDynamicObject("contracttype");
        contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(),
                "pmct_conttype");

        String ammountcontrolsettle = contractType.getString("ammountcontrolsettle");
        if (ContractControlEnum.STRICTCONTROL.getValue().equals(ammountcontrolsettle) || ContractControlEnum.REMINDCONTROL.getValue().equals(ammountcontrolsettle)) {
            // 提醒或严格控制
            Map<String, BigDecimal> budgetAmountMap = buildBudgetAmountMap(finSettleBill, BigDecimal.ONE);
            // The BigDecimal overload with rate ONE is used, so keys are budget item ids and
            // values are summed negated itemsubamount; an item whose entries total -50 maps to 50
            // and is reported.
            for (Map.Entry<String, BigDecimal> budgetAmountEntry : budgetAmountMap.entrySet()) {

                // Only positive sums count, that is items whose itemsubamount total is negative;
                // the budget item is then loaded just for its name.
                if (budgetAmountEntry.getValue().compareTo(BigDecimal.ZERO) > 0) {
                    // 有超出
                    DynamicObject budget = BusinessDataServiceHelper.loadSingle(Long.valueOf(budgetAmountEntry.getKey()),
                            "pmas_projectbudget");
                    // 严格
                    if (ContractControlEnum.STRICTCONTROL.getValue().equals(ammountcontrolsettle)) {
                        addMessage(dataEntity,
                                String.format(ResManager.loadKDString("提交失败，预算项“%s”的决算金额已经超出合同金额。",
                                        "ContStatusChangeValidator_18", "pmgt-pmct-opplugin"),
                                budget.getString("name")));
                        outControl = true;
                    // 提醒
                    } else if (ContractControlEnum.REMINDCONTROL.getValue().equals(ammountcontrolsettle)) {
                        addWarningMessage(dataEntity,
                                String.format(ResManager.loadKDString("预算项“%s”的决算金额已经超出合同金额",
                                        "ContStatusChangeValidator_19", "pmgt-pmct-opplugin"),
                                        budget.getString("name")));
                    }
                }
            }
        }
        return outControl;
    }

    /**
     * Each result entry pairs the entry's budget item with the item that hit the limit, either
     * itself or a superior item; the control flag gives errors and takes priority over the remind
     * flag, which gives warnings.
     */
    protected void analysisValidateInfo(ExtendedDataEntity dataEntity, BudgetValidateInfo validateInfo,
            DynamicObject currency) {
        // A null result adds nothing.
        if (validateInfo != null) {
            boolean outOfControl = validateInfo.isOutOfControl();
            boolean outOfRemind = validateInfo.isOutOfRemind();
            Map<DynamicObject, DynamicObject> resultMap = validateInfo.getResultMap();
            if (resultMap != null && !resultMap.isEmpty()) {
                // Precision defaults to 2 decimals when no currency is given.
                int amtPrecision = 2;
                if (currency != null) {
                    amtPrecision = currency.getInt("amtprecision");
                }
                for (Map.Entry<DynamicObject, DynamicObject> resultEntry : resultMap.entrySet()) {
                    // 原预算项
                    DynamicObject originalBudget = resultEntry.getKey();
                    // 超出控制或提醒的预算项
                    DynamicObject validateBudget = resultEntry.getValue();
                    // 是原预算项
                    if (originalBudget.getPkValue().equals(validateBudget.getPkValue())) {
                        if (outOfControl) {
                            addMessage(dataEntity,
                                    String.format(ResManager.loadKDString("预算项“%s”的累计金额已经超出控制限额。",
                                            "ContStatusChangeValidator_20", "pmgt-pmct-opplugin"),
                                            originalBudget.getString("name")));
                        } else if (outOfRemind) {
                            // The budget item's currency overrides the precision, and the new
                            // value stays for later entries in the loop, so an entry with no
                            // currency reuses the last one set.
                            DynamicObject proCurrency = originalBudget.getDynamicObject("currency");
                            if (proCurrency != null) {
                                amtPrecision = proCurrency.getInt("amtprecision");
                            }
                            // Amounts are cut, not rounded: occupyamt 1234.5678 at precision 2
                            // shows as 1234.56.
                            addWarningMessage(dataEntity,
                                    String.format(
                                            ResManager.loadKDString("预算项“%1$s”的累计金额已经达到%2$s，预算金额是%3$s。",
                                                    "ContStatusChangeValidator_21", "pmgt-pmct-opplugin"),
                                            originalBudget.getString("name"),
                                            originalBudget.getBigDecimal("occupyamt")
                                                          .setScale(amtPrecision, RoundingMode.DOWN)
                                                          .toString(),
                                            originalBudget.getBigDecimal("budgetamount")
                                                          .setScale(amtPrecision, RoundingMode.DOWN)
                                                          .toString()));
                        }
                    } else {
                        if (outOfControl) {
                            addMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "预算项“%1$s”的上级预算项“%2$s”的累计金额已经超出控制限额。", "ContStatusChangeValidator_22",
                                    "pmgt-pmct-opplugin"),
                                    originalBudget.getString("name"),
                                    validateBudget.getString("name")));
                        } else if (outOfRemind) {
                            DynamicObject proCurrency = originalBudget.getDynamicObject("currency");
                            if (proCurrency != null) {
                                amtPrecision = proCurrency.getInt("amtprecision");
                            }
                            // The occupied and budget amounts shown are those of the original
                            // item, next to the superior item's name.
                            addWarningMessage(dataEntity,
                                    String.format(ResManager.loadKDString(
                                            "预算项“%1$s”的上级预算项“%2$s”的累计金额已经达到%3$s，预算金额是%4$s。",
                                            "ContStatusChangeValidator_23", "pmgt-pmct-opplugin"),
                                            originalBudget.getString("name"),
                                            validateBudget.getString("name"),
                                            originalBudget.getBigDecimal("occupyamt")
                                                          .setScale(amtPrecision, RoundingMode.DOWN)
                                                          .toString(),
                                            originalBudget.getBigDecimal("budgetamount")
                                                          .setScale(amtPrecision, RoundingMode.DOWN)
                                                          .toString()));
                        }
                    }
                }
            }
        }
    }

    // 返回合同币到项目币的汇率
    protected BigDecimal getExchangeRate(DynamicObject contract, DynamicObject project) {

        // Picks the rate in three steps: equal project and contract currency gives 1; project
        // currency equal to the contract's standard currency gives the contract's exchangerate
        // field; otherwise the organisation's exchange rate table gives contract-to-project
        // currency at the contract's createtime.
        DynamicObject org = project.getDynamicObject("org");
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");
        DynamicObject contractCurrency = contract.getDynamicObject("currency");
        DynamicObject stdCurrency = contract.getDynamicObject("stdcurrency");

        if (proCurrency != null && contractCurrency != null
                && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            return BigDecimal.ONE;
        }

        if (proCurrency != null && stdCurrency != null
                && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            return contract.getBigDecimal("exchangerate");
        }

        // 1 is the fallback when the org, either currency or the rate table is missing.
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (org != null && proCurrency != null && contractCurrency != null) {
            DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
            if (exRateTable != null) {
                exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"),
                        proCurrency.getLong("id"), exRateTable.getLong("id"),
                        contract.getDate("createtime"));
            }
        }

        return exchangeRate;
    }

    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        // Keys are budget item primary keys as strings, so entries on the same item add up; e.g.
        // itemsubamount -30 and -20 with rate 2 give 100.
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();

        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {

            // The sign is flipped, so a negative itemsubamount becomes a positive amount.
            BigDecimal amount = entry.getBigDecimal("itemsubamount").negate();
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            // Entries with no budget item or a zero amount add nothing.
            if (budget == null || amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
            if (budgetAmount == null) {
                budgetAmount = BigDecimal.ZERO;
            }
            budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
        }
        return budgetAmountMap;
    }

    protected int amountCompare(DynamicObject conStatusChangeBill,DynamicObject contract){

        // The result is negative when the approved total is higher than the contract total, and
        // zero when they are equal regardless of scale.
        BigDecimal contractAmount = contract.getBigDecimal("totaloftaxamount");
        BigDecimal appTaxAmount = conStatusChangeBill.getBigDecimal("apptaxamount");

        return contractAmount.compareTo(appTaxAmount);
    }

    /**
     * True when the bill has entries and a project involved has cost control switched on in its
     * approval record.
     */
    private boolean isProjectCostControl(DynamicObject bill) {
        DynamicObject contract = bill.getDynamicObject("contract");
        // Only the settlement mode and project fields are loaded.
        contract = BusinessDataServiceHelper.loadSingle("pmct_contracttpl",
                "multipartsettlement,project", new QFilter[] { new QFilter("id", "=", contract.getPkValue()) });
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
        // No entries means no cost control, so appAmountValidate skips its sum check.
        if (entryEntity.isEmpty()) {
            return false;
        }
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        // With multipart settlement the projects come from the entries' budget items and one
        // controlled project is enough; otherwise only the contract's own project counts.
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
            DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol",
                    new QFilter[] { new QFilter("pro", "in", proIdSet) });
            for (DynamicObject proApp : proApps) {
                boolean projectCostControl = proApp.getBoolean("projectcostcontrol");
                if (projectCostControl) {
                    return true;
                }
            }
        } else {
            DynamicObject contPro = contract.getDynamicObject("project");
            if (contPro != null) {
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol",
                        new QFilter[] { new QFilter("pro", "=", contPro.getPkValue()) });
                // Only the first approval record found for the project is checked.
                if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same project lookup as isProjectCostControl, but returns the ids of cost-controlled projects
     * instead of a flag; the set is empty when none is controlled or the contract has no project.
     */
    private Set<Object> getControlProIdSet(DynamicObject bill) {
        Set<Object> controlProIdSet = new HashSet<>(1);

        DynamicObject contract = bill.getDynamicObject("contract");
        // Loaded from the outgoing contract form, since the caller runs only for OUT contracts.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                "pmct_outcontract");
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        if (multipartSettlement) {
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            Set<Object> proIdSet = new HashSet<>(entryEntity.size());
            for (DynamicObject entry : entryEntity) {
                DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
                if (budgetItem == null) {
                    continue;
                }
                DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                proIdSet.add(budgetProject.getPkValue());
            }

            DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                    "projectcostcontrol,pro", new QFilter[] { new QFilter("pro", "in", proIdSet) });
            // The set is replaced here, sized by the number of approvals found.
            controlProIdSet = new HashSet<>(proApps.length);

            for (DynamicObject proApp : proApps) {
                boolean projectCostControl = proApp.getBoolean("projectcostcontrol");
                if (projectCostControl) {
                    DynamicObject pro = proApp.getDynamicObject("pro");
                    controlProIdSet.add(pro.getPkValue());
                }
            }
        } else {
            DynamicObject contPro = contract.getDynamicObject("project");
            if (contPro != null) {
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                        "projectcostcontrol,org,currencyfield",
                        new QFilter[] { new QFilter("pro", "=", contPro.getPkValue()) });
                // As in isProjectCostControl, only the first approval decides.
                if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                    controlProIdSet.add(contPro.getPkValue());
                }
            }
        }
        return controlProIdSet;
    }

    /**
     * Sums itemappamount per budget item, multiplied by its project's rate, only for entries whose
     * project is in controlProIdSet.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, Set<Object> controlProIdSet) {
        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                "pro,org,currencyfield", new QFilter[] { new QFilter("pro", "in", controlProIdSet) });
        DynamicObject contract = bill.getDynamicObject("contract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                "pmct_outcontract");
        // One rate per project id, taken from BudgetValidateAndUpdateHelper.getExchangeRate with
        // the approval's org and currency fields.
        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(16);
        if (proApps != null && proApps.length > 0) {
            for (DynamicObject proApp : proApps) {
                BigDecimal exchangeRate = BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApp);
                DynamicObject pro = proApp.getDynamicObject("pro");
                exchangeRateMap.put(pro.getPkValue(), exchangeRate);
            }
        } else {
            // When no approval is found, every given project gets rate 1.
            for (Object proId : controlProIdSet) {
                exchangeRateMap.put(proId, BigDecimal.ONE);
            }
        }
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>(entryentity.size());
        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("itemappamount");
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            DynamicObject project = budget == null ? null : budget.getDynamicObject("project");
            // Entries with no budget item, a project outside the set, or a null or zero amount are
            // skipped; the budget == null test comes first, so project is not read when it is
            // null.
            if (budget == null || !controlProIdSet.contains(project.getPkValue()) || amount == null
                    || amount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
            if (budgetAmount == null) {
                budgetAmount = BigDecimal.ZERO;
            }
            // Example: two entries of 100 and 50 on one item with project rate 0.5 give 75 under
            // that item's key.
            budgetAmountMap.put(budget.getPkValue().toString(),
                    budgetAmount.add(amount.multiply(exchangeRateMap.get(project.getPkValue()))));
        }
        return budgetAmountMap;
    }


}
