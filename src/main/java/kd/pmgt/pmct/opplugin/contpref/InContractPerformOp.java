/*
 * Handles income-contract progress bills: it writes a performed amount back to the contract,
 * checks settle rows on submit, and keeps project budget occupation in step with the bill's
 * status. reverseWritingToContract receives an operation key and one bill. It loads only the
 * contract's performtaxamount and sets it to the signed entry total on audit, or to zero on any
 * other key. beginOperationTransaction sends submit, unsubmit, audit and unaudit on
 * pmct_inperformrecords bills to updateBudgetData. updateBudgetData builds two per-budget-item
 * amount maps, one converted to the project approval's currency by getExchangeRate and one at rate
 * 1, and hands both to BudgetValidateAndUpdateHelper.
 */
package kd.pmgt.pmct.opplugin.contpref;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.common.enums.DirectionEnum;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

/**
 * 进度登记-入账单
 */
public class InContractPerformOp extends AbstractReverseWritingPmctContractOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The parent's field keys are kept, and the keys below add the contract, the entry rows
        // and the row amount, claim, settle, pay-item and budget-item fields that the total, the
        // validator and the budget maps read.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("contract");//合同
        e.getFieldKeys().add("entryentity");//进度/事物记录分录
        e.getFieldKeys().add("amount");//当次完成工作/形象/事物本位币未税金额
        e.getFieldKeys().add("isclaim");
        e.getFieldKeys().add("issettle");//是否签收，事物记录分类需要，入账不需要
        e.getFieldKeys().add("paydirection");

        e.getFieldKeys().add("name");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("modifytime");
        e.getFieldKeys().add("modifytime");
        e.getFieldKeys().add("isneedsettle");//是否需要结算
        e.getFieldKeys().add("contpayitem");//合同支付项
        e.getFieldKeys().add("budgetitem");//预算项目
    }

    /**
     * Only the performtaxamount field of the pmct_incontract record is loaded and saved, so other
     * contract fields keep their stored values. On audit the field gets the total from
     * getTotalPerformTaxAmount. Any other key, such as unaudit, sets it to zero whatever it held
     * before.
     */
    @Override
    public void reverseWritingToContract(String opKey, DynamicObject performRecords) {
        // 获取对应合同
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(performRecords.getDynamicObject("contract").getPkValue(),
            "pmct_incontract", "performtaxamount");

        if (StringUtils.equalsIgnoreCase("audit", opKey)) {
            BigDecimal amount = getTotalPerformTaxAmount(performRecords);
            contract.set("performtaxamount", amount);
        } else {
            contract.set("performtaxamount", BigDecimal.ZERO);
        }

        SaveServiceHelper.save(new DynamicObject[] {contract});
    }

    /**
     * Sums the amount of every row whose isclaim is not set, taking the sign from the row's
     * contract pay item. A row with no pay item adds, ADD adds, SUB subtracts, and any other
     * direction is left out. Example: 100 with no pay item, 30 ADD, 20 SUB and 50 with isclaim set
     * give 100 + 30 - 20 = 110. An empty entry list gives zero.
     */
    private BigDecimal getTotalPerformTaxAmount(DynamicObject source) {
        // 获取明细分录
        DynamicObjectCollection entry = source.getDynamicObjectCollection("entryentity");
        BigDecimal amount = BigDecimal.ZERO;

        for (DynamicObject row : entry) {
            // 是否为客户签认
            if (!row.getBoolean("isclaim")) {
                DynamicObject contractPayItem = row.getDynamicObject("contpayitem");
                if (contractPayItem != null) {
                    String direction = contractPayItem.getString("direction");
                    if (DirectionEnum.ADD.getValue().equals(direction)) {
                        //支出金额 = 加
                        amount = amount.add(row.getBigDecimal("amount"));
                    } else if (DirectionEnum.SUB.getValue().equals(direction)) {
                        //支出冲减金额 = 减
                        amount = amount.subtract(row.getBigDecimal("amount"));
                    }
                } else {
                    amount = amount.add(row.getBigDecimal("amount"));
                }
            }

        }
        return amount;
    }

    /**
     * Registers PerformValidator plus an inline validator. The inline validator acts only on the
     * submit key and requires a contract pay item on every entry row ticked as needing settlement.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PerformValidator());

        //校验结算时必须选择合同支付项
        e.addValidator(new AbstractValidator() {
            public void validate() {
                String operateKey = this.getOperateKey();
                if (StringUtils.equals("submit", operateKey)) {

                    // Each bill is checked on its own and gets at most one error message. A bill
                    // without a contract skips the row check entirely.
                    for (int i = 0; i < getDataEntities().length; i++) {
                        DynamicObject contract = dataEntities[i].getDataEntity().getDynamicObject("contract");
                        boolean projectCostControl = false;
                        if (Objects.nonNull(contract)) {
                            DynamicObject project = contract.getDynamicObject("project");
                            if (project != null) {
                                DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval",
                                    "projectcostcontrol", new QFilter[] {new QFilter("pro", "=", project.getPkValue())});
                                if (proApp != null && proApp.length > 0) {
                                    projectCostControl = proApp[0].getBoolean("projectcostcontrol");
                                }
                            }

                            DynamicObjectCollection entryCollection =
                                dataEntities[i].getDataEntity().getDynamicObjectCollection("entryentity");
                            Set<Integer> reimbursedIndex = new HashSet<>(16);
                            for (int j = 0; j < entryCollection.size(); j++) {
                                DynamicObject entry = entryCollection.get(j);
                                //是否结算
                                boolean isNeedSettle = entry.getBoolean("isneedsettle");
                                //合同支付项
                                DynamicObject contPayItem = entry.getDynamicObject("contpayitem");

                                if (isNeedSettle && contPayItem == null) {
                                    // The row number is stored 1-based so the message matches the
                                    // row users see: index 0 is reported as row 1.
                                    reimbursedIndex.add(j + 1);
                                }

                            }

                            if (reimbursedIndex.size() > 0) {
                                // The set's array text, such as [2, 5], has its brackets turned
                                // into spaces, so " 2, 5 " fills the %s slot of the localised
                                // message.
                                this.addErrorMessage(dataEntities[i],
                                    String.format(ResManager.loadKDString("事物记录明细分录第%s行，勾选需要结算，必须选择合同支付项。",
                                        "InContractPerformOp_0", "pmgt-pmct-opplugin", new Object[0]),
                                        Arrays.toString(reimbursedIndex.toArray()).replace('[', ' ').replace(']', ' ')));
                            }
                        }

                    }
                }

            }
        });

    }

    // 预算更新
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // An empty batch does nothing. Otherwise the type of the first bill decides for the whole
        // batch, and the budget changes only for pmct_inperformrecords with one of the four status
        // keys.
        if (dataEntities.length > 0) {
            String type = e.getDataEntities()[0].getDynamicObjectType().getName();
            if ("pmct_inperformrecords".equals(type)
                && (StringUtils.equals(operationKey, "submit") || StringUtils.equals(operationKey, "unsubmit")
                    || StringUtils.equals(operationKey, "audit") || StringUtils.equals(operationKey, "unaudit"))) {
                // 更新预算
                updateBudgetData(dataEntities, operationKey);
            }
        }
    }

    /**
     * 更新占用预算
     *
     * @param entities
     */
    protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
        for (DynamicObject bill : entities) {
            // The project is read from the contract reference on the bill. That reference is then
            // replaced by a full load of pmct_incontract, whose openedcontract, ismulticontract,
            // currency, stdcurrency, exchangerate and createtime are used below.
            DynamicObject contract = bill.getDynamicObject("contract");
            DynamicObject project = contract.getDynamicObject("project");
            contract =
                BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
            boolean isOpenedContract = contract.getBoolean("openedcontract");
            boolean isMultiContract = contract.getBoolean("ismulticontract");
            // The budget changes only when the contract has a project, is neither open-ended nor
            // multi-contract, and a project approval row exists. Any other bill is passed over
            // with no budget update.
            if (project != null) {// 项目存在
                // 开口合同为是时，不进行预算控制
                if (!isOpenedContract && !isMultiContract) {
                    // 获取项目立项单的预算控制币别字段以及项目编制组织
                    DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval",
                        String.join(",", "org", "currencyfield"), new QFilter[] {new QFilter("pro", "=", project.getPkValue())});
                    // With no approval there is no org or budget currency, so the bill is skipped.
                    // With several matching approvals only the first one returned is used.
                    if (proApp == null || proApp.length == 0) {
                        continue;
                    }
                    // Both maps come from the same rows. The project map converts amounts into the
                    // approval's budget currency, and the contract map keeps them in contract
                    // currency at rate 1.
                    Map<String, BigDecimal> projectAmountMap = buildBudgetAmountMap(bill, getExchangeRate(contract, proApp[0]));
                    Map<String, BigDecimal> contractAmountMap = buildBudgetAmountMap(bill, BigDecimal.ONE);
                    if (StringUtils.equals(operationKey, "submit")) {
                        // 提交和重新提交更新
                        PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_inperformrecords").billNo(bill.getString("billno"))
                            .billName(bill.getString("name")).creator(bill.getDynamicObject("creator"))
                            .createDate(bill.getDate("createtime")).id(bill.getLong("id"))
                            .contractId(contract.getPkValue().toString()).contractCurrency(contract.getDynamicObject("currency"))
                            .amountType(PerformAmountTypeEnum.CONTRACT).build();
                        // Submit sends the bill number, name, creator, creation date and the
                        // reloaded contract's currency. Unsubmit sends only the ids, and audit
                        // adds the auditor and audit date.
                        BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
                    } else if (StringUtils.equals(operationKey, "unsubmit")) {
                        PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_inperformrecords").id(bill.getLong("id"))
                            .contractId(contract.getPkValue().toString()).amountType(PerformAmountTypeEnum.CONTRACT).build();
                        BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
                    } else if (StringUtils.equals(operationKey, "audit")) {
                        PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_inperformrecords").billNo(bill.getString("billno"))
                            .billName(bill.getString("name")).creator(bill.getDynamicObject("creator"))
                            .createDate(bill.getDate("createtime")).auditor(bill.getDynamicObject("auditor"))
                            .auditDate(bill.getDate("auditdate")).id(bill.getLong("id"))
                            .contractId(contract.getPkValue().toString()).amountType(PerformAmountTypeEnum.CONTRACT).build();
                        BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
                    } else if (StringUtils.equals(operationKey, "unaudit")) {
                        // Unaudit passes the form id, bill id, contract id and amount type
                        // directly instead of a PerformBillInfo.
                        BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap,
                            "pmct_inperformrecords", bill.getLong("id"),
                            contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
                    }
                }
            }
        }
    }

    /**
     * Callers pass the reloaded contract as bill and the approval row as project. The rate is 1
     * when the approval currency equals the contract currency. It is the contract's stored
     * exchangerate when the approval currency equals the standard currency. Otherwise it is the
     * rate from contract currency to approval currency in the org's exchange rate table, at the
     * contract's createtime. If the org, either currency or the table is missing, 1 is used.
     */
    protected BigDecimal getExchangeRate(DynamicObject bill, DynamicObject project) {
        DynamicObject org = project.getDynamicObject("org");
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");
        DynamicObject contractCurrency = bill.getDynamicObject("currency");
        DynamicObject stdCurrency = bill.getDynamicObject("stdcurrency");
        if (proCurrency != null && contractCurrency != null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            return BigDecimal.ONE;
        } else if (proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            return bill.getBigDecimal("exchangerate");
        } else {
            BigDecimal exchangeRate = BigDecimal.ONE;
            if (org != null && proCurrency != null && contractCurrency != null) {
                DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
                if (exRateTable != null) {
                    exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"), proCurrency.getLong("id"),
                        exRateTable.getLong("id"), bill.getDate("createtime"));
                }
            }
            return exchangeRate;
        }
    }

    /**
     * 构建拆分成本项目+金额对应预算项目的map（按相同预算科目汇总，并转换币别）
     * 
     * @param bill
     * @param exchangeRate
     * @return
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        // Groups rows by the budget item's pk string and sums amount times exchangeRate. Example
        // at rate 0.5: item A rows of 100 and 50 plus an item B row of 0 give {A=75}. B is absent
        // because rows with no budget item, a null amount or a zero amount are skipped. An empty
        // entry list gives an empty map. No rounding is done, so each product has the amount's
        // scale plus the rate's scale.
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();

        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            BigDecimal amount = entry.getBigDecimal("amount");
            DynamicObject budget = entry.getDynamicObject("budgetitem");

            if (budget != null && amount != null && (amount.compareTo(BigDecimal.ZERO) != 0)) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
            }
        }
        return budgetAmountMap;
    }
}
