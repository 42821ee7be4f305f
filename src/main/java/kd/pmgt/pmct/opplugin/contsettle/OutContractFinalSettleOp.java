/*
 * Handles operations on a final settlement bill for an outgoing contract: it checks the bill,
 * posts budget amounts and writes results back to the contract. The validators run on submit and
 * audit, checking that the tax rate still matches the contract, that the settled amount fits the
 * contract total under the contract type's control mode, and, on submit only, that the entry
 * amounts add up to the header amount. On submit, unsubmit, audit and unaudit, updateBudgetData
 * negates each entry's itemsubamount and totals it per budget item twice, once converted to
 * project currency and once in contract currency, then passes both maps to
 * BudgetValidateAndUpdateHelper. When given the audit or unaudit key, reverseWritingToContract
 * copies or clears the approved amounts on the contract and switches its status.
 */
package kd.pmgt.pmct.opplugin.contsettle;

import java.math.BigDecimal;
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
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

public class OutContractFinalSettleOp extends AbstractReverseWritingPmctContractOp {

    /**
     * Key of the contract's status reference, set in both branches of reverseWritingToContract.
     */
    private static final String CONTRACTSTATUS = "contractstatus";
    /**
     * Property list for the contract load in reverseWritingToContract; it names exactly the three
     * contract fields that method sets.
     */
    private String selectPro = "appamount, apptaxamount, contractstatus";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("contract");
        e.getFieldKeys().add("appamount");
        e.getFieldKeys().add("apptaxamount");
        e.getFieldKeys().add("taxamount");
        e.getFieldKeys().add("tempcontstatus");
        e.getFieldKeys().add("paydirection");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("budgetitem");
        e.getFieldKeys().add("itemsubamount");
        e.getFieldKeys().add("itemappamount");
        e.getFieldKeys().add("itemamount");
        e.getFieldKeys().add("itempayaomunt");
        e.getFieldKeys().add("itemsettaomunt");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("stdcurrency");
        e.getFieldKeys().add("exchangerate");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("project");
        //税率字段 存在主表
        e.getFieldKeys().add("taxrate");
        // avgtaxrate and ismultirate decide which comparison validateRate makes.
        e.getFieldKeys().add("avgtaxrate");
        e.getFieldKeys().add("ismultirate");
    }


    @Override
    public void reverseWritingToContract(String opkey, DynamicObject finalSettle) {

        DynamicObject contract = BusinessDataServiceHelper.loadSingle(finalSettle.getDynamicObject("contract").getPkValue(), "pmct_outcontract", selectPro);

        if (StringUtils.equals("audit", opkey)) {
            // 处理合同金额和合同状态
            contract.set("appamount", finalSettle.getBigDecimal("appamount"));
            contract.set("apptaxamount", finalSettle.getBigDecimal("apptaxamount"));
            // The closed status record is looked up by its number, and only its id is loaded,
            // which is enough to set the reference.
            QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.CLOSED.getValue());
            DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
            contract.set(CONTRACTSTATUS, contStatusObj);
        } else if (StringUtils.equals("unaudit", opkey)) {
            // Unaudit zeroes the approved amounts rather than restoring earlier values.
            contract.set("appamount", BigDecimal.ZERO);
            contract.set("apptaxamount", BigDecimal.ZERO);
            DynamicObject tempContStatus = finalSettle.getDynamicObject("tempcontstatus");
            // tempcontstatus holds the status to restore; without one the contract falls back to
            // the running status record.
            if (tempContStatus == null) {
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.RUNNING.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper.loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                contract.set(CONTRACTSTATUS, contStatusObj);
            } else {
                contract.set(CONTRACTSTATUS, tempContStatus);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{contract});
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new FinalSettleValidator());

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                // Rate and amount checks run only for submit and audit.
                if (StringUtils.equals(key, "submit") || StringUtils.equals(key, "audit")) {
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    if (dataEntities != null) {
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject bill = dataEntity.getDataEntity();

                            //校验税率
                            boolean result = validateRate(bill);
                            // A rate mismatch records an error but still lets the amount check
                            // below run for the same bill.
                            if (!result) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("合同税率已变更，请重新打开单据进行调整。", "OutContractFinalSettleOp_3", "pmgt-pmct-opplugin", new Object[0]));
                            }


                            DynamicObject contract = bill.getDynamicObject("contract");
                            DynamicObject contractType = contract.getDynamicObject("contracttype");
                            // The contract type is reloaded in full by its key so that
                            // ammountcontrolsettle can be read.
                            contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
                            String amountControlSettleParam = contractType.getString("ammountcontrolsettle");
                            // Remind control only warns: with taxamount 100 and apptaxamount 120,
                            // amountCompare returns -1 and a warning is added. Any other control
                            // value skips the amount check.
                            if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControlSettleParam)) {
                                int compare = amountCompare(bill);
                                if (compare < 0) {
                                    this.addWarningMessage(dataEntity, ResManager.loadKDString("决算金额已超过合同总金额。", "OutContractFinalSettleOp_2", "pmgt-pmct-opplugin", new Object[0]));
                                }
                                continue;
                            } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControlSettleParam)) {
                                int compare = amountCompare(bill);
                                if (compare < 0) {
                                    // Strict control throws instead of flagging one entity, so the
                                    // whole validation stops at the first bill over the limit.
                                    throw new KDBizException(ResManager.loadKDString("决算金额已超出合同总金额。", "OutContractFinalSettleOp_1", "pmgt-pmct-opplugin", new Object[0]));
                                }
                                continue;
                            }
                        }
                    }
                }
                // The entry sum check applies to submit only, not audit.
                if (StringUtils.equals(key, "submit")) {
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    if (dataEntities != null) {
                        // sum is reassigned for each bill, so no total carries over between bills.
                        BigDecimal sum = BigDecimal.ZERO;
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject bill = dataEntity.getDataEntity();
                            bill.getDynamicObject("contract");
                            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
                            // Bills with no entries skip the check entirely.
                            if (!entryentity.isEmpty()) {
                                // 获取结算预算分摊分录合同审定含税金额汇总值
                                sum = entryentity.stream().map(o -> o.getBigDecimal("itemappamount")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
                                // 获取含税总金额value
                                BigDecimal apptaxamount = bill.getBigDecimal("apptaxamount");
                                // compareTo ignores scale, so 100.00 and 100 count as equal;
                                // entries of 60 and 40 against a header of 99 fail.
                                if (sum.compareTo(apptaxamount) != 0) {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("合同审定含税总金额与预算分摊分录合同审定含税金额汇总值不等，无法提交，请修改。", "OutContractFinalSettleOp_6", "pmgt-pmct-opplugin", new Object[0]));
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (StringUtils.equals(operationKey, "submit")
                || StringUtils.equals(operationKey, "unsubmit")
                || StringUtils.equals(operationKey, "audit")
                || StringUtils.equals(operationKey, "unaudit")) {
            updateBudgetData(dataEntities, operationKey);
        }
    }

    /**
     * For each bill, works out which project approvals apply, builds the two amount maps and calls
     * the BudgetValidateAndUpdateHelper method for operationKey. Bills without entries, or whose
     * project uses new budget control, are skipped.
     */
    protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
        for (DynamicObject bill : entities) {
            DynamicObject contract = bill.getDynamicObject("contract");
            DynamicObject project = contract.getDynamicObject("project");

            // The contract is reloaded in full to read multipartsettlement and, later, its primary
            // key.
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");

            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            if (entryEntity.isEmpty()) {
                continue;
            }

            DynamicObject[] proApps = null;
            boolean multipartSettlement = contract.getBoolean("multipartsettlement");
            // For multipart settlement the projects come from the entries' budget items, and only
            // projects not under new budget control keep their approvals.
            if (multipartSettlement) {
                Set<Object> proIdSet = getProIdSetWithMultiSettle(bill);
                // Ids go through toString and Long.valueOf because checkIsNewProBudgetCtrl takes a
                // Long.
                Set<Object> oldProIdSet = proIdSet.stream().map(Object::toString).map(Long::valueOf)
                        .filter(proId -> !ProBudgetControlHelper.checkIsNewProBudgetCtrl(proId))
                        .collect(Collectors.toSet());

                proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "pro,org,currencyfield", new QFilter[]{
                        new QFilter("pro", "in", oldProIdSet)});

            }else if (project != null) {
                //启用新预算管控的项目不在此处更新
                boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long) project.getPkValue());
                // A project under new budget control skips the whole bill. With no project and no
                // multipart flag, proApps stays null and nothing is posted.
                if (isNew) {
                    continue;
                }

                proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "pro,org,currencyfield", new QFilter[]{
                        new QFilter("pro", "=", project.getPkValue())});

            }

            // With no matching approval records no budget call is made for this bill.
            if (proApps != null && proApps.length > 0) {

                // The first map holds project-currency amounts using per-project rates; the second
                // uses rate one, so it stays in contract currency.
                Map<String, BigDecimal> projectAmountMap = buildBudgetAmountMap(bill, proApps);
                Map<String, BigDecimal> contractAmountMap = buildBudgetAmountMap(bill, BigDecimal.ONE);

                if (StringUtils.equals(operationKey, "submit")) {
                    // Submit passes the full bill description, including creator, create time and
                    // currency.
                    PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_outfinalsettle")
                            .billNo(bill.getString("billno"))
                            .billName(bill.getString("name"))
                            .creator(bill.getDynamicObject("creator"))
                            .createDate(bill.getDate("createtime"))
                            .id(bill.getLong("id"))
                            .contractId(contract.getPkValue().toString())
                            .amountType(PerformAmountTypeEnum.CONTRACT)
                            .contractCurrency(bill.getDynamicObject("currency"))
                            .build();

                    BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "unsubmit")) {
                    // Unsubmit identifies the bill and contract only.
                    PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_outfinalsettle")
                            .id(bill.getLong("id"))
                            .contractId(contract.getPkValue().toString())
                            .amountType(PerformAmountTypeEnum.CONTRACT)
                            .build();

                    BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "audit")) {
                    // Audit adds auditor and audit date, but not the contract currency.
                    PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_outfinalsettle")
                            .billNo(bill.getString("billno"))
                            .billName(bill.getString("name"))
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
                    // Unaudit passes the identifiers directly instead of building a
                    // PerformBillInfo.
                    BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap,
                            "pmct_outfinalsettle", bill.getLong("id"),
                            contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
                }

            }
        }
    }

    /**
     * Gives the rate from contract currency to project currency. The first parameter receives the
     * reloaded contract and the second a project approval record, and the checks run in order. If
     * the currencies are the same the rate is one. If the project currency is the standard
     * currency, the stored exchangerate is used: for a USD contract with CNY as standard and
     * project currency, that stored rate is returned.
     */
    protected BigDecimal getExchangeRate(DynamicObject bill, DynamicObject project) {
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

        // Otherwise the rate is looked up in the org's rate table as of createtime, and stays one
        // when the org, either currency or the table is missing.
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
     * Totals negated itemsubamount per budget item key, times a single rate: entries of 50 and 30
     * on one item at rate one give -80. Entries with no budget item or a zero amount are left out.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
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
     * Like the single-rate version, but each entry uses the rate of its budget item's project.
     * Entries whose project has no loaded approval are dropped, and this is how multipart projects
     * under new budget control drop out.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, DynamicObject[] proApps) {

        DynamicObject contract = bill.getDynamicObject("contract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");

        // Rates are keyed by project pk; a second approval for the same project overwrites the
        // first. An entry of 10 under a project rated 7 adds -70.
        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(proApps.length);
        for (DynamicObject proApp : proApps) {
            BigDecimal exchangeRate = getExchangeRate(contract, proApp);
            DynamicObject pro = proApp.getDynamicObject("pro");
            exchangeRateMap.put(pro.getPkValue(), exchangeRate);
        }

        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>(entryentity.size());
        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("itemsubamount").negate();
            DynamicObject budget = entry.getDynamicObject("budgetitem");

            if (budget != null && exchangeRateMap.containsKey(budget.getDynamicObject("project").getPkValue()) && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                DynamicObject project = budget.getDynamicObject("project");
                budgetAmountMap.put(budget.getPkValue().toString(),
                        budgetAmount.add(amount.multiply(exchangeRateMap.get(project.getPkValue()))));
            }

        }
        return budgetAmountMap;
    }


    /**
     * Compares taxamount, the contract total, with apptaxamount, the settled total. A negative
     * result means the settlement exceeds the contract.
     */
    protected int amountCompare(DynamicObject settleBill) {

        BigDecimal contractAmount = settleBill.getBigDecimal("taxamount");
        BigDecimal appTaxAmount = settleBill.getBigDecimal("apptaxamount");
        // -1小于 0等于 1大于
        return contractAmount.compareTo(appTaxAmount);
    }

    /**
     * 获取分拆结算单据对应项目Id集合
     *
     * @param bill 分拆结算单据
     * @return 项目Id集合
     */
    private Set<Object> getProIdSetWithMultiSettle(DynamicObject bill) {
        // Stays empty when the reloaded contract is not multipart, even though updateBudgetData
        // calls this only after checking that flag.
        Set<Object> proIdSet = new HashSet<>(1);

        DynamicObject contract = bill.getDynamicObject("contract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        if (multipartSettlement) {
            // 分拆结算单据
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            proIdSet = new HashSet<>(entryEntity.size());
            for (DynamicObject entry : entryEntity) {
                DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
                if (budgetItem == null) {
                    continue;
                }
                DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                // Budget items under the same project add one id, since the set drops duplicates.
                proIdSet.add(budgetProject.getPkValue());
            }
        }
        return proIdSet;
    }

    /**
     * 校验税率
     *
     * @param bill 结算单据
     * @return 是否通过校验
     */
    protected boolean validateRate(DynamicObject bill) {
        DynamicObject contract = bill.getDynamicObject("contract");
        // A bill with no contract passes the check.
        if (contract == null) {
            return true;
        }
        //检查合同税率是否变更
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        boolean isMultiRate = bill.getBoolean("ismultirate");
        //是否使用最新税率
        boolean isLastRate = true;

        // A single-rate bill compares the taxrate values of the contract's lsttaxrate record and
        // the bill's taxrate record: 13 against 9 fails.
        if (!isMultiRate) {
            DynamicObject contractRateDyn = contract.getDynamicObject("lsttaxrate");
            DynamicObject settleRateDyn = bill.getDynamicObject("taxrate");
            if (contractRateDyn != null && settleRateDyn != null) {
                BigDecimal contractRate = contractRateDyn.getBigDecimal("taxrate");
                BigDecimal settleRate = settleRateDyn.getBigDecimal("taxrate");
                if (contractRate.compareTo(settleRate) != 0) {
                    isLastRate = false;
                }
            }
        } else {
            // A multi-rate bill compares the contract's lstavgtaxrate with the bill's avgtaxrate.
            // In both branches, a missing value on either side counts as a pass.
            BigDecimal contractAvgRate = contract.getBigDecimal("lstavgtaxrate");
            BigDecimal settleAvgRate = bill.getBigDecimal("avgtaxrate");
            if (contractAvgRate != null && settleAvgRate != null) {
                if (contractAvgRate.compareTo(settleAvgRate) != 0) {
                    isLastRate = false;
                }
            }
        }
        return isLastRate;
    }

}
