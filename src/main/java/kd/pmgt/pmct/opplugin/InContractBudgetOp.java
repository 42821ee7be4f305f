/*
 * Keeps project and contract budgets in step with a main contract as it is submitted, unsubmitted,
 * audited or unaudited. onPreparePropertys lists the fields read later, onAddValidators adds
 * InContractBudgetValidator, and beginOperationTransaction passes the bills to updateBudgetData
 * for those four operations. For each qualifying bill, buildBudgetAmountMap produces amounts per
 * budget item twice: once converted by getExchangeRate into the project approval's currency, and
 * once at rate 1. Both maps go to BudgetValidateAndUpdateHelper, with the contract's own id
 * serving as both bill id and contract id. Whether the amounts come from list detail rows or from
 * the header's budget item depends on isonlist.
 */
package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.opplugin.validator.InContractBudgetValidator;

/**
 * 内容描述：主合同提交/审核时更新预算.
 */

public class InContractBudgetOp extends AbstractOperationServicePlugIn {
    /**
     * Lists the header, list detail and payment plan fields so that the bills given to the
     * transaction step have them loaded.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 综合，清单明细
        e.getFieldKeys().add("budgetitem");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("originaloftaxamount");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("stdcurrency");
        e.getFieldKeys().add("exchangerate");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("isonlist");
        e.getFieldKeys().add("listmodelentry");
        e.getFieldKeys().add("cmptype");
        e.getFieldKeys().add("sublistentry");
        e.getFieldKeys().add("listingbudgetitem");
        e.getFieldKeys().add("oftax");
        e.getFieldKeys().add("isleaf");
        e.getFieldKeys().add("budgetitem");
        e.getFieldKeys().add("originaloftaxamount");
        e.getFieldKeys().add("openedcontract");
        // 单据编号、名称、创建人
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("creator");
        // 审核
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("id");
        // 付款计划
        e.getFieldKeys().add("incontpayplanentry");
        e.getFieldKeys().add("payamount");
        e.getFieldKeys().add("customer");
        e.getFieldKeys().add("paytype");
        e.getFieldKeys().add("paymethod");
        e.getFieldKeys().add("payway");
        e.getFieldKeys().add("paypercent");
        e.getFieldKeys().add("planpaytime");
        e.getFieldKeys().add("remarks");
    }

    /**
     * The platform checks registered validators before the transaction stage, so bills rejected by
     * this validator are not among those whose budgets are updated.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new InContractBudgetValidator());
    }

    /**
     * Runs inside the operation's transaction, so budget changes commit or roll back with the
     * contract. Other operation keys leave budgets alone, so the switch in updateBudgetData only
     * ever sees a key it handles.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        if (StringUtils.equals(operationKey, "submit")
                || StringUtils.equals(operationKey, "unsubmit")
                || StringUtils.equals(operationKey, "audit")
                || StringUtils.equals(operationKey, "unaudit")) {
            updateBudgetData(entities, operationKey);
        }
    }

    protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
        for (DynamicObject bill : entities) {
            DynamicObject project = bill.getDynamicObject("project");
            boolean isOpenedContract = bill.getBoolean("openedcontract");
            boolean multiPartSettlement = bill.getBoolean("multipartsettlement");
            // Budgets are touched only for contracts that have a project and are neither opened
            // contracts nor flagged multipartsettlement; any other bill is skipped.
            if (project != null && !isOpenedContract && !multiPartSettlement) {
                DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "org,currencyfield", new QFilter[]{
                        new QFilter("pro", "=", project.getPkValue())});
                // A project without an approval record gives no target currency, so the bill is
                // skipped; when there are several records, the first one is used.
                if (proApp == null || proApp.length == 0)
                    continue;
                DynamicObject projectApproval = proApp[0];
                //项目方预算金额：按项目立项币别换算
                Map<String, BigDecimal> projectAmountMap = buildBudgetAmountMap(bill,
                        getExchangeRate(bill, projectApproval));
                //主合同方预算金额
                Map<String, BigDecimal> contractAmountMap = buildBudgetAmountMap(bill, BigDecimal.ONE);
                // Every case passes the main contract form id and the CONTRACT amount type, and
                // uses the bill's own id as the contract id. Submit also sends the contract
                // currency, and audit adds the auditor and audit date.
                switch (operationKey) {
                    case "submit":
                            PerformBillInfo billInfo = new PerformBillInfoBuilder()
                                    .formBillId("pmct_incontract")
                                    .billNo(bill.getString("billno"))
                                    .billName(bill.getString("billname"))
                                    .creator(bill.getDynamicObject("creator"))
                                    .createDate(bill.getDate("createtime"))
                                    .id(bill.getLong("id"))
                                    .contractId(bill.getString("id"))
                                    .amountType(PerformAmountTypeEnum.CONTRACT)
                                    .contractCurrency(bill.getDynamicObject("currency"))
                                    .build();
                            BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
                        break;
                    case "unsubmit":
                        PerformBillInfo billInfoN = new PerformBillInfoBuilder().formBillId("pmct_incontract")
                                .id(bill.getLong("id"))
                                .contractId(bill.getString("id"))
                                .amountType(PerformAmountTypeEnum.CONTRACT)
                                .build();
                        BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfoN);
                        break;
                    case "audit":
                        PerformBillInfo billInfoA = new PerformBillInfoBuilder()
                                .formBillId("pmct_incontract")
                                .billNo(bill.getString("billno"))
                                .billName(bill.getString("billname"))
                                .creator(bill.getDynamicObject("creator"))
                                .createDate(bill.getDate("createtime"))
                                .auditor(bill.getDynamicObject("auditor"))
                                .auditDate(bill.getDate("auditdate"))
                                .id(bill.getLong("id"))
                                .contractId(bill.getString("id"))
                                .amountType(PerformAmountTypeEnum.CONTRACT)
                                .build();
                        BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfoA);
                        break;
                    case "unaudit":
                        BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap,
                                "pmct_incontract", bill.getLong("id"), bill.getString("id"),
                                PerformAmountTypeEnum.CONTRACT);
                        break;
                }
            }
        }
    }

    /**
     * Chooses the factor from contract amounts to the project approval currency. It is 1 when the
     * contract is already in that currency. It is the contract's exchangerate when the project
     * currency is the contract's standard currency. Otherwise it is the rate from the org's rate
     * table on the contract's creation date. Example: a contract in currency A and a project in
     * currency C, where C is neither A nor the standard currency, gets the table rate from A to C.
     */
    protected BigDecimal getExchangeRate(DynamicObject contract, DynamicObject project) {
        DynamicObject org = project.getDynamicObject("org");
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");// 项目汇率基准币别
        DynamicObject contractCurrency = contract.getDynamicObject("currency");// 合同币别（原币）
        DynamicObject stdCurrency = contract.getDynamicObject("stdcurrency");// 本位币
        if (proCurrency != null && contractCurrency != null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            return BigDecimal.ONE;
        } else if (proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            return contract.getBigDecimal("exchangerate");
        } else {
            // Stays 1 when the org or a currency is missing or no rate table exists, so amounts
            // then pass through unconverted.
            BigDecimal exchangeRate = BigDecimal.ONE;
            if (org != null && proCurrency != null && contractCurrency != null) {
                DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
                if (exRateTable != null) {
                    exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"),
                            proCurrency.getLong("id"), exRateTable.getLong("id"), contract.getDate("createtime"));
                }
            }
            return exchangeRate;
        }
    }

    /**
     * In list mode, amounts come from the leaf rows of the list detail, signed by their list
     * model's change type. Otherwise the whole contract amount goes to the header's budget item.
     * Zero amounts never create a key, so the map can be empty and is passed on as it is.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        // 构建预算项目和金额的映射
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        boolean isOnList = bill.getBoolean("isonlist");
        if (isOnList) {
            DynamicObjectCollection listModelEntries = bill.getDynamicObjectCollection("listmodelentry");
            for (DynamicObject listModelEntry : listModelEntries) {
                DynamicObjectCollection listEntry = listModelEntry.getDynamicObjectCollection("sublistentry");
                String cmpType = listModelEntry.getString("cmptype");//增减类型
                // The change type sets the sign: "(0)" models are ignored entirely, "(-)" models
                // subtract, and any other value counts as positive. Example: a positive model with
                // a leaf row of 500 on budget item B, plus a "(-)" model with a leaf row of 200 on
                // B, gives B = 300 at rate 1, or 600 at rate 2.
                BigDecimal coefficient = BigDecimal.ONE;
                if ("(0)".equals(cmpType)) {
                    continue; // 跳过当前循环，继续下一个元素
                } else if ("(-)".equals(cmpType)) {
                    coefficient = BigDecimal.valueOf(-1);
                }
                for (DynamicObject list : listEntry) {
                    DynamicObject budget = list.getDynamicObject("listingbudgetitem");
                    // 按增减系数计算金额
                    BigDecimal amount = list.getBigDecimal("oftax").multiply(coefficient);
                    // Only leaf rows that have a budget item and a non-zero signed amount are
                    // summed; rows sharing a budget item accumulate under the same key.
                    if (list.getBoolean("isleaf") && budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                        // 添加到映射中
                        BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                        if (budgetAmount == null) {
                            budgetAmount = BigDecimal.ZERO;
                        }
                        // The rate is applied to each row after its sign, so the converted total
                        // equals the signed sum times the rate.
                        budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
                    }
                }
            }
        } else {
            // 基本模式: 预算项目为主合同的预算项目，金额为主合同的含税金额
            DynamicObject budget = bill.getDynamicObject("budgetitem");
            // Basic mode yields at most one entry, and none when the budget item is empty or the
            // amount is zero.
            BigDecimal amount = bill.getBigDecimal("originaloftaxamount");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                // 添加到映射中
                BigDecimal budgetAmount = BigDecimal.ZERO;
                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
            }
        }
        return budgetAmountMap;
    }
}
