/*
 * Records a contract revision bill's amounts against project budget items on submit, unsubmit,
 * audit and unaudit, following the same path as the contract plugin. Eligibility differs: the
 * opened-contract and multi-party-settlement flags are read from the linked contract, and every
 * budget record carries that contract's id. buildBudgetAmountMap builds one map in project
 * currency, using the rate from getExchangeRate, and one in contract currency. For list lines it
 * picks the amount field by change type. All accumulation goes through addBudgetAmount, which sums
 * amounts per budget item id after applying the rate.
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
import kd.pmgt.pmct.opplugin.validator.OutContractRevisionBudgetValidator;

/**
 * Operation plugin driven by the platform's property, validator and transaction events in that
 * order.
 */
public class OutContractRevisionBudgetOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key added below must be loaded here for the later reads to find values; kapianentry
        // and its child entryentity carry the per-line change data.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("revisionoftaxamount");
        e.getFieldKeys().add("contract");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("stdcurrency");
        e.getFieldKeys().add("exchangerate");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("isbasedonlist");
        e.getFieldKeys().add("kapianentry");
        e.getFieldKeys().add("cmptype");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("subchangetype");
        e.getFieldKeys().add("listingbudgetitem");
        // hsbgje is the per-line amount read for change types 0 and 1, and oftax the one read for
        // change type 2.
        e.getFieldKeys().add("hsbgje");
        e.getFieldKeys().add("oftax");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("budgetitem");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registers the revision-specific budget validator for these bills.
        e.getValidators().add(new OutContractRevisionBudgetValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        // Only these four operations touch budget execution; all other keys leave it unchanged.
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
        // Bills are processed one by one; skipping one does not affect the others.
        for (DynamicObject bill : entities) {
            DynamicObject project = bill.getDynamicObject("project");
            DynamicObject contract = bill.getDynamicObject("contract");
            // The eligibility flags come from the contract that the revision points to, not from
            // the revision bill itself.
            boolean isOpenedContract = contract.getBoolean("openedcontract");
            boolean multiPartSettlement = contract.getBoolean("multipartsettlement");//支持多方结算
            // Revisions with no project, of opened contracts, or of multi-party-settlement
            // contracts are not recorded.
            if (project == null || isOpenedContract || multiPartSettlement) {
                //项目为空或开合同或支持多方结算时不处理
                continue;
            }
            //项目审批不存在时，不处理预算执行情况
            DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "org,currencyfield",
                    new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
            // Without a project approval there is no project currency to convert into, so the
            // revision is skipped.
            if (proApp == null || proApp.length == 0) {
                continue;
            }
            // Projects under the new budget control are handled elsewhere, so they are skipped
            // here.
            boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long) project.getPkValue());
            if (isNew) {//新预算不走本逻辑
                continue;
            }
            // Project-currency map: for example, a change amount of 40 at a rate of 7 records 280
            // against its item.
            Map<String, BigDecimal> projectAmountMap = buildBudgetAmountMap(bill, getExchangeRate(bill, proApp[0]));
            // Contract-currency map built from the same lines at rate one, so in the example it
            // records 40.
            Map<String, BigDecimal> contractAmountMap = buildBudgetAmountMap(bill, BigDecimal.ONE);
            PerformBillInfo billInfo;
            if (StringUtils.equals(operationKey, "submit")) {
                billInfo = new PerformBillInfoBuilder().formBillId("pmct_outcontractrevision")
                        .billNo(bill.getString("billno")).billName(bill.getString("billname"))
                        .creator(bill.getDynamicObject("creator")).createDate(bill.getDate("createtime"))
                        .id(bill.getLong("id")).contractId(contract.getString("id"))
                        .contractCurrency(bill.getDynamicObject("currency")).amountType(PerformAmountTypeEnum.CONTRACT)
                        .build();
                // Submit passes creator, creation date and contract currency along with the ids.
                BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
            } else if (StringUtils.equals(operationKey, "unsubmit")) {
                billInfo = new PerformBillInfoBuilder().formBillId("pmct_outcontractrevision")
                        .id(bill.getLong("id")).contractId(contract.getString("id")).amountType(PerformAmountTypeEnum.CONTRACT)
                        .build();
                // Unsubmit needs only the form, bill and contract ids plus the amount type.
                BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
            } else if (StringUtils.equals(operationKey, "audit")) {
                billInfo = new PerformBillInfoBuilder().formBillId("pmct_outcontractrevision")
                        .billNo(bill.getString("billno")).billName(bill.getString("billname"))
                        .creator(bill.getDynamicObject("creator")).createDate(bill.getDate("createtime"))
                        .auditor(bill.getDynamicObject("auditor")).auditDate(bill.getDate("auditdate"))
                        .id(bill.getLong("id")).contractId(contract.getString("id")).amountType(PerformAmountTypeEnum.CONTRACT)
                        .build();
                // Audit adds the auditor and audit date to the submit details, apart from the
                // contract currency.
                BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
            } else if (StringUtils.equals(operationKey, "unaudit")) {
                BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap,
                        "pmct_outcontractrevision", bill.getLong("id"), contract.getString("id"),PerformAmountTypeEnum.CONTRACT);
            }
        }
    }

    /**
     * 获取币别汇率
     *
     * @param bill
     * @param project
     * @return
     */
    protected BigDecimal getExchangeRate(DynamicObject bill, DynamicObject project) {
        //获取组织
        DynamicObject org = project.getDynamicObject("org");
        //获取主币别
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");
        //获取合同币别
        DynamicObject contractCurrency = bill.getDynamicObject("currency");
        //获取标准币
        DynamicObject stdCurrency = bill.getDynamicObject("stdcurrency");
        //主币别与合同币别相同，汇率为1
        if (proCurrency != null && contractCurrency != null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            // Contract currency equal to project currency means no conversion.
            return BigDecimal.ONE;
        }
        //主币别与标准币别相同，汇率为标准币别汇率
        if (proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            // When the project currency is the standard currency, the revision's stored rate to
            // the standard currency is used as it is.
            return bill.getBigDecimal("exchangerate");
        }
        //合同币别转换为项目主币别汇率
        BigDecimal exchangeRate = BigDecimal.ONE;
        // The table lookup runs only when org and both currencies exist; otherwise the rate
        // defaults to one.
        if (org != null && proCurrency != null && contractCurrency != null) {
            // The rate table is chosen by the approval's org; if there is none, the rate stays
            // one.
            DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
            if (exRateTable != null) {
                // Rate from contract currency to project currency as of the revision's creation
                // time.
                exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"),
                        proCurrency.getLong("id"), exRateTable.getLong("id"),
                        bill.getDate("createtime"));
            }
        }
        // Returns one, the stored rate, or the looked-up rate, in the order the cases above were
        // checked.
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
        // Keys are budget item primary keys as strings; addBudgetAmount sums repeated items.
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        boolean isOnList = bill.getBoolean("isbasedonlist");
        // List-based revisions sum line amounts; other revisions use the header's single budget
        // item and revision amount.
        if (isOnList) {//是否挂清单
            DynamicObjectCollection modelEntry = bill.getDynamicObjectCollection("kapianentry");
            for (DynamicObject modelEntryObj : modelEntry) {
                DynamicObjectCollection listEntry = modelEntryObj.getDynamicObjectCollection("entryentity");
                String cmpType = modelEntryObj.getString("cmptype");
                BigDecimal coefficient = BigDecimal.ONE;
                // Groups with cmptype "(0)" are excluded; "(-)" negates every qualifying line in
                // the group.
                if ("(0)".equals(cmpType)) {
                    continue;//不执行预算
                } else if ("(-)".equals(cmpType)) {
                    coefficient = BigDecimal.valueOf(-1L);//预算负执行
                }
                for (DynamicObject list : listEntry) {
                    DynamicObject budget = list.getDynamicObject("listingbudgetitem");
                    String changeType = list.getString("subchangetype");
                    // Change types 0 and 1 count the line's change amount (hsbgje); lines without
                    // a budget item or with another change type are ignored.
                    if (budget != null && (StringUtils.equals("0", changeType) || StringUtils.equals("1", changeType))) {
                        //变更类型为0或1时，按变更金额累计
                        BigDecimal amount = list.getBigDecimal("hsbgje").multiply(coefficient);
                        // Zero amounts are dropped, so items with no net change get no entry.
                        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    } else if (budget != null && StringUtils.equals("2", changeType)) {
                        //变更类型为2时，按含税金额累计
                        BigDecimal amount = list.getBigDecimal("oftax").multiply(coefficient);
                        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    }
                }
            }
        } else {
            DynamicObject budget = bill.getDynamicObject("budgetitem");
            // The header path records the whole revision tax-inclusive amount against the bill's
            // budget item.
            BigDecimal amount = bill.getBigDecimal("revisionoftaxamount");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
            }
        }
        // The map is empty when nothing qualifies, leaving both maps empty for the helper call.
        return budgetAmountMap;
    }

    /**
     * 累计预算项目金额
     *
     * @param exchangeRate
     * @param budgetAmountMap
     * @param budget
     * @param amount
     */
    protected void addBudgetAmount(BigDecimal exchangeRate, Map<String, BigDecimal> budgetAmountMap,
                                   DynamicObject budget, BigDecimal amount) {
        // Reads the running total for this item; a missing entry starts from zero.
        BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
        if (budgetAmount == null) {
            budgetAmount = BigDecimal.ZERO;
        }
        // Adds the converted amount: a total of 100 plus a new amount of 20 at a rate of 2 becomes
        // 140.
        budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
    }
}
