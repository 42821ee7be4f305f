/*
 * Validates outgoing contract addition bills on the submit, unsubmit, audit and unaudit
 * operations. For each bill it converts the added amounts into the project approval's currency and
 * totals them per budget item. It then passes the totals to the budget helper method that matches
 * the operation, and turns the helper's result into error or warning messages. On submit it also
 * checks each listing card so that every row of change type 3 has at least one row of type 2 or 3
 * naming it as its parent. Budget checks are skipped when the contract has no project, is flagged
 * openedcontract or multipartsettlement, or the project uses the new budget control or has cost
 * control off.
 */
package kd.pmgt.pmct.opplugin.addition;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.pmgt.pmbs.common.utils.TypeUtils;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;

public class OutContractAdditionValidator extends AbstractValidator {

    @Override
    public void validate() {
        String key = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Only these four operations are validated; any other key leaves the bills unchecked.
        // Budget checks run for every bill first, and listing checks follow only on submit.
        if (StringUtils.equalsIgnoreCase(key, "submit")
                || StringUtils.equalsIgnoreCase(key, "unsubmit")
                || StringUtils.equalsIgnoreCase(key, "audit")
                || StringUtils.equalsIgnoreCase(key, "unaudit")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                validBudget(dataEntity, key);
            }

            if (StringUtils.equalsIgnoreCase(key, "submit")) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    validateListing(dataEntity);
                }
            }

        }

    }

    private void validBudget(ExtendedDataEntity dataEntity, String key) {
        DynamicObject additionBill = dataEntity.getDataEntity();
        DynamicObject contract = additionBill.getDynamicObject("contract");
        DynamicObject project = contract.getDynamicObject("project");

        // The full pmct_outcontract record is loaded to read its openedcontract and
        // multipartsettlement flags. The project was already taken from the bill's contract
        // reference, and buildBudgetAmountMap later reads isonlist from that same reference, not
        // from this reloaded record.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),
                "pmct_outcontract");
        boolean isOpenedContract = contract.getBoolean("openedcontract");
        boolean multiPartSettlement = contract.getBoolean("multipartsettlement");

        if (project == null || isOpenedContract || multiPartSettlement) {//非项目下、开口合同或多方结算时不校验预算
            return;
        }
        // Projects under the new budget control return here, so only the remaining projects reach
        // the approval lookup below.
        boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long) project.getPkValue());
        if (isNew) { //新预算不走旧校验
            return;
        }
        DynamicObject[] proApp =
                BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol,org,currencyfield", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
        // Only the first approval record found for the project is used; with no record, or with
        // projectcostcontrol off, no budget check is made.
        if (proApp == null || proApp.length <= 0 || !proApp[0].getBoolean("projectcostcontrol")) {
            return;
        }
        Map<String, BigDecimal> budgetAmountMap = buildBudgetAmountMap(additionBill, getExchangeRate(additionBill, proApp[0]));
        BudgetValidateInfo validateInfo = null;
        // The contract id keys every check. Audit and unaudit share one helper, which also gets
        // the bill id and entity name and is told apart by the last flag: false for audit, true
        // for unaudit.
        if (StringUtils.equals("submit", key)) {
            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(budgetAmountMap, contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
        } else if (StringUtils.equals("unsubmit", key)) {
            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnUnSubmit(budgetAmountMap, contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
        } else if (StringUtils.equals("audit", key)) {
            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap,
                    contract.getPkValue().toString(), additionBill.getLong("id"), "pmct_outaddagreement", PerformAmountTypeEnum.CONTRACT, false);
        } else if (StringUtils.equals("unaudit", key)) {
            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap,
                    contract.getPkValue().toString(), additionBill.getLong("id"), "pmct_outaddagreement", PerformAmountTypeEnum.CONTRACT, true);
        }
        // The approval's currency sets the decimal places shown in the messages.
        analysisValidateInfo(dataEntity, validateInfo, proApp[0].getDynamicObject("currencyfield"));
    }

    /**
     * Returns the factor that turns bill amounts into the project currency, read from the approval
     * record passed as project. If the project currency is the bill's currency, the factor is 1.
     * If it equals the bill's standard currency, the bill's own exchangerate is used: a bill in
     * currency A at rate 7.1 to standard currency B, with the project in B, gives 7.1. Otherwise
     * the org's rate table gives the contract-to-project rate at the bill's createtime, and 1 is
     * kept when the org, either currency or the table is missing.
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
                exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"), proCurrency.getLong("id"), exRateTable.getLong("id"), bill.getDate("createtime"));
            }
        }
        return exchangeRate;
    }

    /**
     * Each result entry pairs the bill's budget item (key) with the item the check was made on
     * (value). Matching ids mean the item itself hit the limit, while different ids mean another
     * item did, and the message then names both. Exceeding control is reported with addMessage,
     * while reaching the reminder level is only a warning. Control wins when both flags are set,
     * and nothing is reported when the info or its map is null or empty.
     */
    protected void analysisValidateInfo(ExtendedDataEntity dataEntity, BudgetValidateInfo validateInfo, DynamicObject currency) {
        if (validateInfo != null) {
            boolean outOfControl = validateInfo.isOutOfControl();
            boolean outOfRemind = validateInfo.isOutOfRemind();
            Map<DynamicObject, DynamicObject> resultMap = validateInfo.getResultMap();
            if (resultMap != null && !resultMap.isEmpty()) {
                // Two decimals are used when the approval has no currency. Amounts are truncated
                // rather than rounded, so 1234.567 shows as 1234.56.
                int amtPrecision = 2;
                if (currency != null) {
                    amtPrecision = currency.getInt("amtprecision");
                }

                for (Map.Entry<DynamicObject, DynamicObject> resultEntry : resultMap.entrySet()) {
                    DynamicObject originalBudget = resultEntry.getKey();
                    DynamicObject validateBudget = resultEntry.getValue();
                    if (originalBudget.getPkValue().equals(validateBudget.getPkValue())) {
                        if (outOfControl) {
                            this.addMessage(dataEntity, String.format(ResManager.loadKDString("预算项【%s】的累计金额已经超出控制限额。", "OutContractAdditionValidator_0", "pmgt-pmct-opplugin", new Object[0]), originalBudget.getString("name")));
                        } else if (outOfRemind) {
                            this.addWarningMessage(dataEntity, String.format(ResManager.loadKDString("预算项【%1$s】的累计金额已经达到%2$s，预算金额是%3$s。", "OutContractAdditionValidator_1", "pmgt-pmct-opplugin", new Object[0]), originalBudget.getString("name"), originalBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(), originalBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                        }
                    } else if (outOfControl) {
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("预算项【%1$s】的上级预算项【%2$s】的累计金额已经超出控制限额。", "OutContractAdditionValidator_2", "pmgt-pmct-opplugin", new Object[0]), originalBudget.getString("name"), validateBudget.getString("name")));
                    } else if (outOfRemind) {
                        this.addWarningMessage(dataEntity, String.format(ResManager.loadKDString("预算项【%1$s】的上级预算项【%2$s】的累计金额已经达到%3$s，预算金额是%4$s。", "OutContractAdditionValidator_3", "pmgt-pmct-opplugin", new Object[0]), originalBudget.getString("name"), validateBudget.getString("name"), validateBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(), validateBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                    }
                }

            }
        }
    }

    /**
     * Builds totals keyed by budget item id, in project currency. Listed contracts, with isonlist
     * set on the bill's contract, sum their card rows. Other contracts use the header budgetitem
     * and addamountoftax.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        boolean isOnList = bill.getDynamicObject("contract").getBoolean("isonlist");
        if (isOnList) {
            DynamicObjectCollection listModelEntries = bill.getDynamicObjectCollection("cardentry");

            for (DynamicObject listModelEntry : listModelEntries) {
                DynamicObjectCollection listEntry = listModelEntry.getDynamicObjectCollection("entryentity");
                String cmpType = listModelEntry.getString("cmptype");
                BigDecimal coefficient = BigDecimal.ONE;
                // Cards with cmptype (0) add nothing. A cmptype of (-) negates every row amount,
                // and any other type keeps the amounts positive.
                if (!"(0)".equals(cmpType)) {
                    if ("(-)".equals(cmpType)) {
                        coefficient = BigDecimal.valueOf(-1L);
                    }

                    for (DynamicObject list : listEntry) {
                        DynamicObject budget = list.getDynamicObject("listingbudgetitem");
                        String changeType = list.getString("subaddtype");
                        BigDecimal amount;
                        // Rows of subaddtype 0 or 1 contribute their changeamountoftax, and rows
                        // of 2 contribute their oftax. Rows of any other type, or without a
                        // listingbudgetitem, are ignored, and zero amounts are skipped so no zero
                        // entry enters the map.
                        if (budget != null && (StringUtils.equals("0", changeType) || StringUtils.equals("1", changeType))) {
                            amount = list.getBigDecimal("changeamountoftax").multiply(coefficient);
                            if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                                addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                            }
                        } else if (budget != null && StringUtils.equals("2", changeType)) {
                            amount = list.getBigDecimal("oftax").multiply(coefficient);
                            if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                                addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                            }
                        }
                    }
                }
            }
        } else {
            DynamicObject budget = bill.getDynamicObject("budgetitem");
            BigDecimal amount = bill.getBigDecimal("addamountoftax");
            // The map stays empty when the header has no budget item or the amount is zero.
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
            }
        }

        return budgetAmountMap;
    }

    /**
     * Adds the amount times the rate to the running total under the budget's id string, starting
     * from zero on first use. For example, rows of 100 and 50 on the same item in a (-) card at
     * rate 6.5 give -650 and then -975.
     */
    protected void addBudgetAmount(BigDecimal exchangeRate, Map<String, BigDecimal> budgetAmountMap, DynamicObject budget, BigDecimal amount) {
        BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
        if (budgetAmount == null) {
            budgetAmount = BigDecimal.ZERO;
        }

        budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
    }

    /**
     * Checks that each type-3 row has children in its own card: its newlistingid must equal the
     * superlistingid of some type-2 or type-3 row. Children in other cards, or rows of type 0 or
     * 1, do not count. Errors give the card number and row number, both counted from 1.
     */
    private void validateListing(ExtendedDataEntity dataEntity) {
        DynamicObject contractAddition = dataEntity.getDataEntity();
        int index = 1;
        DynamicObjectCollection cardEntryEntity = contractAddition.getDynamicObjectCollection("cardentry");
        for (DynamicObject cardEntryObj : cardEntryEntity) {
            DynamicObjectCollection entryCollection = cardEntryObj.getDynamicObjectCollection("entryentity");
            // 类型为2、3的行的上级节点ID
            HashSet<Long> superListingIds = new HashSet<>(16);
            for (int i = 0; i < entryCollection.size(); i++) {
                DynamicObject listingEntryObj = entryCollection.get(i);
                int subchangetype = TypeUtils.nullToInt(listingEntryObj.get("subaddtype"));
                if (subchangetype == 2 || subchangetype == 3) {
                    long superListingId = listingEntryObj.getLong("superlistingid");
                    superListingIds.add(superListingId);
                }
            }
            // This pass runs only after the set is complete, so a child row placed below its
            // parent still counts. For example, a type-3 row with newlistingid 10 passes if any
            // type-2 row in the card has superlistingid 10.
            for (int i = 0; i < entryCollection.size(); i++) {
                DynamicObject newListingEntryObj = entryCollection.get(i);
                int subchangetype = TypeUtils.nullToInt(newListingEntryObj.get("subaddtype"));
                if (subchangetype == 3) {
                    // 类型为3的行必须是其他行的上级节点，即需有下级明细
                    long listingId = newListingEntryObj.getLong("newlistingid");
                    if (!superListingIds.contains(listingId)) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("变更清单第%1$s个卡片，第%2$s行为非明细清单节点，需要建立下级明细节点。", "OutContractAdditionValidator_7", "pmgt-pmct-opplugin", new Object[0]), index, i + 1));
                    }
                }
            }
            // The counter moves on for every card, including cards without errors, so the reported
            // numbers match card positions.
            index++;
        }
    }
}
