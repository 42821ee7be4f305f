/*
 * Validates claim bills on submit, unsubmit, audit and unaudit. Bills whose paydirection is out go
 * through validBudget. It skips bills outside old-style project cost control, builds budget-item
 * amounts with an exchange rate, and calls the budget helper method that matches the operation.
 * Results are reported through the inherited analysisValidateInfo. On submit, every bill also goes
 * through validateListing, which requires each non-detail listing row to have child rows in the
 * same card. Other operation keys do nothing.
 */
package kd.pmgt.pmct.opplugin.contclaim;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.TypeUtils;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;
import kd.pmgt.pmct.opplugin.addition.OutContractAdditionValidator;

/**
 * 合同索赔单校验
 * <p>
 * 规则：提交、撤销提交、审核、反审核时，付款方向（paydirection 为 out）的索赔单校验业务预算：
 * 合同有项目、非开口合同、非多方结算、非新版成本控制且项目立项启用成本控制时，
 * 按与 OutContractClaimBillOp 相同的预算金额（按清单且需结算取清单金额，否则取预算项 × 索赔含税金额）
 * 校验 pmct_outclaimbill 的合同类预算占用；
 * 提交时校验清单：类型为 3（非明细清单）的行须是本卡片中类型 2 或 3 的行的上级清单。
 * 汇率与预算校验结果的提示沿用补充协议校验器。
 */
public class ContractClaimValidator extends OutContractAdditionValidator {

    @Override
    public void validate() {
        String key = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (StringUtils.equalsIgnoreCase(key, "submit")
                || StringUtils.equalsIgnoreCase(key, "unsubmit")
                || StringUtils.equalsIgnoreCase(key, "audit")
                || StringUtils.equalsIgnoreCase(key, "unaudit")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // Only payment-direction claims have their budget checked.
                if (PayDirectionEnum.OUT.getValue().equals(dataEntity.getDataEntity().getString("paydirection"))) {
                    validBudget(dataEntity, key);
                }
            }

            // The listing check runs for every bill on submit, not only for out-direction ones.
            if (StringUtils.equalsIgnoreCase(key, "submit")) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    validateListing(dataEntity);
                }
            }
        }
    }

    private void validBudget(ExtendedDataEntity dataEntity, String key) {
        DynamicObject claimBill = dataEntity.getDataEntity();
        // The project is taken from the claim's contract reference before the contract is
        // reloaded.
        DynamicObject contract = claimBill.getDynamicObject("contract");
        DynamicObject project = contract.getDynamicObject("project");

        // Reloads the contract as pmct_outcontract to read its opened-contract and multi-party
        // settlement flags.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        boolean isOpenedContract = contract.getBoolean("openedcontract");
        boolean multiPartSettlement = contract.getBoolean("multipartsettlement");

        if (project == null || isOpenedContract || multiPartSettlement) {//非项目下、开口合同或多方结算时不校验预算
            return;
        }
        // The cast requires the project's primary key to be a Long.
        boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long) project.getPkValue());
        if (isNew) { //新预算不走旧校验
            return;
        }
        // Only the first approval record of the project is used, both for the cost-control flag
        // and for the currency.
        DynamicObject[] proApp =
                BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol,org,currencyfield", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
        if (proApp == null || proApp.length <= 0 || !proApp[0].getBoolean("projectcostcontrol")) {
            return;
        }
        // getExchangeRate receives the claim and the first approval, and that same approval's
        // currency is later passed along with the result.
        Map<String, BigDecimal> budgetAmountMap = buildBudgetAmountMap(claimBill, getExchangeRate(claimBill, proApp[0]));
        BudgetValidateInfo validateInfo = null;
        if (StringUtils.equals("submit", key)) {
            // Submit and unsubmit pass only the contract id. Audit and unaudit also pass the claim
            // id and pmct_outclaimbill, and the final flag is true only for unaudit.
            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(budgetAmountMap, contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
        } else if (StringUtils.equals("unsubmit", key)) {
            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnUnSubmit(budgetAmountMap, contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
        } else if (StringUtils.equals("audit", key)) {
            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap,
                    contract.getPkValue().toString(), claimBill.getLong("id"), "pmct_outclaimbill", PerformAmountTypeEnum.CONTRACT, false);
        } else if (StringUtils.equals("unaudit", key)) {
            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap,
                    contract.getPkValue().toString(), claimBill.getLong("id"), "pmct_outclaimbill", PerformAmountTypeEnum.CONTRACT, true);
        }
        // Reports the helper's result against this bill, using the approval's currency.
        analysisValidateInfo(dataEntity, validateInfo, proApp[0].getDynamicObject("currencyfield"));
    }

    /**
     * Builds budget-item amounts from listing rows when the contract is priced by listing and the
     * claim needs settlement. Otherwise it uses the header budgetitem with claimoftaxamount. Zero
     * amounts are never added, so an empty map means there is nothing to occupy.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>(16);
        // isonlist is read from the claim's contract reference, not from a reloaded contract.
        boolean isOnList = bill.getDynamicObject("contract").getBoolean("isonlist");
        boolean isNeedSettle = bill.getBoolean("isneedsettle");
        // 按清单计价且需要结算
        if (isOnList && isNeedSettle) {
            DynamicObjectCollection listModelEntries = bill.getDynamicObjectCollection("kapianentry");
            for (DynamicObject listModelEntry : listModelEntries) {
                DynamicObjectCollection listEntry = listModelEntry.getDynamicObjectCollection("entryentity");
                String cmpType = listModelEntry.getString("cmptype");
                // The card's cmptype sets the sign: (0) skips the card, (-) negates its amounts,
                // and any other value keeps them as they are.
                BigDecimal coefficient = BigDecimal.ONE;
                if ("(0)".equals(cmpType)) {
                    continue;
                }
                if ("(-)".equals(cmpType)) {
                    coefficient = BigDecimal.valueOf(-1L);
                }
                for (DynamicObject list : listEntry) {
                    DynamicObject budget = list.getDynamicObject("listingbudgetitem");
                    String changeType = list.getString("subclaimtype");
                    // Sub-claim types 0 and 1 use thisafteroftaxamount and type 2 uses oftax.
                    // Other types, and rows with no budget item, are ignored. For example, a
                    // type-1 row of 200 in a (-) card passes -200 to addBudgetAmount.
                    if (budget != null && (StringUtils.equals("0", changeType) || StringUtils.equals("1", changeType))) {
                        BigDecimal amount = list.getBigDecimal("thisafteroftaxamount").multiply(coefficient);
                        if (amount.compareTo(BigDecimal.ZERO) != 0) {
                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    } else if (budget != null && StringUtils.equals("2", changeType)) {
                        BigDecimal amount = list.getBigDecimal("oftax").multiply(coefficient);
                        if (amount.compareTo(BigDecimal.ZERO) != 0) {
                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    }
                }
            }
        } else {
            // On the header path there is a single budget item, carrying the claim's tax-inclusive
            // amount.
            DynamicObject budget = bill.getDynamicObject("budgetitem");
            BigDecimal amount = bill.getBigDecimal("claimoftaxamount");
            if (budget != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
            }
        }
        return budgetAmountMap;
    }

    /**
     * Rows are checked card by card, so a parent id collected in one card never satisfies a row in
     * another.
     */
    private void validateListing(ExtendedDataEntity dataEntity) {
        DynamicObject claimBill = dataEntity.getDataEntity();
        // One-based card number used in the messages.
        int index = 1;
        DynamicObjectCollection cardEntryEntity = claimBill.getDynamicObjectCollection("kapianentry");
        for (DynamicObject cardEntryObj : cardEntryEntity) {
            DynamicObjectCollection entryCollection = cardEntryObj.getDynamicObjectCollection("entryentity");
            // 类型为2、3的行的上级节点ID
            HashSet<Long> superListingIds = new HashSet<>(16);
            for (int i = 0; i < entryCollection.size(); i++) {
                DynamicObject listingEntryObj = entryCollection.get(i);
                int claimType = TypeUtils.nullToInt(listingEntryObj.get("subclaimtype"));
                if (claimType == 2 || claimType == 3) {
                    // Collects the parent ids named by type 2 and 3 rows in this card, so a type-3
                    // row counts as having children only through those rows' superlistingid.
                    superListingIds.add(listingEntryObj.getLong("superlistingid"));
                }
            }
            for (int i = 0; i < entryCollection.size(); i++) {
                DynamicObject newListingEntryObj = entryCollection.get(i);
                int claimType = TypeUtils.nullToInt(newListingEntryObj.get("subclaimtype"));
                if (claimType == 3) {
                    // 类型为3的行必须是其他行的上级节点，即需有下级明细
                    long listingId = newListingEntryObj.getLong("newlistingid");
                    if (!superListingIds.contains(listingId)) {
                        // i + 1 is the one-based row number, and every failing row adds its own
                        // error.
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("索赔清单第%1$s个卡片，第%2$s行为非明细清单节点，需要建立下级明细节点。", "ContractClaimValidator_4", "pmgt-pmct-opplugin", new Object[0]), index, i + 1));
                    }
                }
            }
            index++;
        }
    }
}
