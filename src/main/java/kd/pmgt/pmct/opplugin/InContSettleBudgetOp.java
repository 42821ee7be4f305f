/*
 * Keeps project and contract budgets in step with a settlement bill as it is submitted,
 * unsubmitted, audited or unaudited. The platform first calls onPreparePropertys so that the
 * fields read later are loaded. It then calls beginOperationTransaction, which hands the bills to
 * updateBudgetData for those four operations. For each bill whose project has an approval record,
 * buildBudgetAmountMap turns the payment accounting rows into signed amounts per budget item
 * twice: once converted by getExchangeRate into the project approval's currency, and once at rate
 * 1 in the bill's own currency. Both maps and a description of the bill go to
 * BudgetValidateAndUpdateHelper.
 */
package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.common.enums.DirectionEnum;

/**
 * 内容描述：结算单提交/审核时更新预算.
 */
public class InContSettleBudgetOp extends AbstractOperationServicePlugIn {
    /**
     * Registers the fields that updateBudgetData, getExchangeRate and buildBudgetAmountMap read,
     * so that the bills handed to the transaction step carry them loaded.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 单据头
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("contract"); // 主合同
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("pmct_incontract_settle");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("stdcurrency");
        e.getFieldKeys().add("exchangerate");
        e.getFieldKeys().add("createtime");
        // 付款核算明细
        e.getFieldKeys().add("itementry");
        e.getFieldKeys().add("payitemdetailentry");
        e.getFieldKeys().add("detailpayitem");
        e.getFieldKeys().add("oftaxamount");
        // 付款预算项目
        e.getFieldKeys().add("paybudgetitem");
        e.getFieldKeys().add("payitem");
        // 明细信息
        e.getFieldKeys().add("detailoftaxamt");
        e.getFieldKeys().add("detailbudgetitem");
        // 清单明细
        e.getFieldKeys().add("listmodelentry");
        e.getFieldKeys().add("cmptype");
        e.getFieldKeys().add("listentry");
        e.getFieldKeys().add("outbudget");
        e.getFieldKeys().add("thisoftaxmount");
        e.getFieldKeys().add("isonlist");
        // 单据编号、名称、创建人
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("creator");
        // 审核
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
    }

    /**
     * Runs inside the operation's transaction, so the budget changes made here commit or roll back
     * together with the bill; any other operation key leaves budgets untouched.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        if (StringUtils.equals(operationKey, "submit") || StringUtils.equals(operationKey, "unsubmit")
                || StringUtils.equals(operationKey, "audit") || StringUtils.equals(operationKey, "unaudit")) {
            updateBudgetData(entities, operationKey);
        }
    }

    /**
     * Each bill is handled on its own; bills without a project, or whose project has no approval
     * record, are skipped with no budget change.
     */
    protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
        for (DynamicObject bill : entities) {
            DynamicObject contract = bill.getDynamicObject("contract");
            DynamicObject project = bill.getDynamicObject("project");
            // The contract reference on the bill is replaced by a full load of the main contract
            // record; only its primary key is used below, as the contract id given to the budget
            // helper.
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
            if (project != null) {
                // Only org and currencyfield are loaded from the project approval; if several
                // records match the project, the first one returned sets the org and the target
                // currency.
                DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "org,currencyfield", new QFilter[]{
                        new QFilter("pro", "=", project.getPkValue())});
                if (proApp == null || proApp.length == 0) continue;
                //项目方预算金额：按项目立项币别换算
                Map<String, BigDecimal> projectAmountMap = buildBudgetAmountMap(bill, getExchangeRate(bill, proApp[0]));
                //主合同方预算金额
                Map<String, BigDecimal> contractAmountMap = buildBudgetAmountMap(bill, BigDecimal.ONE);
                // Every branch tags the call with the settlement form id and the SETTLE amount
                // type. Submit also passes the bill's currency, and audit adds the auditor and
                // audit date. Unsubmit and unaudit pass only what identifies the bill and its
                // contract.
                if (StringUtils.equals(operationKey, "submit")) {
                    PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_incontract_settle")
                            .billNo(bill.getString("billno"))
                            .billName(bill.getString("billname"))
                            .creator(bill.getDynamicObject("creator"))
                            .createDate(bill.getDate("createtime"))
                            .id(bill.getLong("id"))
                            .contractId(contract.getPkValue().toString())
                            .contractCurrency(bill.getDynamicObject("currency"))
                            .amountType(PerformAmountTypeEnum.SETTLE)
                            .build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap,contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "unsubmit")) {
                    PerformBillInfo billInfo = new PerformBillInfoBuilder().formBillId("pmct_incontract_settle")
                            .id(bill.getLong("id")).contractId(contract.getPkValue().toString()).amountType(PerformAmountTypeEnum.SETTLE).build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap,contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "audit")) {
                    PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_incontract_settle")
                            .billNo(bill.getString("billno"))
                            .billName(bill.getString("billname"))
                            .creator(bill.getDynamicObject("creator"))
                            .createDate(bill.getDate("createtime"))
                            .auditor(bill.getDynamicObject("auditor"))
                            .auditDate(bill.getDate("auditdate"))
                            .id(bill.getLong("id"))
                            .contractId(contract.getPkValue().toString())
                            .amountType(PerformAmountTypeEnum.SETTLE)
                            .build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap,contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "unaudit")) {
                    BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap,contractAmountMap,
                            "pmct_incontract_settle", bill.getLong("id"), contract.getPkValue().toString(),
                            PerformAmountTypeEnum.SETTLE);
                }
            }
        }
    }

    /**
     * Picks the factor that converts bill amounts into the project approval's currency. If that
     * currency is the same as the bill's currency, the factor is 1. If it equals the bill's
     * standard currency, the bill's own exchangerate is used. Otherwise the rate from the bill
     * currency to the project currency is looked up in the org's rate table at the bill's creation
     * time. Example: bill in currency A, project in the standard currency B, exchangerate 7.1; the
     * result is 7.1, so an amount of 100 becomes 710.
     */
    protected BigDecimal getExchangeRate(DynamicObject bill, DynamicObject project) {
        DynamicObject org = project.getDynamicObject("org");
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");// 项目汇率基准币别
        DynamicObject contractCurrency = bill.getDynamicObject("currency");// 合同币别（原币）
        DynamicObject stdCurrency = bill.getDynamicObject("stdcurrency");// 本位币
        if (proCurrency != null && contractCurrency != null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            return BigDecimal.ONE;
        } else if (proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            return bill.getBigDecimal("exchangerate");
        } else {
            // Stays 1, so amounts pass through unconverted, when the org or either currency is
            // missing or the org has no rate table.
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

    // 构建预算项目和金额的映射，有正负区分，增加方向加、减少方向减
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        // Example of the signed accumulation: two rows on one budget item, ADD 100 and SUB 30, at
        // rate 2 give 200 - 60 = 140. Rows without a budget item are skipped. A row whose
        // direction is neither ADD nor SUB changes nothing and creates no key.
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        DynamicObjectCollection itemEntry = bill.getDynamicObjectCollection("itementry");
        for (DynamicObject item : itemEntry) {
            DynamicObject budget = item.getDynamicObject("paybudgetitem");
            if (budget != null) {
                // The key is the budget item's primary key as text; a budget item seen for the
                // first time starts from zero.
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue() + "");
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                String direction = item.getDynamicObject("payitem").getString("direction");
                // 根据方向计算预算金额正负
                BigDecimal ofTaxAmount = item.getBigDecimal("oftaxamount").multiply(exchangeRate);
                if (DirectionEnum.ADD.getValue().equals(direction)) {
                    budgetAmountMap.put(budget.getPkValue() + "", budgetAmount.add(ofTaxAmount));
                } else if (DirectionEnum.SUB.getValue().equals(direction)) {
                    budgetAmountMap.put(budget.getPkValue() + "", budgetAmount.subtract(ofTaxAmount));
                }
            }
        }
        return budgetAmountMap;
    }
}
