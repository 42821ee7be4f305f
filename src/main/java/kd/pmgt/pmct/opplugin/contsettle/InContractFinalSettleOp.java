/*
 * Operation plugin for income contract final settlement bills. Given an operation key,
 * reverseWritingToContract copies the settled amounts to the contract and sets it to the closed
 * status, and undoes this on unaudit. Validators block submit and audit when the contract's latest
 * tax rate differs from the bill's. Inside the transaction, submit, unsubmit, audit and unaudit
 * post each bill's negated sub-item amounts to budget execution. Amounts are grouped per budget
 * item, converted into project currency and also kept in contract currency. Before posting on
 * unaudit, the user must confirm when invoice application records exist for the bill.
 */
package kd.pmgt.pmct.opplugin.contsettle;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

/**
 * @Description:收入合同结算单
 */
public class InContractFinalSettleOp extends AbstractReverseWritingPmctContractOp {

    /**
     * Property key of the contract status reference, both written and read on the contract record.
     */
    private static final String CONTRACTSTATUS = "contractstatus";

    /**
     * Properties loaded on the contract in reverseWritingToContract; the record it saves carries
     * only these three fields.
     */
    private String selectPro = "appamount, apptaxamount, contractstatus";

    /**
     * Identifier of the unaudit confirmation. It is both the id of the thrown interaction
     * exception and the key looked up in the returned confirm results, so the two uses must stay
     * equal.
     */
    private static final String INCONTRACTSETTLEAFTERINVOICECTRL = "pmgt_incontractsettle_invoice_ctrl";

    /**
     * Registers the bill fields that later steps read: contract write-back, budget posting and the
     * tax-rate check.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);
        //合同
        e.getFieldKeys().add("contract");
        //结算金额
        e.getFieldKeys().add("appamount");
        //结算含税金额
        e.getFieldKeys().add("apptaxamount");
        //合同相关更新字段
        e.getFieldKeys().add("tempcontstatus");
        // Income or expense direction of the bill, loaded with the other contract-related fields.
        e.getFieldKeys().add("paydirection");//收支方向

        // The settlement currency is passed to the budget helper as the contract currency on
        // submit.
        e.getFieldKeys().add("currency");//结算币别
        e.getFieldKeys().add("stdcurrency");//本位币
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("createtime");
        // Name, creator and creation time are copied into the budget execution record on submit
        // and audit.
        e.getFieldKeys().add("name");
        //增加项目字段
        e.getFieldKeys().add("project");

        /*更新预算执行表*/
        e.getFieldKeys().add("entryentity");
        // Each entry's budget item is the grouping key for posted amounts, and its project selects
        // the exchange rate.
        e.getFieldKeys().add("budgetitem");
        //结算子项本位币结算金额
        e.getFieldKeys().add("itemsubamount");
        //结算子项本位币含税结算金额
        e.getFieldKeys().add("itemappamount");
        //结算子项结算金额
        e.getFieldKeys().add("itemamount");
        //收款金额
        e.getFieldKeys().add("itemincomeaomunt");

        //当前平均税率、实际税率、是否按多税率结算
        e.getFieldKeys().add("avgtaxrate");
        // Tax rate, average tax rate and the multi-rate flag are read by validateRate to compare
        // against the contract.
        e.getFieldKeys().add("taxrate");
        e.getFieldKeys().add("ismultirate");
    }

    /**
     * Reloads the bill's contract with only the fields in selectPro. For any operation key other
     * than audit or unaudit, the contract is still saved, with no changes.
     */
    @Override
    public void reverseWritingToContract(String opkey, DynamicObject finalSettle) {
        //获取结算单对应的合同
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(finalSettle.getDynamicObject("contract").getPkValue(), "pmct_incontract", selectPro);
        //审核
        if (StringUtils.equals("audit", opkey)) {
            contract.set("appamount", finalSettle.getBigDecimal("appamount"));
            contract.set("apptaxamount", finalSettle.getBigDecimal("apptaxamount"));
            // The closed status is found by its number in the status table, and that record is set
            // on the contract.
            QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.CLOSED.getValue());
            DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
            contract.set(CONTRACTSTATUS, contStatusObj);
            //反审核
        } else if (StringUtils.equals("unaudit", opkey)) {
            contract.set("appamount", BigDecimal.ZERO);
            contract.set("apptaxamount", BigDecimal.ZERO);
            // Status the contract held before settlement, stored on the bill; when present,
            // unaudit restores it instead of forcing running.
            DynamicObject tempContStatus = finalSettle.getDynamicObject("tempcontstatus");
            //未记录原合同状态时恢复为执行中
            if (tempContStatus == null) {
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.RUNNING.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                contract.set(CONTRACTSTATUS, contStatusObj);
            } else {
                contract.set(CONTRACTSTATUS, tempContStatus);
            }
        }
        // Saves the contract inside the surrounding operation, whichever branch ran.
        SaveServiceHelper.save(new DynamicObject[]{contract});
    }

    /**
     * Adds the shared FinalSettleValidator, then an inline validator that runs the tax-rate check
     * only for submit and audit.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FinalSettleValidator());
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                if (StringUtils.equals(key, "submit") || StringUtils.equals(key, "audit")) {
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    if (dataEntities != null) {
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject bill = dataEntity.getDataEntity();
                            // False means the contract's latest rate no longer matches the bill.
                            // The error stops that bill, and the user must reopen it so the rate
                            // is recalculated.
                            boolean result = validateRate(bill);
                            if (!result) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("合同税率已变更，请重新打开单据进行调整。", "InContractFinalSettleOp_2", "pmgt-pmct-opplugin", new Object[0]));
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Runs inside the operation transaction, so the budget updates and any thrown interaction roll
     * back together.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        //提交，撤销，审核操作回写预算执行表
        if (StringUtils.equals(operationKey, "submit")
                || StringUtils.equals(operationKey, "unsubmit")
                || StringUtils.equals(operationKey, "audit")) {
            // Returning here keeps the unaudit branch, with its invoice check, from running for
            // these three keys.
            updateBudgetData(dataEntities, operationKey);
            return;
        }
        //反审核校验提示 并 批量更新预算执行表
        if (StringUtils.equals(operationKey, "unaudit")) {
            // Looks for an invoice application whose contract number equals this bill's number.
            for (DynamicObject bill : dataEntities) {
                String billNo = bill.getString("billno");
                boolean isInvoiceExist = QueryServiceHelper.exists("sim_original_bill",
                        new QFilter[]{new QFilter("contractno", "=", billNo)});
                if (isInvoiceExist) {
                    //拼接提示
                    String warnMsg = String.format(ResManager.loadKDString("%s：收入合同结算单已存在开票申请记录，反审核可能会对财务做账产生影响，请确认是否继续反审核？",
                            "InContractFinalSettleOp_1", "pmgt-pmct-opplugin", new Object[0]), billNo);
                    // 获取二次确认的结果，getOption获取当前请求参数
                    String confirmResultString = getOption().getVariableValue("interactionconfirmresult", "");
                    // 将confirmResultString转换为InteractionConfirmResult对象
                    InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
                    // 判断用户在二次确认弹出框的选择
                    if (!confirmResult.getResults().containsKey(INCONTRACTSETTLEAFTERINVOICECTRL)) {
                        // 下面代码是第一次请求，构造出一个InteractionContext对象添加到KDInteractionException中
                        InteractionContext interactionContext = new InteractionContext();
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setMessage(warnMsg);
                        errorInfo.setLevel(ErrorLevel.Warning);
                        interactionContext.addOperateInfo(errorInfo);
                        throw new KDInteractionException(INCONTRACTSETTLEAFTERINVOICECTRL, interactionContext);
                    }
                }
            }

            // Budget data is posted only after every bill has passed the invoice check.
            updateBudgetData(dataEntities, operationKey);
        }

    }

    /**
     * For each bill, picks the project approvals that give the target currencies, then calls the
     * helper that matches the operation. Bills with no entries, or with no matching approvals,
     * post nothing.
     */
    protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
        for (DynamicObject bill : entities) {
            DynamicObject contract = bill.getDynamicObject("contract");
            // The project is read from the bill's contract reference before the contract is
            // reloaded in full.
            DynamicObject project = contract.getDynamicObject("project");
            // Full reload so the multipartsettlement flag is read from the stored contract.
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            if (entryEntity.isEmpty()) {
                continue;
            }
            DynamicObject[] proApps = null;
            boolean multipartSettlement = contract.getBoolean("multipartsettlement");
            if (multipartSettlement) {
                // With multi-part settlement, approvals come from the distinct projects of the
                // entries' budget items rather than the contract's project.
                Set<Object> proIdSet = getProIdSetWithMultiSettle(bill);
                proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "pro,org,currencyfield", new QFilter[]{new QFilter("pro", "in", proIdSet)});
            } else if (project != null) {

                proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "pro,org,currencyfield", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
            }
            if (proApps != null && proApps.length > 0) {
                // Amounts converted to each project's currency through the approvals, and a second
                // map at rate one that keeps contract currency.
                Map<String, BigDecimal> projectAmountMap = buildBudgetAmountMap(bill, proApps);
                Map<String, BigDecimal> contractAmountMap = buildBudgetAmountMap(bill, BigDecimal.ONE);
                if (StringUtils.equals(operationKey, "submit")) {
                    PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_infinalsettle")
                            .billNo(bill.getString("billno"))
                            .billName(bill.getString("name"))
                            .creator(bill.getDynamicObject("creator"))
                            .createDate(bill.getDate("createtime"))
                            .id(bill.getLong("id"))
                            .contractId(contract.getPkValue().toString())
                            .amountType(PerformAmountTypeEnum.CONTRACT)
                            .contractCurrency(bill.getDynamicObject("currency"))
                            .build();
                    // Submit records the bill identity, creator details and contract currency
                    // along with both maps.
                    BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "unsubmit")) {
                    PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_infinalsettle")
                            .id(bill.getLong("id"))
                            .contractId(contract.getPkValue().toString())
                            .amountType(PerformAmountTypeEnum.CONTRACT).build();
                    // Unsubmit needs only the form, bill id, contract id and amount type to locate
                    // the earlier submit record.
                    BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "audit")) {
                    PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_infinalsettle")
                            .billNo(bill.getString("billno"))
                            .billName(bill.getString("name"))
                            .creator(bill.getDynamicObject("creator"))
                            .createDate(bill.getDate("createtime"))
                            .auditor(bill.getDynamicObject("auditor"))
                            .auditDate(bill.getDate("auditdate"))
                            .id(bill.getLong("id"))
                            .contractId(contract.getPkValue().toString())
                            .amountType(PerformAmountTypeEnum.CONTRACT).build();
                    // Audit adds the auditor and audit date to the submit details.
                    BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "unaudit")) {
                    // Unaudit passes the identifiers directly instead of building a
                    // PerformBillInfo.
                    BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap, "pmct_infinalsettle", bill.getLong("id"),
                            contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
                }
            }
        }
    }

    /**
     * 获取汇率
     */
    protected BigDecimal getExchangeRate(DynamicObject bill, DynamicObject project) {
        // Rate from the first argument's currency to the project's currency. Same currency gives
        // 1. A project currency equal to the standard currency gives the record's stored
        // exchangerate. Otherwise the organisation's rate table is used at createtime, with 1 if
        // the org, a currency or the table is missing. Example: project in the standard currency
        // and stored rate 7.1 gives 7.1.
        DynamicObject org = project.getDynamicObject("org");
        // 项目币种
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");
        // 合同币种
        DynamicObject contractCurrency = bill.getDynamicObject("currency");
        // 合同币种本位币
        DynamicObject stdCurrency = bill.getDynamicObject("stdcurrency");
        if (proCurrency != null && contractCurrency != null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            return BigDecimal.ONE;
        }
        if (proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            return bill.getBigDecimal("exchangerate");
        }
        BigDecimal exchangeRate = BigDecimal.ONE;
        // Only here is a rate table consulted, so a lookup failure cannot affect the two direct
        // cases above.
        if (org != null && proCurrency != null && contractCurrency != null) {
            DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
            if (exRateTable != null) {
                exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"), proCurrency.getLong("id"),
                        exRateTable.getLong("id"), bill.getDate("createtime"));
            }
        }
        return exchangeRate;
    }

    /**
     * 构建预算执行数据 且负数也减少执行金额
     *
     * @param bill         数据包
     * @param exchangeRate 汇率
     * @return 预算执行数据
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        // Sums negated itemsubamount per budget item id times a single rate. Example: entries of
        // 100 and 50 on one item at rate 1 give -150. Entries with no budget item or a zero amount
        // are skipped.
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            //收款发生额这里取负数
            BigDecimal amount = entry.getBigDecimal("itemsubamount").negate();
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            if (budget == null || amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
            if (budgetAmount == null) {
                budgetAmount = BigDecimal.ZERO;
            }
            // Keys are budget item ids as strings, so entries on the same item accumulate into one
            // total.
            budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
        }
        return budgetAmountMap;
    }


    /**
     * 构建预算执行数据
     *
     * @param bill    数据包
     * @param proApps 项目审批表数据
     * @return 预算执行数据
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, DynamicObject[] proApps) {
        // Builds one exchange rate per approved project, then sums each entry's converted amount
        // per budget item. Entries whose budget item's project has no approval are skipped.
        DynamicObject contract = bill.getDynamicObject("contract");
        // The contract is reloaded under the pmct_outcontract entity, and that record is what
        // getExchangeRate reads the currency, standard currency, stored rate and creation time
        // from.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(proApps.length);
        for (DynamicObject proApp : proApps) {
            //拿单据中的汇率信息，如果有多项目，就取项目对应的汇率信息。
            BigDecimal exchangeRate = getExchangeRate(contract, proApp);
            DynamicObject pro = proApp.getDynamicObject("pro");
            // Keyed by project id; if several approvals share a project, the last one's rate wins.
            exchangeRateMap.put(pro.getPkValue(), exchangeRate);
        }
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>(entryentity.size());
        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("itemsubamount").negate();
            // 过滤掉非法数据
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            // Example: a budget item whose project has no approval is skipped, as is a zero
            // amount.
            if (budget == null || !exchangeRateMap.containsKey(budget.getDynamicObject("project").getPkValue()) || amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                // 预算条目或金额为空的，不用执行
                continue;
            }
            BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
            if (budgetAmount == null) {
                budgetAmount = BigDecimal.ZERO;
            }
            DynamicObject project = budget.getDynamicObject("project");
            // Example: itemsubamount 200 with a project rate of 0.5 adds -100 to that budget
            // item's total.
            budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRateMap.get(project.getPkValue()))));
        }
        return budgetAmountMap;
    }

    /**
     * Returns the distinct project ids of the bill's budget items when the stored contract is
     * multi-part settled, and an empty set otherwise. Entries without a budget item are ignored.
     */
    private Set<Object> getProIdSetWithMultiSettle(DynamicObject bill) {
        Set<Object> proIdSet = new HashSet<>(1);
        DynamicObject contract = bill.getDynamicObject("contract");
        // Reloads the contract to re-read the multipartsettlement flag, independent of the
        // caller's check.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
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
                // The set collapses entries that share a project into one id for the "in" filter.
                proIdSet.add(budgetProject.getPkValue());
            }
        }
        return proIdSet;
    }


    /**
     * 校验税率
     */
    protected boolean validateRate(DynamicObject bill) {
        // A bill without a contract passes.
        DynamicObject contract = bill.getDynamicObject("contract");
        if (contract == null) {
            return true;
        }
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        // Single-rate bills compare the rate value inside the contract's latest tax rate reference
        // with the bill's tax rate reference. Multi-rate bills compare the contract's latest
        // average rate with the bill's average rate.
        boolean isMultiRate = bill.getBoolean("ismultirate");
        boolean isLastRate = true;
        if (!isMultiRate) {
            DynamicObject contractRateDyn = contract.getDynamicObject("lsttaxrate");
            DynamicObject settleRateDyn = bill.getDynamicObject("taxrate");
            // When either side is null, the check is treated as passed.
            if (contractRateDyn != null && settleRateDyn != null) {
                BigDecimal contractRate = contractRateDyn.getBigDecimal("taxrate");
                BigDecimal settleRate = settleRateDyn.getBigDecimal("taxrate");
                // compareTo ignores scale, so 0.13 and 0.130 count as equal.
                if (contractRate.compareTo(settleRate) != 0) {
                    isLastRate = false;
                }
            }
        } else {
            BigDecimal contractAvgRate = contract.getBigDecimal("lstavgtaxrate");
            BigDecimal settleAvgRate = bill.getBigDecimal("avgtaxrate");
            if (contractAvgRate != null && settleAvgRate != null) {
                if (contractAvgRate.compareTo(settleAvgRate) != 0) {
                    isLastRate = false;
                }
            }

        }
        // True when the rates match or a side was missing; the caller reports an error only for
        // false.
        return isLastRate;
    }

}
