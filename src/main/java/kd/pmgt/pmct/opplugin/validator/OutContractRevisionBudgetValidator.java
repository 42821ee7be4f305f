/*
 * Checks project budget when a contract revision bill is submitted, unsubmitted, audited or
 * unaudited. Each bill's contract is reloaded, and the check is skipped when the bill has no
 * contract or project, the contract is opened or uses multi-part settlement, the project is under
 * the new budget control, or the project's approval record has cost control off. Otherwise
 * buildBudgetAmountMap sums the revised amounts per budget item, scaled by getExchangeRate, and
 * the budget helper that matches the operation checks them. analysisValidateInfo then turns the
 * helper's result into blocking errors or warnings on the bill.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;

public class OutContractRevisionBudgetValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Any other operation key passes with no budget check.
        String key = this.getOperateKey();
        if (StringUtils.equals(key, "submit") || StringUtils.equals(key, "unsubmit") || StringUtils.equals(key, "audit") || StringUtils.equals(key, "unaudit")) {
            this.validateBudget(key);
        }
    }

    protected void validateBudget(String key) {
        ExtendedDataEntity[] revisionEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : revisionEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject project = bill.getDynamicObject("project");
            DynamicObject contract = bill.getDynamicObject("contract");
            if (contract != null) {
                // The opened-contract flag comes from the contract reference on the bill, before
                // the reload; the multi-part flag comes from the full record loaded from
                // pmct_outcontract.
                boolean isOpenedContract = contract.getBoolean("openedcontract");
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
                boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
                if (project != null && !isOpenedContract && !multiPartSettlement) {
                    // Projects under the new budget control get no check here; this class
                    // validates only the approval-based control.
                    boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long)project.getPkValue());
                    if (!isNew) {
                        // Only the first approval record found for the project is used: its
                        // projectcostcontrol flag gates the check, and its org and currency feed
                        // the exchange rate and the message precision.
                        DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol,org,currencyfield", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                        if (proApp != null && proApp.length > 0 && proApp[0].getBoolean("projectcostcontrol")) {
                            Map<String, BigDecimal> budgetAmountMap = this.buildBudgetAmountMap(bill, this.getExchangeRate(bill, proApp[0]));
                            BudgetValidateInfo validateInfo = null;
                            if (StringUtils.equals("submit", key)) {
                                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(budgetAmountMap, contract.getString("id"), PerformAmountTypeEnum.CONTRACT);
                            } else if (StringUtils.equals("unsubmit", key)) {
                                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnUnSubmit(budgetAmountMap, contract.getString("id"), PerformAmountTypeEnum.CONTRACT);
                            } else if (StringUtils.equals("audit", key)) {
                                // Audit and unaudit share one helper call that also takes this
                                // revision bill's id and entity name; the final argument is false
                                // here and true for unaudit.
                                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap, contract.getString("id"), bill.getLong("id"), "pmct_outcontractrevision", PerformAmountTypeEnum.CONTRACT, false);
                            } else if (StringUtils.equals("unaudit", key)) {
                                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap, contract.getString("id"), bill.getLong("id"), "pmct_outcontractrevision", PerformAmountTypeEnum.CONTRACT, true);
                            }

                            // analysisValidateInfo adds nothing when the helper result is null.
                            this.analysisValidateInfo(dataEntity, validateInfo, proApp[0].getDynamicObject("currencyfield"));
                        }
                    }
                }
            }
        }

    }

    /**
     * The out-of-control and remind flags describe the whole result, so every entry gets the same
     * kind of message. Out-of-control takes precedence and adds a blocking error; remind adds only
     * a warning.
     */
    protected void analysisValidateInfo(ExtendedDataEntity dataEntity, BudgetValidateInfo validateInfo, DynamicObject currency) {
        if (validateInfo != null) {
            boolean outOfControl = validateInfo.isOutOfControl();
            boolean outOfRemind = validateInfo.isOutOfRemind();
            Map<DynamicObject, DynamicObject> resultMap = validateInfo.getResultMap();
            if (resultMap != null && !resultMap.isEmpty()) {
                // Amounts in warnings use two decimals unless the approval currency supplies its
                // own precision.
                int amtPrecision = 2;
                if (currency != null) {
                    amtPrecision = currency.getInt("amtprecision");
                }

                for (Map.Entry<DynamicObject, DynamicObject> resultEntry : resultMap.entrySet()) {
                    DynamicObject originalBudget = resultEntry.getKey();
                    DynamicObject validateBudget = resultEntry.getValue();
                    // Equal ids mean the budget item itself is over. Otherwise the value is the
                    // other item whose total tripped the check, and the message names it as the
                    // parent.
                    if (originalBudget.getPkValue().equals(validateBudget.getPkValue())) {
                        if (outOfControl) {
                            this.addMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%s”的累计金额已经超出控制限额。", "OutContractRevisionBudgetValidator_7", "pmgt-pmct-opplugin", new Object[0]), originalBudget.getString("name")));
                        } else if (outOfRemind) {
                            // Amounts are truncated, not rounded: with precision 2, an occupied
                            // amount of 1234.567 shows as 1234.56.
                            this.addWarningMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%1$s”的累计金额已经达到%2$s，预算金额是%3$s。", "OutContractRevisionBudgetValidator_8", "pmgt-pmct-opplugin", new Object[0]), originalBudget.getString("name"), originalBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(), originalBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                        }
                    } else if (outOfControl) {
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%1$s”的上级预算项“%2$s”的累计金额已经超出控制限额。", "OutContractRevisionBudgetValidator_9", "pmgt-pmct-opplugin", new Object[0]), originalBudget.getString("name"), validateBudget.getString("name")));
                    } else if (outOfRemind) {
                        this.addWarningMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%1$s”的上级预算项“%2$s”的累计金额已经达到%3$s，预算金额是%4$s。", "OutContractRevisionBudgetValidator_10", "pmgt-pmct-opplugin", new Object[0]), originalBudget.getString("name"), validateBudget.getString("name"), validateBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(), validateBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                    }
                }
            }
        }

    }

    /**
     * Returns the factor applied to bill amounts before the check; the approval record is passed
     * in as project. Matching currencies give 1. If the project currency is the bill's standard
     * currency, the bill's own exchangerate field is reused. Otherwise the rate is looked up in
     * the org's exchange-rate table for the bill's creation time.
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
            // Falls back to 1, leaving amounts unconverted, when the org, either currency or the
            // rate table is missing.
            BigDecimal exchangeRate = BigDecimal.ONE;
            if (org != null && proCurrency != null && contractCurrency != null) {
                DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
                if (exRateTable != null) {
                    exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"), proCurrency.getLong("id"), exRateTable.getLong("id"), bill.getDate("createtime"));
                }
            }

            return exchangeRate;
        }
    }

    /**
     * Maps each budget item id, as a string, to the signed and converted amount this revision
     * adds. List-based bills walk every card entry and its list rows; other bills use the header
     * budget item and revisionoftaxamount. Zero rows are never added, but rows that cancel out can
     * leave an item with a zero total.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        boolean isOnList = bill.getBoolean("isbasedonlist");
        if (isOnList) {
            DynamicObjectCollection modelEntry = bill.getDynamicObjectCollection("kapianentry");

            for (DynamicObject modelEntryObj : modelEntry) {
                DynamicObjectCollection listEntry = modelEntryObj.getDynamicObjectCollection("entryentity");
                String cmpType = modelEntryObj.getString("cmptype");
                BigDecimal coefficient = BigDecimal.ONE;
                // "(0)" entries do not affect the budget, "(-)" entries reduce it
                if ("(0)".equals(cmpType)) {
                    continue;
                }

                if ("(-)".equals(cmpType)) {
                    coefficient = BigDecimal.valueOf(-1L);
                }

                for (DynamicObject list : listEntry) {
                    DynamicObject budget = list.getDynamicObject("listingbudgetitem");
                    // Change types 0 and 1 take hsbgje and type 2 takes oftax; rows of any other
                    // type, or rows with no budget item, are ignored.
                    String changeType = list.getString("subchangetype");
                    if (budget != null && (StringUtils.equals("0", changeType) || StringUtils.equals("1", changeType))) {
                        // Example: a row of 200 on item A under a (-) card entry yields -200
                        // before conversion.
                        BigDecimal amount = list.getBigDecimal("hsbgje").multiply(coefficient);
                        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                            this.addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    } else if (budget != null && StringUtils.equals("2", changeType)) {
                        BigDecimal amount = list.getBigDecimal("oftax").multiply(coefficient);
                        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                            this.addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    }
                }
            }
        } else {
            DynamicObject budget = bill.getDynamicObject("budgetitem");
            BigDecimal amount = bill.getBigDecimal("revisionoftaxamount");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                this.addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
            }
        }

        return budgetAmountMap;
    }

    protected void addBudgetAmount(BigDecimal exchangeRate, Map<String, BigDecimal> budgetAmountMap, DynamicObject budget, BigDecimal amount) {
        // Amounts for one budget item accumulate: with rate 0.5, rows of 100 and 60 on that item
        // give 80.
        BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
        if (budgetAmount == null) {
            budgetAmount = BigDecimal.ZERO;
        }

        budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
    }
}
