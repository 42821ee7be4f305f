/*
 * Turns a receipt-contract revision into changes per budget item and passes them to the budget
 * helper when the revision is submitted, unsubmitted, audited or unaudited. updateBudgetData skips
 * bills that have no project, bills on opened or multi-part-settlement contracts, and projects
 * with no approval record. For each remaining bill it builds two maps keyed by budget item id: one
 * converted into project currency through getExchangeRate, and one left in contract currency at a
 * rate of one. buildBudgetAmountMap reads either the list entries or the single header budget
 * item, and addBudgetAmount sums the converted amounts per item. The operation key decides which
 * helper call receives both maps and the bill details.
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
import kd.pmgt.pmct.opplugin.validator.InContractRevisionBudgetValidator;

/**
 * @describe 收款合同变更控制成本更新
 */
public class InContractRevisionBudgetOp extends AbstractOperationServicePlugIn {

    /**
     * Declares every field the budget methods below read from the bill, including the nested
     * list-entry fields, so that they are loaded for the operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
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
        e.getValidators().add(new InContractRevisionBudgetValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        // Only these four keys change budget data; any other operation bound to this plugin passes
        // through without touching budgets.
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
            DynamicObject contract = bill.getDynamicObject("contract");
            boolean isOpenedContract = contract.getBoolean("openedcontract");
            boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
            // Bills without a project, and revisions of opened or multi-part-settlement contracts,
            // add nothing to project budgets and are skipped.
            if (project == null || isOpenedContract || multiPartSettlement) {
                continue;
            }
            // The project approval record supplies the organisation and project currency used for
            // conversion. When several records match, only the first is used; when none match, the
            // bill is skipped.
            DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "org,currencyfield",
                    new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
            if (proApp == null || proApp.length == 0) {
                continue;
            }
            // The project map converts each amount into project currency, while the contract map
            // keeps contract-currency amounts by using a rate of one. For example, a revision of
            // 100 at rate 0.5 gives 50 in the project map and 100 in the contract map.
            Map<String, BigDecimal> projectAmountMap = buildBudgetAmountMap(bill,
                    getExchangeRate(bill, proApp[0]));
            Map<String, BigDecimal> contractAmountMap = buildBudgetAmountMap(bill, BigDecimal.ONE);
            // Submit passes the fullest bill description, including the contract currency.
            // Unsubmit only identifies the bill and contract, audit adds the auditor and audit
            // date, and unaudit passes the ids directly instead of a PerformBillInfo.
            if (StringUtils.equals(operationKey, "submit")) {
                PerformBillInfo billInfo = new PerformBillInfoBuilder().formBillId("pmct_incontractrevision")
                        .billNo(bill.getString("billno")).billName(bill.getString("billname"))
                        .creator(bill.getDynamicObject("creator")).createDate(bill.getDate("createtime"))
                        .id(bill.getLong("id")).contractId(contract.getString("id"))
                        .contractCurrency(bill.getDynamicObject("currency"))
                        .amountType(PerformAmountTypeEnum.CONTRACT)
                        .build();
                BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
            } else if (StringUtils.equals(operationKey, "unsubmit")) {
                PerformBillInfo billInfo = new PerformBillInfoBuilder().formBillId("pmct_incontractrevision")
                        .id(bill.getLong("id"))
                        .contractId(contract.getString("id")).amountType(PerformAmountTypeEnum.CONTRACT)
                        .build();
                BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
            } else if (StringUtils.equals(operationKey, "audit")) {
                PerformBillInfo billInfo = new PerformBillInfoBuilder().formBillId("pmct_incontractrevision")
                        .billNo(bill.getString("billno")).billName(bill.getString("billname"))
                        .creator(bill.getDynamicObject("creator")).createDate(bill.getDate("createtime"))
                        .auditor(bill.getDynamicObject("auditor")).auditDate(bill.getDate("auditdate"))
                        .id(bill.getLong("id")).contractId(contract.getString("id"))
                        .amountType(PerformAmountTypeEnum.CONTRACT)
                        .build();
                BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
            } else if (StringUtils.equals(operationKey, "unaudit")) {
                BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap, "pmct_incontractrevision",
                        bill.getLong("id"), contract.getString("id"), PerformAmountTypeEnum.CONTRACT);
            }
        }
    }

    /**
     * Picks the rate from contract currency to project currency in three steps. Equal currencies
     * give one. A project currency equal to the bill's standard currency reuses the bill's own
     * exchange rate. Otherwise the organisation's rate table is queried for the bill's creation
     * date. If the organisation, either currency or the rate table is missing, the rate stays at
     * one. The project argument is the approval record, which holds org and currencyfield.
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

        BigDecimal exchangeRate = BigDecimal.ONE;
        if (org != null && proCurrency != null && contractCurrency != null) {
            DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
            if (exRateTable != null) {
                exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"),
                        proCurrency.getLong("id"), exRateTable.getLong("id"), bill.getDate("createtime"));
            }
        }
        return exchangeRate;
    }

    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        // List-based revisions sum amounts from every qualifying list line; other revisions use
        // only the header budget item and its revision amount.
        boolean isOnList = bill.getBoolean("isbasedonlist");
        if (isOnList) {
            DynamicObjectCollection modelEntry = bill.getDynamicObjectCollection("kapianentry");
            for (DynamicObject modelEntryObj : modelEntry) {
                DynamicObjectCollection listEntry = modelEntryObj.getDynamicObjectCollection("entryentity");
                String cmpType = modelEntryObj.getString("cmptype");
                BigDecimal coefficient = BigDecimal.ONE;
                // A component of type "(0)" is ignored entirely, and "(-)" flips the sign of its
                // lines, so a line of 200 under "(-)" adds -200 to its budget item. Every other
                // type counts as positive.
                if ("(0)".equals(cmpType)) {
                    continue;
                } else if ("(-)".equals(cmpType)) {
                    coefficient = BigDecimal.valueOf(-1);
                }
                for (DynamicObject list : listEntry) {
                    DynamicObject budget = list.getDynamicObject("listingbudgetitem");
                    String changeType = list.getString("subchangetype");
                    // Change types "0" and "1" take the amount from hsbgje, and type "2" takes it
                    // from oftax. Lines with any other type or with no budget item are skipped,
                    // and zero amounts never create a map entry.
                    if (budget != null && (StringUtils.equals("0", changeType) || StringUtils
                            .equals("1", changeType))) {
                        BigDecimal amount = list.getBigDecimal("hsbgje").multiply(coefficient);
                        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    } else if (budget != null && StringUtils.equals("2", changeType)) {
                        BigDecimal amount = list.getBigDecimal("oftax").multiply(coefficient);
                        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    }
                }
            }
        } else {
            DynamicObject budget = bill.getDynamicObject("budgetitem");
            BigDecimal amount = bill.getBigDecimal("revisionoftaxamount");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
            }
        }
        return budgetAmountMap;
    }

    /**
     * Accumulates amounts per budget item id string, converting each amount before adding it. For
     * example, lines of 100 and -30 on the same item at rate 2 leave 140 under that id.
     */
    protected void addBudgetAmount(BigDecimal exchangeRate, Map<String, BigDecimal> budgetAmountMap, DynamicObject budget, BigDecimal amount) {
        BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
        if (budgetAmount == null) {
            budgetAmount = BigDecimal.ZERO;
        }
        budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
    }

}
