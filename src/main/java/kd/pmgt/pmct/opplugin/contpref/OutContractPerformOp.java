/*
 * Handles outgoing-contract progress bills: it writes a performed amount back to the
 * pmct_outcontract record and keeps project budget occupation in step with submit, unsubmit, audit
 * and unaudit. reverseWritingToContract sets the contract's performtaxamount to the signed entry
 * total on audit and to zero on other keys. beginOperationTransaction passes the whole batch to
 * updateBudgetData for those four keys. updateBudgetData acts only for projects outside the new
 * budget control, building a converted and an unconverted per-budget-item map for
 * BudgetValidateAndUpdateHelper.
 */
package kd.pmgt.pmct.opplugin.contpref;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.common.enums.DirectionEnum;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

/**
 * 进度登记-进度单
 */
public class OutContractPerformOp extends AbstractReverseWritingPmctContractOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Besides the contract and entry fields, these keys load the header values that
        // PerformBillInfo and the currency handling read: bill number, name, creator, dates,
        // auditor and currency fields.
        super.onPreparePropertys(e);

        e.getFieldKeys().add("contract");// 合同
        e.getFieldKeys().add("paydirection");// 付款方向
        e.getFieldKeys().add("entryentity");// 进度/事物记录分录
        e.getFieldKeys().add("amount");// 当次完成工作/形象/事物本位币未税金额
        e.getFieldKeys().add("isclaim");
        e.getFieldKeys().add("issettle");// 是否签收，事物记录分类需要，入账不需要
        e.getFieldKeys().add("seq");

        e.getFieldKeys().add("budgetitem");// 预算项目id
        e.getFieldKeys().add("id");// 主键
        e.getFieldKeys().add("currency");// 合同币别
        e.getFieldKeys().add("stdcurrency");// 本位币币别
        e.getFieldKeys().add("exchangerate");// 汇率
        e.getFieldKeys().add("creator");// 创建人
        e.getFieldKeys().add("createtime");// 创建日期
        e.getFieldKeys().add("auditor");// 审核人
        e.getFieldKeys().add("auditdate");// 审核日期
        e.getFieldKeys().add("billno");// 单据编号
        e.getFieldKeys().add("name");// 单据名称
        e.getFieldKeys().add("isneedsettle");//是否需要结算
        e.getFieldKeys().add("entryentity.seq");//分录序号
    }

    /**
     * 进度登记反写至合同
     * @param opkey 动作key
     * @param performrecords 当前操作的单据
     */
    @Override
    public void reverseWritingToContract(String opkey, DynamicObject performrecords) {
        // 获取对应合同
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(
            performrecords.getDynamicObject("contract").getPkValue(),
            "pmct_outcontract", "performtaxamount");

        // Only performtaxamount is loaded and saved. Audit writes the signed total, and any other
        // key, such as unaudit, sets it to zero regardless of its previous value.
        if (StringUtils.equalsIgnoreCase("audit", opkey)) {
            BigDecimal amount = getTotalPerformTaxAmount(performrecords);
            contract.set("performtaxamount", amount);
        } else {
            contract.set("performtaxamount", BigDecimal.ZERO);
        }

        SaveServiceHelper.save(new DynamicObject[] {contract});
    }

    /**
     * Rows with isclaim set are skipped. A row with no pay item adds, an ADD pay item adds, a SUB
     * pay item subtracts, and any other direction is ignored. Example: 200 with no pay item, 40
     * SUB and 10 with some other direction give 160. No rows give zero.
     */
    private BigDecimal getTotalPerformTaxAmount(DynamicObject source) {
        // 获取明细分录
        DynamicObjectCollection entry = source.getDynamicObjectCollection("entryentity");
        BigDecimal amount = BigDecimal.ZERO;
        // 循环分录
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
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
     * 重写onAddValidators 增加进度登记校验器
     * 
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Only PerformValidator is registered on top of the parent's validators.
        e.addValidator(new PerformValidator());
    }

    // 预算更新
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        String operationKey = e.getOperationKey();

        DynamicObject[] dataEntities = e.getDataEntities();
        // No bill type is checked here, so every bill in the batch goes to the budget update for
        // these four keys. Other keys leave the budget unchanged.
        if (StringUtils.equals(operationKey, "submit") || StringUtils.equals(operationKey, "unsubmit")
            || StringUtils.equals(operationKey, "audit") || StringUtils.equals(operationKey, "unaudit")) {
            // 更新预算
            updateBudgetData(dataEntities, operationKey);
        }
    }

    /**
     * 更新占用预算
     * 
     * @param entities
     */
    protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
        for (DynamicObject bill : entities) {
            // The project comes from the bill's contract reference before that reference is
            // replaced by a full load of pmct_outcontract.
            DynamicObject contract = bill.getDynamicObject("contract");
            DynamicObject project = contract.getDynamicObject("project");
            contract =
                BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            boolean isOpenedContract = contract.getBoolean("openedcontract");
            // The bill is passed over when there is no project or the contract is open-ended. The
            // multi-contract flag is not read on this side.
            if (project != null) {// 项目存在
                // 开口合同为是时，不进行预算控制
                if (!isOpenedContract) {
                    // Projects for which checkIsNewProBudgetCtrl returns true get no update here.
                    // The project pk is cast to Long, so it has to be a Long.
                    boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long)project.getPkValue());
                    if (!isNew) {
                        // 获取项目立项单的预算控制币别字段以及项目编制组织
                        DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "org,currencyfield",
                            new QFilter[] {new QFilter("pro", "=", project.getPkValue())});
                        // Without a project approval there is no org or budget currency, so the
                        // bill is skipped. With several approvals only the first returned is used.
                        if (proApp == null || proApp.length == 0) {
                            continue;
                        }
                        // The project map holds amounts converted to the approval currency, and
                        // the contract map holds the same rows at rate 1.
                        Map<String, BigDecimal> projectAmountMap = buildBudgetAmountMap(bill, getExchangeRate(contract, proApp[0]));
                        Map<String, BigDecimal> contractAmountMap = buildBudgetAmountMap(bill, BigDecimal.ONE);

                        if (StringUtils.equals(operationKey, "submit")) {
                            // 提交和重新提交更新
                            PerformBillInfo billInfo = new PerformBillInfoBuilder()
                                .formBillId("pmct_outperformrecords")
                                .billNo(bill.getString("billno")).billName(bill.getString("name"))
                                .creator(bill.getDynamicObject("creator")).createDate(bill.getDate("createtime")).id(bill.getLong("id"))
                                .contractId(contract.getPkValue().toString())
                                .contractCurrency(bill.getDynamicObject("currency")).amountType(PerformAmountTypeEnum.CONTRACT).build();
                            // The contract currency for submit is taken from the bill's own
                            // currency field, while the contract id comes from the reloaded
                            // contract.
                            BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
                        } else if (StringUtils.equals(operationKey, "unsubmit")) {
                            PerformBillInfo billInfo = new PerformBillInfoBuilder()
                                .formBillId("pmct_outperformrecords").id(bill.getLong("id"))
                                .contractId(contract.getPkValue().toString()).amountType(PerformAmountTypeEnum.CONTRACT).build();
                            BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
                        } else if (StringUtils.equals(operationKey, "audit")) {
                            PerformBillInfo billInfo = new PerformBillInfoBuilder()
                                .formBillId("pmct_outperformrecords")
                                .billNo(bill.getString("billno")).billName(bill.getString("name"))
                                .creator(bill.getDynamicObject("creator")).createDate(bill.getDate("createtime"))
                                .auditor(bill.getDynamicObject("auditor"))
                                .auditDate(bill.getDate("auditdate")).id(bill.getLong("id"))
                                .contractId(contract.getPkValue().toString()).amountType(PerformAmountTypeEnum.CONTRACT).build();
                            BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
                        } else if (StringUtils.equals(operationKey, "unaudit")) {
                            // Unaudit takes the form id, bill id, contract id and amount type
                            // directly instead of a PerformBillInfo.
                            BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap,
                                "pmct_outperformrecords", bill.getLong("id"),
                                contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
                        }
                    }
                }
            }
        }
    }

    /** 获取当前币别对预算控制币别的汇率 */
    protected BigDecimal getExchangeRate(DynamicObject bill, DynamicObject project) {
        // Callers pass the reloaded contract as bill and the approval row as project. If the
        // approval currency equals the contract currency, the rate is 1. If it equals the standard
        // currency, the rate is the contract's stored exchangerate. Otherwise the org's rate table
        // supplies the rate from contract currency to approval currency at the contract's
        // createtime, and the rate falls back to 1 when the org, a currency or the table is
        // missing.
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
                DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));// 汇率表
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
        // Sums amount times exchangeRate per budget item pk string. Rows with no budget item, a
        // null amount or a zero amount are skipped. Example at rate 7: rows A 10, A 5 and B 3 give
        // {A=105, B=21}. Iteration order of the HashMap carries no meaning.
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();

        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("amount");
            DynamicObject budget = entry.getDynamicObject("budgetitem");

            if ((budget != null) && (amount != null) && (amount.compareTo(BigDecimal.ZERO) != 0)) {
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
