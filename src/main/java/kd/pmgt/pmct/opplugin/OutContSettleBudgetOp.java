/*
 * Occupies or releases project budget for outgoing-contract settlement bills during the submit,
 * unsubmit, audit and unaudit transactions. For each bill it reloads the contract and skips bills
 * that have no project, whose project has no approval record, or whose project uses the new budget
 * control. For the rest it builds two maps from budget item id to tax-inclusive amount: one
 * converted to the project approval's currency and one kept in the contract's original currency.
 * Both maps, with bill identity details, go to the BudgetValidateAndUpdateHelper method that
 * matches the operation key.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.common.enums.DirectionEnum;
import kd.pmgt.pmct.opplugin.validator.OutContSettleBudgetValidator;

/**
 * 对外合同结算-预算控制
 */
public class OutContSettleBudgetOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(OutContSettleBudgetOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are needed by the validator and by the budget maps, the exchange-rate
        // lookup and the bill info built below.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("contract");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("pmct_outcontract_settle");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("stdcurrency");
        e.getFieldKeys().add("exchangerate");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("itementry");
        e.getFieldKeys().add("payitemdetailentry");
        e.getFieldKeys().add("detailpayitem");
        e.getFieldKeys().add("oftaxamount");
        e.getFieldKeys().add("paybudgetitem");
        e.getFieldKeys().add("payitem");
        e.getFieldKeys().add("detailoftaxamt");
        e.getFieldKeys().add("detailbudgetitem");
        e.getFieldKeys().add("listmodelentry");
        e.getFieldKeys().add("cmptype");
        e.getFieldKeys().add("listentry");
        e.getFieldKeys().add("outbudget");
        e.getFieldKeys().add("thisoftaxmount");
        e.getFieldKeys().add("isonlist");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The budget validator runs for every operation this plugin is bound to, not only for the
        // four keys handled in the transaction.
        e.getValidators().add(new OutContSettleBudgetValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        // Only these four keys change budget data; any other operation passes through untouched.
        if (StringUtils.equals(operationKey, "submit") ||
                StringUtils.equals(operationKey, "unsubmit") ||
                StringUtils.equals(operationKey, "audit") ||
                StringUtils.equals(operationKey, "unaudit")) {
            // 调用预算占用与释放
            updateBudgetData(entities, operationKey);
        }
    }

    /**
     * 预算占用与释放
     */
    protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
        for (DynamicObject bill : entities) {
            DynamicObject contract = bill.getDynamicObject("contract");
            DynamicObject project = bill.getDynamicObject("project");
            // The contract is reloaded by primary key; afterwards only its primary key is read, as
            // a string contract id.
            contract = BusinessDataServiceHelper
                    .loadSingle(contract.getPkValue(), "pmct_outcontract");
            // A bill without a project is skipped, with no budget occupation or release.
            if (project != null) {
                // Approval records for the project are loaded with org and currency; the first one
                // found supplies the conversion rate.
                DynamicObject[] proApp = BusinessDataServiceHelper
                        .load("pmas_pro_approval", "org,currencyfield",
                                new QFilter[] {new QFilter("pro", "=", project.getPkValue())});
                if (proApp == null || proApp.length == 0) {
                    // 项目没有立项不进行预算控制
                    continue;
                }
                // 新版项目预算使用新的控制逻辑
                boolean isNew = ProBudgetControlHelper
                        .checkIsNewProBudgetCtrl((Long)project.getPkValue());
                // When the project uses the new budget control nothing is done here, so every
                // branch below applies only to the older control.
                if (!isNew) {
                    // Amounts are converted into the project approval's currency by the rate from
                    // getExchangeRate.
                    Map<String, BigDecimal> projectAmountMap =
                            buildBudgetAmountMap(bill, getExchangeRate(bill, proApp[0]));
                    // 以合同原币为源金额
                    Map<String, BigDecimal> contractAmountMap =
                            buildBudgetAmountMap(bill, BigDecimal.ONE);
                    log.info("updateBudgetData projectAmountMap:{},contractAmountMap:{}",
                            projectAmountMap, contractAmountMap);
                    if (StringUtils.equals(operationKey, "submit")) {
                        // Submit passes the fullest bill description, including number, name,
                        // creator, create date and contract currency.
                        PerformBillInfo billInfo =
                                new PerformBillInfoBuilder().formBillId("pmct_outcontract_settle")
                                        .billNo(bill.getString("billno"))
                                        .billName(bill.getString("billname"))
                                        .creator(bill.getDynamicObject("creator"))
                                        .createDate(bill.getDate("createtime"))
                                        .id(bill.getLong("id"))
                                        .contractId(contract.getPkValue().toString())
                                        .contractCurrency(bill.getDynamicObject("currency"))
                                        .amountType(PerformAmountTypeEnum.SETTLE).build();
                        BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap,
                                contractAmountMap, billInfo);
                    } else if (StringUtils.equals(operationKey, "unsubmit")) {
                        // Unsubmit identifies the earlier occupation only by form, bill id,
                        // contract id and amount type.
                        PerformBillInfo billInfo =
                                new PerformBillInfoBuilder().formBillId("pmct_outcontract_settle")
                                        .id(bill.getLong("id"))
                                        .contractId(contract.getPkValue().toString())
                                        .amountType(PerformAmountTypeEnum.SETTLE)
                                        .build();
                        BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap,
                                contractAmountMap, billInfo);
                    } else if (StringUtils.equals(operationKey, "audit")) {
                        // Audit repeats the submit details without the contract currency and adds
                        // the auditor and audit date.
                        PerformBillInfo billInfo =
                                new PerformBillInfoBuilder().formBillId("pmct_outcontract_settle")
                                        .billNo(bill.getString("billno"))
                                        .billName(bill.getString("billname"))
                                        .creator(bill.getDynamicObject("creator"))
                                        .createDate(bill.getDate("createtime"))
                                        .auditor(bill.getDynamicObject("auditor"))
                                        .auditDate(bill.getDate("auditdate"))
                                        .id(bill.getLong("id"))
                                        .contractId(contract.getPkValue().toString())
                                        .amountType(PerformAmountTypeEnum.SETTLE).build();
                        BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap,
                                contractAmountMap, billInfo);
                    } else if (StringUtils.equals(operationKey, "unaudit")) {
                        // Unaudit passes the form id, bill id, contract id and amount type
                        // directly instead of a built bill info.
                        BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap,
                                contractAmountMap, "pmct_outcontract_settle", bill.getLong("id"),
                                contract.getPkValue().toString(), PerformAmountTypeEnum.SETTLE);
                    }
                }
            }
        }
    }

    /**
     * The second argument is the project approval record, not the project itself. The checks run
     * in order: a matching currency gives 1, a project currency equal to the bill's standard
     * currency gives the bill's own exchangerate, and otherwise the org's rate table is read for
     * the bill's create time.
     */
    protected BigDecimal getExchangeRate(DynamicObject bill, DynamicObject project) {
        DynamicObject org = project.getDynamicObject("org");
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");
        DynamicObject contractCurrency = bill.getDynamicObject("currency");
        DynamicObject stdCurrency = bill.getDynamicObject("stdcurrency");
        if (proCurrency != null && contractCurrency != null
                && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            return BigDecimal.ONE;
        }
        if (proCurrency != null && stdCurrency != null
                && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            return bill.getBigDecimal("exchangerate");
        }
        // 1 is the fallback when org, either currency or the org's rate table is missing.
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (org != null && proCurrency != null && contractCurrency != null) {
            DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
            if (exRateTable != null) {
                exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"),
                        proCurrency.getLong("id"), exRateTable.getLong("id"),
                        bill.getDate("createtime"));
            }
        }
        return exchangeRate;
    }

    /**
     * Sums the tax-inclusive amount of each payment item row per budget item, keyed by the item's
     * primary key as a string. Example: two rows on one budget item, ADD 100 and SUB 30, at rate 7
     * give (0 + 700) - 210 = 490.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill,
            BigDecimal exchangeRate) {
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        DynamicObjectCollection itemEntry = bill.getDynamicObjectCollection("itementry");
        for (DynamicObject item : itemEntry) {
            // 取预算项
            DynamicObject budget = item.getDynamicObject("paybudgetitem");
            // 预算项为空则不做预算控制
            if (budget != null) {
                // 取出Map里的预算金额
                BigDecimal budgetAmount = budgetAmountMap.get(String.valueOf(budget.getPkValue()));
                if (budgetAmount == null) {
                    // 预算项在Map里之前不存在，金额初始化为0
                    budgetAmount = BigDecimal.ZERO;
                }
                // Rows that carry a budget item must also carry a pay item, since its direction is
                // read directly. A direction that is neither ADD nor SUB writes nothing, so such a
                // row changes no amount.
                String direction = item.getDynamicObject("payitem").getString("direction");
                // 取出含税金额【原币】并按汇率折算
                BigDecimal ofTaxAmount =
                        item.getBigDecimal("oftaxamount").multiply(exchangeRate);
                if (DirectionEnum.ADD.getValue().equals(direction)) {
                    // 预算项也可能原来不存在(新增)，也可能原来就存在，所以从Map中取出预算值后做增加
                    budgetAmountMap.put(String.valueOf(budget.getPkValue()),
                            budgetAmount.add(ofTaxAmount));
                } else if (DirectionEnum.SUB.getValue().equals(direction)) {
                    // 做扣减
                    budgetAmountMap.put(String.valueOf(budget.getPkValue()),
                            budgetAmount.subtract(ofTaxAmount));
                }
            }
        }
        return budgetAmountMap;
    }
}
