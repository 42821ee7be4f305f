/*
 * Records an outsourcing contract's amounts against project budget items on four operations:
 * submit, unsubmit, audit and unaudit. onPreparePropertys loads the fields the later steps read,
 * and onAddValidators registers a validator. beginOperationTransaction sends only those four
 * operation keys to updateBudgetData. updateBudgetData skips any bill that has no project, is an
 * opened contract, supports multi-party settlement, is under new budget control, or has no project
 * approval. For each remaining bill it builds two maps keyed by budget item id: one converted into
 * the project approval's currency through getExchangeRate, and one in contract currency. It then
 * passes both maps to the BudgetValidateAndUpdateHelper call that matches the operation.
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
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.opplugin.validator.OutContractBudgetValidator;

/**
 * Operation plugin whose methods the platform calls in order: property preparation, validator
 * registration, then the transaction hook.
 */
public class OutContractBudgetOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key added below must be loaded here; otherwise the getX calls in updateBudgetData,
        // getExchangeRate and buildBudgetAmountMap find no value on the bill.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("budgetitem");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("originaloftaxamount");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("stdcurrency");
        e.getFieldKeys().add("exchangerate");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("isonlist");
        // listmodelentry and its child sublistentry supply the per-line amounts used when the bill
        // is based on a bill of quantities.
        e.getFieldKeys().add("listmodelentry");
        e.getFieldKeys().add("cmptype");
        e.getFieldKeys().add("sublistentry");
        e.getFieldKeys().add("listingbudgetitem");
        e.getFieldKeys().add("oftax");
        e.getFieldKeys().add("isleaf");
        e.getFieldKeys().add("budgetitem");
        e.getFieldKeys().add("originaloftaxamount");
        e.getFieldKeys().add("openedcontract");
        e.getFieldKeys().add("multipartsettlement");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("id");
        //支付计划
        e.getFieldKeys().add("outcontpayplanentry");
        e.getFieldKeys().add("payamount");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("paytype");
        e.getFieldKeys().add("paymethod");
        e.getFieldKeys().add("payway");
        e.getFieldKeys().add("paypercent");
        e.getFieldKeys().add("planpaytime");
        e.getFieldKeys().add("remarks");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registers the budget validator for these bills alongside whatever validators the base
        // class adds.
        e.getValidators().add(new OutContractBudgetValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        // Any other operation key leaves budget execution unchanged; for these four the update
        // runs inside the operation's transaction.
        if (StringUtils.equals(operationKey, "submit") || StringUtils.equals(operationKey, "unsubmit")
                || StringUtils.equals(operationKey, "audit") || StringUtils.equals(operationKey, "unaudit")) {
            //处理预算执行情况
            updateBudgetData(entities, operationKey);
        }
    }

    /**
     * 更新预算执行情况
     *
     * @param entities
     * @param operationKey
     */
    protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
        // Each bill is judged on its own; a skipped bill does not stop the rest of the batch.
        for (DynamicObject bill : entities) {
            DynamicObject project = bill.getDynamicObject("project");
            // The null check keeps the primary-key lookup off a missing project; projects under
            // the new budget control are left to other logic.
            if (project!=null && ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()))) {
                continue;//新预算不走本逻辑
            }
            boolean isOpenedContract = bill.getBoolean("openedcontract");
            boolean multiPartSettlement = bill.getBoolean("multipartsettlement");//支持多方结算
            // Bills with no project, opened contracts and multi-party-settlement contracts produce
            // no budget execution at all.
            if (project == null || isOpenedContract || multiPartSettlement) {
                //项目为空或开合同或支持多方结算时不处理
                continue;
            }
            boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long)project.getPkValue());
            if(isNew) {
            	continue;//新预算不走本逻辑
            }
            //项目审批不存在时，不处理预算执行情况
            DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "org,currencyfield",
                    new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
            // Without a project approval there is no project currency to convert into, so the bill
            // is skipped.
            if (proApp == null || proApp.length == 0) {
                continue;
            }
            // Only the first approval row is used; its org and currencyfield feed getExchangeRate.
            DynamicObject projectApproval = proApp[0];
            // Amounts are converted into project currency; for example, an oftax of 100 with a
            // rate of 7 records 700 against the item.
            Map<String, BigDecimal> projectAmountMap = buildBudgetAmountMap(bill, getExchangeRate(bill, projectApproval));
            // The same amounts are kept in contract currency (rate one), so in the example the
            // contract map holds 100.
            Map<String, BigDecimal> contractAmountMap = buildBudgetAmountMap(bill, BigDecimal.ONE);
            PerformBillInfo billInfo;
            // The four cases pass the same two maps but a different amount of bill detail: submit
            // adds the contract currency, audit adds auditor and audit date, and unsubmit and
            // unaudit pass only the ids.
            switch (operationKey) {
                case "submit":
                    billInfo = new PerformBillInfoBuilder().formBillId("pmct_outcontract")
                            .billNo(bill.getString("billno")).billName(bill.getString("billname"))
                            .creator(bill.getDynamicObject("creator")).createDate(bill.getDate("createtime"))
                            .id(bill.getLong("id")).contractId(bill.getString("id")).amountType(PerformAmountTypeEnum.CONTRACT)
                            .contractCurrency(bill.getDynamicObject("currency"))
                            .build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
                    break;
                case "unsubmit":
                    billInfo = new PerformBillInfoBuilder().formBillId("pmct_outcontract")
                            .id(bill.getLong("id")).contractId(bill.getString("id")).amountType(PerformAmountTypeEnum.CONTRACT)
                            .build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
                    break;
                case "audit":
                    billInfo = new PerformBillInfoBuilder().formBillId("pmct_outcontract")
                            .billNo(bill.getString("billno")).billName(bill.getString("billname"))
                            .creator(bill.getDynamicObject("creator")).createDate(bill.getDate("createtime"))
                            .auditor(bill.getDynamicObject("auditor")).auditDate(bill.getDate("auditdate"))
                            .id(bill.getLong("id")).contractId(bill.getString("id")).amountType(PerformAmountTypeEnum.CONTRACT)
                            .build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
                    break;
                case "unaudit":
                    // Unaudit passes the form id, bill id, contract id and amount type as plain
                    // arguments instead of a PerformBillInfo.
                    BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap,
                            "pmct_outcontract", bill.getLong("id"), bill.getString("id"),PerformAmountTypeEnum.CONTRACT);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 获取币别汇率
     *
     * @param contract
     * @param project
     * @return
     */
    protected BigDecimal getExchangeRate(DynamicObject contract, DynamicObject project) {
        //获取组织
        DynamicObject org = project.getDynamicObject("org");
        //获取主币别
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");
        //获取合同币别
        DynamicObject contractCurrency = contract.getDynamicObject("currency");
        //获取标准币
        DynamicObject stdCurrency = contract.getDynamicObject("stdcurrency");
        //主币别与合同币别相同，汇率为1
        if (proCurrency != null && contractCurrency != null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            // When the contract is already in the project currency, no conversion is needed.
            return BigDecimal.ONE;
        }
        //主币别与标准币别相同，汇率为标准币别汇率
        if (proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            // When the project currency is the standard currency, the bill's stored rate, which
            // converts contract currency to the standard currency, already gives the answer.
            return contract.getBigDecimal("exchangerate");
        }
        //合同币别转换为项目主币别汇率
        BigDecimal exchangeRate = BigDecimal.ONE;
        // Falls back to a rate lookup only when org and both currencies are present; otherwise the
        // rate stays one.
        if (org != null && proCurrency != null && contractCurrency != null) {
            // The rate table is chosen by the approval's org; when the org has no table, the
            // default of one is kept.
            DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
            if (exRateTable != null) {
                // Looks up the rate from contract currency to project currency as of the bill's
                // creation time.
                exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"),
                        proCurrency.getLong("id"), exRateTable.getLong("id"),
                        contract.getDate("createtime"));
            }
        }
        return exchangeRate;
    }

    /**
     * 根据合同单据构建预算科目与预算金额的Map
     *
     * @param bill         单据
     * @param exchangeRate 合同币别转项目币别汇率
     * @return 预算科目与预算金额的Map
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        // Keys are budget item primary keys as strings, so rows that share an item add into one
        // entry.
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        boolean isOnList = bill.getBoolean("isonlist");
        // Bills based on a bill of quantities take amounts from the line entries; other bills use
        // the header's single budget item.
        if (isOnList) {//是否挂清单
            DynamicObjectCollection listModelEntries = bill.getDynamicObjectCollection("listmodelentry");
            for (DynamicObject listModelEntry : listModelEntries) {
                DynamicObjectCollection listEntry = listModelEntry.getDynamicObjectCollection("sublistentry");
                String cmpType = listModelEntry.getString("cmptype");
                BigDecimal coefficient = BigDecimal.ONE;
                // A cmptype of "(0)" excludes the whole group from budget execution; "(-)" records
                // its lines as negative amounts.
                if ("(0)".equals(cmpType)) {
                    continue;//不执行预算
                } else if ("(-)".equals(cmpType)) {
                    coefficient = BigDecimal.valueOf(-1L);//预算负执行
                }
                for (DynamicObject list : listEntry) {
                    DynamicObject budget = list.getDynamicObject("listingbudgetitem");
                    // Example: a "(-)" line with oftax 50 and a rate of 2 ends up as -100 on its
                    // budget item.
                    BigDecimal amount = list.getBigDecimal("oftax").multiply(coefficient);
                    // Only leaf lines with a budget item and a non-zero amount count, so summary
                    // rows are not added twice.
                    if (list.getBoolean("isleaf") && budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                        if (budgetAmount == null) {
                            budgetAmount = BigDecimal.ZERO;
                        }
                        // Two leaf lines of 30 and 20 on the same item at a rate of 1 accumulate
                        // to 50.
                        budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
                    }
                }
            }
        } else {
            DynamicObject budget = bill.getDynamicObject("budgetitem");
            BigDecimal amount = bill.getBigDecimal("originaloftaxamount");
            // The header path needs both a budget item and a non-zero tax-inclusive amount;
            // otherwise the map stays empty.
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = BigDecimal.ZERO;
                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
            }
        }
        // An empty map is returned when no line or header amount qualifies.
        return budgetAmountMap;
    }
}
