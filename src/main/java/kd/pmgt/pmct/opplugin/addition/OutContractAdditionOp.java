/*
 * Operation plugin for the outgoing supplementary agreement bill ("pmct_outaddagreement"): it
 * loads the fields later steps read, checks the bill with three validators, and writes side
 * effects inside the operation transaction. On submit, unsubmit, audit and unaudit it turns the
 * bill into per-budget-item amounts, once in project-approval currency and once in contract
 * currency, and hands both maps to the budget helper. On audit it may record a fund-plan change
 * and then saves contract pay items. On unaudit it reloads the bill and passes its pay plan rows
 * to UnAuditHelper.
 */
package kd.pmgt.pmct.opplugin.addition;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.ContractPayItemSourceEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.business.helper.ContractRelationBillValidateHelper;
import kd.pmgt.pmct.business.helper.FundPlanChangeHelper;
import kd.pmgt.pmct.business.helper.UnAuditHelper;
import kd.pmgt.pmct.business.model.ContractValidateResult;
import kd.pmgt.pmct.opplugin.validator.ContractRelationBillUnAuditValidator;

public class OutContractAdditionOp extends AbstractOperationServicePlugIn {
    /**
     * Instance helper used only by generateFundPlanChangeObj to build the fund-plan change record;
     * it is protected, so a subclass can swap it before audit runs.
     */
    protected FundPlanChangeHelper fundPlanChangeHelper = new FundPlanChangeHelper();

    /**
     * Only the audit branch of beginOperationTransaction uses this constant; the other branches
     * compare the same literal text directly.
     */
    public static final String OPERATION_AUDIT = "audit";

    /**
     * Adds every property that the transaction step and the validators read from the passed
     * entities, so they are loaded for this operation; a key dropped here can leave the matching
     * getter without data. "payplanentry" is not added, which is why the audit and unaudit paths
     * reload the bill.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("addamountoftax");
        e.getFieldKeys().add("contract");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("stdcurrency");
        e.getFieldKeys().add("exchangerate");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("isbasedonlist");
        e.getFieldKeys().add("cardentry");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("subaddtype");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("id");
        // Read by the submit validator as the amount the pay plan rows are checked against.
        e.getFieldKeys().add("latestamountoftax");
        e.getFieldKeys().add("conplanitemid");
        e.getFieldKeys().add("payamountoftax");
        e.getFieldKeys().add("cmptype");
        e.getFieldKeys().add("oftax");
        e.getFieldKeys().add("budgetitem");
        e.getFieldKeys().add("listingbudgetitem");
        e.getFieldKeys().add("changeamountoftax");
        e.getFieldKeys().add("superlistingid");
        e.getFieldKeys().add("newlistingid");
        // Read by both unaudit validators as the bound that summed payment applications or
        // settlements must not exceed.
        e.getFieldKeys().add("srcamountoftax");
    }

    /**
     * The budget update runs first for all four keys, before the audit or unaudit side effects, so
     * all of them happen in one transaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // 提交 撤销提交 审核 反审核时更新预算数据
        if (StringUtils.equals(operationKey, "submit") || StringUtils.equals(operationKey, "unsubmit")
                || StringUtils.equals(operationKey, "audit") || StringUtils.equals(operationKey, "unaudit")) {
            this.updateBudgetData(dataEntities, operationKey);
        }
        if (StringUtils.equals(operationKey, OPERATION_AUDIT)) {
            // Each bill is handled on its own; handlePayItem reloads it by primary key, so it does
            // not depend on which fields were prepared.
            for (DynamicObject dataEntity : dataEntities) {
                // 生成付款计划
                this.handlePayItem(dataEntity);
            }
        } else if (StringUtils.equals(operationKey, "unaudit")) {
            for (DynamicObject dataEntity : dataEntities) {
                // The full bill is loaded again here so its "payplanentry" rows, which are not
                // among the prepared fields, are present when they are passed on below.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outaddagreement"));
                DynamicObject contract = bill.getDynamicObject("contract");
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
                DynamicObjectCollection payPlanEntry = bill.getDynamicObjectCollection("payplanentry");
                UnAuditHelper.updateLastVersionData(bill, payPlanEntry);
            }
        }
    }

    /**
     * 更新预算数据
     */
    protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
        // For each bill the project comes from the prepared contract reference. The contract is
        // then reloaded to read "openedcontract" and "multipartsettlement", and a bill whose
        // contract has either flag set, or has no project, is skipped. A project with no
        // "pmas_pro_approval" record is skipped too. Otherwise only the first approval found
        // supplies the org and currency for the exchange rate.
        for (DynamicObject bill : entities) {
            DynamicObject contract = bill.getDynamicObject("contract");
            DynamicObject project = contract.getDynamicObject("project");
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            boolean isOpenedContract = contract.getBoolean("openedcontract");
            boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
            // 建账的合同或者分期结算的合同不占预算
            if (project != null && !isOpenedContract && !multiPartSettlement) {
                // 查找项目立项单据
                DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "org,currencyfield",
                        new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                if (proApp == null || proApp.length == 0) {
                    // 没有项目立项单据则不处理
                    continue;
                }
                // Amount maps are built and sent only when this helper reports false for the
                // project; when it reports true the bill is left alone here.
                boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long) project.getPkValue());
                if (!isNew) {
                    // Both maps share the same keys and differ only by the rate. For example,
                    // addamountoftax 1000 at rate 7 gives a project map of item→7000 and a
                    // contract map of item→1000.
                    Map<String, BigDecimal> projectAmountMap = buildBudgetAmountMap(bill, this.getExchangeRate(bill, proApp[0]));
                    Map<String, BigDecimal> contractAmountMap = buildBudgetAmountMap(bill, BigDecimal.ONE);
                    // The four keys build different bill info. Submit passes names, creator, dates
                    // and contract currency. Unsubmit passes only ids. Audit adds auditor and
                    // audit date. Unaudit passes the ids straight to its helper.
                    if (StringUtils.equals(operationKey, "submit")) {
                        PerformBillInfo billInfo = new PerformBillInfoBuilder()
                                .formBillId("pmct_outaddagreement")
                                .billNo(bill.getString("billno"))
                                .billName(bill.getString("billname"))
                                .creator(bill.getDynamicObject("creator"))
                                .createDate(bill.getDate("createtime"))
                                .id(bill.getLong("id"))
                                .contractId(contract.getPkValue().toString())
                                .contractCurrency(bill.getDynamicObject("currency"))
                                .amountType(PerformAmountTypeEnum.CONTRACT)
                                .build();
                        BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
                    } else if (StringUtils.equals(operationKey, "unsubmit")) {
                        PerformBillInfo billInfo = new PerformBillInfoBuilder()
                                .formBillId("pmct_outaddagreement")
                                .id(bill.getLong("id"))
                                .contractId(contract.getPkValue().toString())
                                .amountType(PerformAmountTypeEnum.CONTRACT)
                                .build();
                        BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
                    } else if (StringUtils.equals(operationKey, "audit")) {
                        PerformBillInfo billInfo = new PerformBillInfoBuilder()
                                .formBillId("pmct_outaddagreement")
                                .billNo(bill.getString("billno"))
                                .billName(bill.getString("billname"))
                                .creator(bill.getDynamicObject("creator"))
                                .createDate(bill.getDate("createtime"))
                                .auditor(bill.getDynamicObject("auditor"))
                                .auditDate(bill.getDate("auditdate"))
                                .id(bill.getLong("id"))
                                .contractId(contract.getPkValue().toString())
                                .amountType(PerformAmountTypeEnum.CONTRACT)
                                .build();
                        BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
                    } else if (StringUtils.equals(operationKey, "unaudit")) {
                        BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap, "pmct_outaddagreement", bill.getLong("id"), contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
                    }
                }
            }
        }
    }

    /**
     * 取合同币别到项目币别的汇率，获取不到默认为1
     */
    protected BigDecimal getExchangeRate(DynamicObject bill, DynamicObject project) {
        // Picks the rate from contract currency to the approval's "currencyfield" in this order.
        // If the approval currency is the contract currency, the rate is 1. If it is the bill's
        // standard currency, the bill's own "exchangerate" is used. Otherwise the rate comes from
        // the org's rate table as of the bill's createtime. When org, either currency or the table
        // is missing, it stays at 1. For example, contract currency A, approval currency B, and
        // stdcurrency B with exchangerate 6.9 gives 6.9 without any table lookup.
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
     * 解析单据，构建成与预算单据的数据格式
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        // The "isonlist" flag comes from the prepared contract reference. In listing mode each
        // card row's "cmptype" sets a sign: "(0)" skips the row, "(-)" gives -1, and any other
        // value gives +1. Listing rows with subaddtype "0" or "1" add their changeamountoftax,
        // rows with "2" add their oftax, and rows with another type or no listingbudgetitem add
        // nothing. Outside listing mode the header budgetitem takes addamountoftax. Zero amounts
        // never create a map entry, so an empty map means nothing to post.
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        boolean isOnList = bill.getDynamicObject("contract").getBoolean("isonlist");
        if (isOnList) {
            DynamicObjectCollection listModelEntries = bill.getDynamicObjectCollection("cardentry");
            for (DynamicObject listModelEntry : listModelEntries) {
                DynamicObjectCollection listEntry = listModelEntry.getDynamicObjectCollection("entryentity");
                String cmpType = listModelEntry.getString("cmptype");
                BigDecimal coefficient = BigDecimal.ONE;
                // Example: cmptype "(-)" with one row of subaddtype "2" and oftax 500 posts -500
                // times the rate to that row's budget item.
                if ("(0)".equals(cmpType)) {
                    continue;
                } else if ("(-)".equals(cmpType)) {
                    coefficient = BigDecimal.valueOf(-1);
                }
                for (DynamicObject list : listEntry) {
                    DynamicObject budget = list.getDynamicObject("listingbudgetitem");
                    String changeType = list.getString("subaddtype");
                    if (budget != null && (StringUtils.equals("0", changeType) || StringUtils.equals("1", changeType))) {
                        BigDecimal amount = list.getBigDecimal("changeamountoftax").multiply(coefficient);
                        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                        // The continue stops a row that was already handled as type "0" or "1"
                        // from reaching the type "2" check.
                        continue;
                    }
                    if (budget != null && StringUtils.equals("2", changeType)) {
                        BigDecimal amount = list.getBigDecimal("oftax").multiply(coefficient);
                        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    }
                }
            }
        } else {
            DynamicObject budget = bill.getDynamicObject("budgetitem");
            BigDecimal amount = bill.getBigDecimal("addamountoftax");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
            }
        }
        return budgetAmountMap;
    }

    /**
     * Amounts are summed per budget item, keyed by the primary key as a string, and each amount is
     * multiplied by the rate before adding. Example: rows of 300 and -100 on the same item at rate
     * 2 leave 400 for that key.
     */
    protected void addBudgetAmount(BigDecimal exchangeRate, Map<String, BigDecimal> budgetAmountMap, DynamicObject budget, BigDecimal amount) {
        BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
        if (budgetAmount == null) {
            budgetAmount = BigDecimal.ZERO;
        }
        budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
    }

    /**
     * 审核后更新合同付款计划
     */
    public void handlePayItem(DynamicObject dataEntity) {
        DynamicObject curOutAddition = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "pmct_outaddagreement");
        DynamicObject contract = curOutAddition.getDynamicObject("contract");
        QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
        QFilter autogenFilter = new QFilter("autogenerated", "=", DefaultEnum.NO.getValue());
        QFilter sourceFilter = new QFilter("source", "=", ContractPayItemSourceEnum.PAYPLAN.getValue());
        DynamicObject[] payItems = BusinessDataServiceHelper.load("pmbs_contractpayitem", "", new QFilter[]{contractFilter, autogenFilter, sourceFilter});
        if (payItems.length > 0) {
            // 生成资金列表变更对象数据
            generateFundPlanChangeObj(curOutAddition);
        }
        ContractPayItemHelper.save(curOutAddition, PayPlanSourceEnum.ADDITION);
    }

    /**
     * The change record takes the bill id as its source, the addition source value as its change
     * type, and the bill's pay plan rows. Its "sourcebillid" is set to the same id, and it is
     * saved at once inside the audit transaction.
     */
    private void generateFundPlanChangeObj(DynamicObject curOutAddition) {
        Object sourceId = curOutAddition.getPkValue();
        Object contractId = ((DynamicObject) curOutAddition.get("contract")).getPkValue();
        String changeType = PayPlanSourceEnum.ADDITION.getValue();
        DynamicObjectCollection customEntries = curOutAddition.getDynamicObjectCollection("payplanentry");
        DynamicObject fundPlanChangeObj = fundPlanChangeHelper.buildFundPlanChangeEntry(sourceId, contractId, changeType, customEntries.toArray(new DynamicObject[0]), "pmct_outaddagreement", true);
        fundPlanChangeObj.set("sourcebillid", curOutAddition.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{fundPlanChangeObj});
    }

    /**
     * Three validators run on every operation of this plugin. The anonymous one acts only on
     * submit, where it checks the pay plan, and on unaudit, where it checks applied and settled
     * amounts; other keys pass through it.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new OutContractAdditionValidator());
        e.getValidators().add(new ContractRelationBillUnAuditValidator());
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // The key is the same for every entity in one call; fetching it inside the
                    // loop does not change the result.
                    String key = this.getOperateKey();
                    if (StringUtils.equals("submit", key)) {
                        checkContractPayItem(dataEntity);
                    } else if (StringUtils.equals("unaudit", key)) {
                        // 校验申请原币金额
                        this.validatePaymentApplyAmount(dataEntity);
                        // 校验结算原币金额
                        this.validateSettleAmount(dataEntity);
                    }
                }

            }

            // Nothing is checked when the bill has no pay plan rows. For contracts that are not
            // opened, the rows are first checked against latestamountoftax with the outgoing
            // direction, and a failure returns at once so that only one error is added. Opened
            // contracts go straight to the pay amount check.
            private void checkContractPayItem(ExtendedDataEntity dataEntity) {
                DynamicObject curDataEntity = dataEntity.getDataEntity();
                DynamicObject contract = curDataEntity.getDynamicObject("contract");
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
                boolean isOpenedContract = contract.getBoolean("openedcontract");
                DynamicObjectCollection changePayPlanEntry = curDataEntity.getDynamicObjectCollection("payplanentry");
                if (!changePayPlanEntry.isEmpty()) {
                    BigDecimal latestAmountOfTax = (BigDecimal) dataEntity.getValue("latestamountoftax");
                    if (!isOpenedContract) {
                        ContractValidateResult result = ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(latestAmountOfTax, changePayPlanEntry, PayDirectionEnum.OUT.getValue());
                        if (result.error()) {
                            this.addErrorMessage(dataEntity, result.getMsg());
                            return;
                        }
                    }
                    ContractValidateResult result = ContractRelationBillValidateHelper.checkPayAmount(changePayPlanEntry);
                    if (result.error()) {
                        this.addErrorMessage(dataEntity, result.getMsg());
                    }
                }
            }

            /**
             * 校验申请原币金额
             * @param dataEntity 补充协议的数据实体
             */
            private void validatePaymentApplyAmount(ExtendedDataEntity dataEntity) {
                //获取父合同
                DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
                //获取合同类型
                DynamicObject contractType = contract.getDynamicObject("contracttype");
                // The contract type comes from the prepared contract reference; with no type, no
                // check is made. The "ammountcontrolapply" strategy decides the outcome: remind
                // adds a warning the user may accept, strict adds a blocking error, and any other
                // value adds nothing.
                if (contractType != null) {
                    DynamicObject contType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
                    //获取合同类型里的申请金额控制策略
                    String amountControl = contType.getString("ammountcontrolapply");
                    //金额控制策略为不控制，直接跳过
                    if (ContractControlEnum.NOTCONTROL.getValue().equals(amountControl)) {
                        return;
                    }
                    //查询付款申请单执行值
                    QFilter contractFilter = new QFilter("entryentity.entrycontract", "in", contract.getPkValue());
                    // Only unchecked and checked payment applications count toward the total.
                    QFilter statusFilter = new QFilter("billstatus", "in",
                            new String[]{StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()});
                    DynamicObjectCollection amountList = QueryServiceHelper.query("pmct_paymentapply",
                            "entryentity.applyoftaxamount", new QFilter[]{contractFilter, statusFilter});
                    // The query returns one row per application entry that points to this
                    // contract, so the total is the sum of entry amounts. Example: entries of 600
                    // and 500 give 1100.
                    BigDecimal applyAmount = amountList.stream()
                            .map(dyn -> dyn.getBigDecimal("entryentity.applyoftaxamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    //合同的原含税金额
                    BigDecimal originAmount = dataEntity.getDataEntity().getBigDecimal("srcamountoftax");
                    //付款申请执行值大于合同的原含税金额
                    int compareResult = applyAmount.compareTo(originAmount);
                    // Only a strictly greater total triggers a message. With srcamountoftax 1000,
                    // a total of 1100 warns or fails, while exactly 1000 passes.
                    if (compareResult > 0) {
                        if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControl)) {
                            //提醒控制，弹出提示信息
                            this.addWarningMessage(dataEntity, ResManager.loadKDString(
                                    "该操作会导致合同的累计应付含税金额超出含税合同总金额，是否继续？",
                                    "OutContractAdditionOp_0", "pmgt-pmct-opplugin", new Object[0]));
                        } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControl)) {
                            //严格控制，报错提示
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                    "该操作会导致合同的累计应付含税金额超出含税合同总金额。",
                                    "OutContractAdditionOp_1", "pmgt-pmct-opplugin", new Object[0]));
                        }
                    }
                }
            }

            /**
             * 校验结算原币金额
             * @param dataEntity 补充协议的数据实体
             */
            private void validateSettleAmount(ExtendedDataEntity dataEntity) {
                //获取父合同
                DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
                //获取合同类型
                DynamicObject contractType = contract.getDynamicObject("contracttype");
                // Settlement check, built the same way as the payment application one: the
                // "ammountcontrolsettle" strategy from the contract type decides between no check,
                // a warning and an error. Unchecked and checked settlement bills whose "contract"
                // is this contract are summed on settleoftaxamount.
                if (contractType != null) {
                    DynamicObject contType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
                    //获取合同类型里的结算金额控制策略
                    String amountControl = contType.getString("ammountcontrolsettle");
                    //金额控制策略为不控制，直接跳过
                    if (ContractControlEnum.NOTCONTROL.getValue().equals(amountControl)) {
                        return;
                    }
                    //查询结算单执行值
                    QFilter contractFilter = new QFilter("contract", "in", contract.getPkValue());
                    QFilter statusFilter = new QFilter("billstatus", "in",
                            new String[]{StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()});
                    DynamicObjectCollection amountList = QueryServiceHelper.query("pmct_outcontract_settle",
                            "settleoftaxamount", new QFilter[]{contractFilter, statusFilter});
                    BigDecimal settleAmount = amountList.stream()
                            .map(dyn -> dyn.getBigDecimal("settleoftaxamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    //合同的原含税金额
                    BigDecimal originAmount = dataEntity.getDataEntity().getBigDecimal("srcamountoftax");
                    //结算单执行值大于合同的原含税金额
                    int compareResult = settleAmount.compareTo(originAmount);
                    // The sum is compared with the bill's srcamountoftax. For example, settlements
                    // of 400 and 700 against 1000 give 1100, which is over the limit, so a message
                    // is added according to the strategy.
                    if (compareResult > 0) {
                        if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControl)) {
                            //提醒控制，弹出提示信息
                            this.addWarningMessage(dataEntity, ResManager.loadKDString(
                                    "该操作会导致合同的累计结算含税金额超出含税合同总金额，是否继续？",
                                    "OutContractAdditionOp_2", "pmgt-pmct-opplugin", new Object[0]));
                        } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControl)) {
                            //严格控制，报错提示
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(
                                    "该操作会导致合同的累计结算含税金额超出含税合同总金额。",
                                    "OutContractAdditionOp_3", "pmgt-pmct-opplugin", new Object[0]));
                        }
                    }
                }
            }
        });
    }
}
