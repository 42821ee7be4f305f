/*
 * Checks project budget limits for outgoing-contract settlement bills during submit, unsubmit,
 * audit and unaudit. For each bill it reloads the contract and checks the project's budget-control
 * mode. If the project is not under the new budget control and its approval record enables cost
 * control, it sums the bill's entry amounts per budget item in the approval currency. It then
 * hands that map to the shared budget helper through a call chosen by the operation. The helper's
 * result becomes blocking errors or warnings, with amounts truncated to the currency's precision.
 * A deprecated method separately compares accumulated settlement against audited contract amounts
 * per item.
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
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;

public class OutContSettleBudgetValidator extends AbstractValidator{
    @Override
    public void validate() {
        String key = this.getOperateKey();
        // Only these four operation keys trigger the budget check; any other operation passes this
        // validator without messages.
        if(StringUtils.equals(key, "submit") || StringUtils.equals(key, "unsubmit") || StringUtils.equals(key, "audit") || StringUtils.equals(key, "unaudit")){
            vaildBudget(key);
        }
    }

    /**
     * Each bill is checked on its own, so messages attach to the entity that caused them. The bill
     * must reference a contract, because its primary key is read before the project check.
     */
    private void vaildBudget(String key){
        ExtendedDataEntity[] entities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity : entities){
            DynamicObject settleBill = dataEntity.getDataEntity();
            DynamicObject contract = settleBill.getDynamicObject("contract");
            DynamicObject project = settleBill.getDynamicObject("project");
            // Reloads the full outgoing contract by primary key; only its key is used below, as
            // the contract id string passed to the helper.
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),"pmct_outcontract");
            if(project != null){
                // Projects under the new budget control skip this path entirely; only the older
                // control is validated here.
                boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long)project.getPkValue());//新预算控制
                if(!isNew){
                    // Loads just the cost-control flag, org and currency of the project's approval
                    // records; only the first record returned is considered.
                    DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol,org,currencyfield", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                    if(proApp != null && proApp.length > 0 && proApp[0].getBoolean("projectcostcontrol")){
                        // Entry amounts are converted from the bill's currency into the approval
                        // record's currency before validation.
                        Map<String, BigDecimal> budgetAmountMap = buildBudgetAmountMap(settleBill, getExchangeRate(settleBill,proApp[0]));
                        BudgetValidateInfo validateInfo = null;
                        if(StringUtils.equals("submit",key)){
                            // Submit and unsubmit pass only the amounts and contract id. Audit and
                            // unaudit also pass the bill id and entity name, with the final flag
                            // false for audit and true for unaudit.
                            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(budgetAmountMap,contract.getPkValue().toString(), PerformAmountTypeEnum.SETTLE);
                        } else if(StringUtils.equals("unsubmit",key)){
                            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnUnSubmit(budgetAmountMap,contract.getPkValue().toString(), PerformAmountTypeEnum.SETTLE);
                        } else if(StringUtils.equals("audit",key)){
                            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap,contract.getPkValue().toString(),settleBill.getLong("id"),"pmct_outcontract_settle",PerformAmountTypeEnum.SETTLE,false);
                        } else if(StringUtils.equals("unaudit",key)){
                            validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap,contract.getPkValue().toString(),settleBill.getLong("id"),"pmct_outcontract_settle",PerformAmountTypeEnum.SETTLE,true);
                        }
                        // The approval currency supplies the precision used when formatting
                        // amounts in warnings.
                        analysisValidateInfo(dataEntity,validateInfo,proApp[0].getDynamicObject("currencyfield"));
                    }
                }
            }
        }
    }

    /**
     * Reads the contract type's settlement control setting. Strict control adds an error and
     * returns true, remind control adds a warning, and any other setting returns false without
     * messages. Amounts are not converted here (rate one).
     */
    @Deprecated
    protected boolean controlAmount(ExtendedDataEntity dataEntity, DynamicObject settleBill, DynamicObject contract) {
        boolean outControl = false;
        DynamicObject contractType = contract.getDynamicObject("contracttype");
        // The contract's type reference is reloaded by primary key so the settlement control field
        // can be read.
        contractType = BusinessDataServiceHelper.loadSingle(Long.valueOf(contractType.getPkValue().toString()), "pmct_conttype");
        String ammountcontrolsettle = contractType.getString("ammountcontrolsettle");
        if (ContractControlEnum.STRICTCONTROL.getValue().equals(ammountcontrolsettle)||ContractControlEnum.REMINDCONTROL.getValue().equals(ammountcontrolsettle)) {
            //获取本次结算的预算项结算金额汇总
            Map<String, BigDecimal> budgetAmountMap = this.buildBudgetAmountMap(settleBill, BigDecimal.ONE);
            QFilter filter = new QFilter("contract", "=", Long.valueOf(contract.getPkValue().toString()));
            for (Map.Entry<String, BigDecimal> budgetAmountEntry : budgetAmountMap.entrySet()) {
                QFilter budgetItemFilter = new QFilter("budgetitem", "=", Long.valueOf(budgetAmountEntry.getKey()));
                DynamicObject[] contractBudgets = BusinessDataServiceHelper.load("pmbs_contractbudget",
                        "contract, projectcurrency, contractcurrency, budgetitem, occupyamt, performamt, contractsubmitamt, contractauditamt, settlesubmitamt, settleauditamt, payapplysubmitamt, payapplyauditamt, actualsubmitamt, actualauditamt, occupyamtex, performamtex, contractsubmitamtex, contractauditamtex, settlesubmitamtex, settleauditamtex, payapplysubmitamtex, payapplyauditamtex, actualsubmitamtex, actualauditamtex",
                        new QFilter[]{filter, budgetItemFilter});
                // Budget items with no contract budget record for this contract are skipped
                // silently.
                if (contractBudgets.length > 0) {
                    // Example: this bill puts 300 on an item, the recorded submitted settlement is
                    // 800, and the audited contract amount is 1000. The total of 1100 exceeds
                    // 1000, so a message is raised.
                    BigDecimal settleAmount = budgetAmountEntry.getValue().add(contractBudgets[0].getBigDecimal("settlesubmitamtex"));
                    if (settleAmount.compareTo(contractBudgets[0].getBigDecimal("contractauditamtex")) > 0) {
                        // The project budget is loaded only to get its name for the message text.
                        DynamicObject budget = BusinessDataServiceHelper.loadSingle(Long.valueOf(budgetAmountEntry.getKey()), "pmas_projectbudget");
                        if (ContractControlEnum.STRICTCONTROL.getValue().equals(ammountcontrolsettle)) {
                            this.addMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%s”的累计结算金额已经超出合同金额。", "OutContSettleBudgetValidator_7", "pmgt-pmct-opplugin", new Object[0]), budget.getString("name")));
                            outControl = true;
                        } else if (ContractControlEnum.REMINDCONTROL.getValue().equals(ammountcontrolsettle)) {
                            this.addWarningMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%s”的累计结算金额已经超出合同金额。", "OutContSettleBudgetValidator_7", "pmgt-pmct-opplugin", new Object[0]), budget.getString("name")));
                        }
                    }
                }
            }
        }
        return outControl;
    }

    /**
     * 分析预算校验结果，currency用于确定金额精度
     * */
    protected void analysisValidateInfo(ExtendedDataEntity dataEntity, BudgetValidateInfo validateInfo, DynamicObject currency){
        // A null result, or an empty result map, produces no messages.
        if(validateInfo != null){
            boolean outOfControl = validateInfo.isOutOfControl();
            boolean outOfRemind = validateInfo.isOutOfRemind();
            Map<DynamicObject,DynamicObject> resultMap = validateInfo.getResultMap();
            if(resultMap != null && !resultMap.isEmpty()){
                //获取币别精度
                int amtPrecision = 2;
                if(currency != null ){
                    amtPrecision = currency.getInt("amtprecision");
                }
                for(Map.Entry<DynamicObject,DynamicObject> resultEntry : resultMap.entrySet()){
                    DynamicObject originalBudget = resultEntry.getKey();
                    DynamicObject validateBudget = resultEntry.getValue();
                    // Equal keys mean the bill's own budget item reached the limit. Different keys
                    // mean another item, named in the message as its superior item, is the one
                    // that reached it.
                    if(originalBudget.getPkValue().equals(validateBudget.getPkValue())){
                        // The control and remind flags apply to the whole result, so every entry
                        // gets the same severity. Control takes precedence over remind.
                        if(outOfControl){
                            addMessage(dataEntity,String.format(ResManager.loadKDString("预算项“%s”的累计金额已经超出控制限额。", "OutContSettleBudgetValidator_8", "pmgt-pmct-opplugin", new Object[0]), originalBudget.getString("name")));
                        } else if(outOfRemind){
                            // RoundingMode.DOWN truncates rather than rounds, e.g. 1234.567 at
                            // precision 2 shows as 1234.56.
                            addWarningMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%1$s”的累计金额已经达到%2$s，预算金额是%3$s。", "OutContSettleBudgetValidator_9", "pmgt-pmct-opplugin", new Object[0]),
                                    originalBudget.getString("name"),originalBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(),originalBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                        }
                    } else {
                        // Parent-level messages name both the bill's item and the checked item,
                        // but the amounts come from the checked item.
                        if(outOfControl){
                            addMessage(dataEntity,String.format(ResManager.loadKDString("预算项“%1$s”的上级预算项“%2$s”的累计金额已经超出控制限额。", "OutContSettleBudgetValidator_10", "pmgt-pmct-opplugin", new Object[0]), originalBudget.getString("name"),validateBudget.getString("name")));
                        } else if(outOfRemind){
                            addWarningMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%1$s”的上级预算项“%2$s”的累计金额已经达到%3$s，预算金额是%4$s。", "OutContSettleBudgetValidator_11", "pmgt-pmct-opplugin", new Object[0]),
                                    originalBudget.getString("name"),validateBudget.getString("name"),validateBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(),validateBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                        }
                    }
                }
            }

        }
    }

    /**
     * project为项目立项，org和currencyfield取自立项
     */
    protected BigDecimal getExchangeRate(DynamicObject bill,DynamicObject project) {
        // Three cases give the rate from bill currency to approval currency. Same currency gives
        // one. If the approval currency equals the bill's standard currency, the bill's own
        // exchange rate is used. Otherwise the org's rate table is queried as of the bill's
        // creation time.
        DynamicObject org = project.getDynamicObject("org");
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");
        DynamicObject contractCurrency = bill.getDynamicObject("currency");
        DynamicObject stdCurrency = bill.getDynamicObject("stdcurrency");
        if (proCurrency != null && contractCurrency != null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            return BigDecimal.ONE;
        } else if (proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            return bill.getBigDecimal("exchangerate");
        } else {
            // Stays one when the org, either currency or the org's rate table is missing.
            BigDecimal exchangeRate = BigDecimal.ONE;
            if (org != null && proCurrency != null && contractCurrency != null) {
                DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
                if (exRateTable != null) {
                    // The conversion runs from the contract currency to the project currency,
                    // using the rate table of the approval record's org.
                    exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"), proCurrency.getLong("id"), exRateTable.getLong("id"), bill.getDate("createtime"));
                }
            }

            return exchangeRate;
        }
    }

    /**
     * Groups entry rows by budget item primary key (as a string) and sums their tax-inclusive
     * amounts times the rate. Example: two rows on item 5 with 100 and 50 at rate 7 give "5"
     * mapped to 1050. An empty entry collection yields an empty map.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate) {
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();
        DynamicObjectCollection itemEntry = bill.getDynamicObjectCollection("itementry");

        for (DynamicObject item : itemEntry) {
            DynamicObject budget = item.getDynamicObject("paybudgetitem");

            // Rows with no budget item are left out of the totals.
            if (budget != null) {
                BigDecimal budgetAmount = budgetAmountMap.get(String.valueOf(budget.getPkValue()));
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }

                // Each row is converted before adding, and no rounding is applied, so totals keep
                // the full scale of amount times rate.
                budgetAmountMap.put(String.valueOf(budget.getPkValue()), budgetAmount.add(item.getBigDecimal("oftaxamount").multiply(exchangeRate)));
            }
        }

        return budgetAmountMap;
    }
}
