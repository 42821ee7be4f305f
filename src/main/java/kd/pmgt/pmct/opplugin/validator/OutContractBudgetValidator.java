/*
 * Checks an outside contract's amounts against its project's budget items when the bill is
 * submitted, unsubmitted, audited or unaudited. For each bill, validateBudget first skips bills
 * that need no check. It then converts contract amounts into the project currency with
 * getExchangeRate and sums them per budget item in buildBudgetAmountMap. It passes that map to the
 * budget helper method that matches the operation, and analysisValidateInfo turns the result into
 * error or warning messages. Submit and unsubmit call the helper only after checkBudgetMustinput
 * finds every required budget item filled in.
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

/**
 * 外部合同-预算控制校验器
 */
public class OutContractBudgetValidator extends AbstractValidator {

    @Override
    public void validate() {
        String key = getOperateKey();//单据操作标识
        // Only these four operation keys run the budget check; any other key adds no messages.
        if (StringUtils.equals(key, "submit") || StringUtils.equals(key, "unsubmit")
            || StringUtils.equals(key, "audit") || StringUtils.equals(key, "unaudit")) {
            this.validateBudget(key);
        }
    }

    protected void validateBudget(String key) {
        ExtendedDataEntity[] entities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : entities) {
            //当前操作的合同
            DynamicObject bill = dataEntity.getDataEntity();
            //校验方案里关联项目时，校验预算项目有效性（预算项目控制）
            DynamicObject project = bill.getDynamicObject("project");
            boolean isNewProjectBudgetCtrl = false;
            //如果是新建立项模块的预算控制，将跳过此校验
             if(project != null  &&
                     (isNewProjectBudgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString())))){
                 continue;
             }

        //非开口或多次结算的关联项目的合同需校验预算
        boolean isOpenedContract = bill.getBoolean("openedcontract");
        boolean multiPartSettlement = bill.getBoolean("multipartsettlement");
        // Bills with no project, open contracts and multi-part settlement contracts are not
        // checked against the budget.
        if(project == null || isOpenedContract || multiPartSettlement){
                continue;
        }

        // Loads only the fields read later: projectcostcontrol for the skip test, org and
        // currencyfield for the exchange rate and the message precision. Only the first matching
        // approval record is used.
        DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol,org,currencyfield", new QFilter[]{new QFilter("pro", "=",project.getPkValue())});
        // The check is skipped when the project has no approval record or when cost control is off
        // on the first record.
        if(proApp == null || proApp.length<=0 || !proApp[0].getBoolean("projectcostcontrol")){
                continue;
        }

            // 汇率
            BigDecimal exchangeRate = getExchangeRate(bill, proApp[0]);
            // 组装概算预算项、金额
            Map<String, BigDecimal> proBudgetAmountMap = this.buildBudgetAmountMap(bill, exchangeRate);

            // Stays null when the must-input check fails, so analysisValidateInfo adds nothing and
            // only the missing-item messages are reported.
            BudgetValidateInfo validateInfo = null;
            switch (key){
                case "submit":
                    //提交
                    if(this.checkBudgetMustinput(dataEntity)){

                        // Passes the literal "0" where the other branches pass the bill's primary
                        // key.
                        validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(proBudgetAmountMap,"0", PerformAmountTypeEnum.CONTRACT);
                    }
                    break;
                case "unsubmit":
                    if(this.checkBudgetMustinput(dataEntity)) {
                        //撤销提交
                        validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnUnSubmit(proBudgetAmountMap, bill.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
                    }
                    break;
                // Audit and unaudit call the helper without the must-input check; they differ only
                // in the final flag, false here and true for unaudit.
                case "audit":
                    //审批
                    validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(proBudgetAmountMap, bill.getPkValue().toString(),bill.getLong("id"),"pmct_outcontract", PerformAmountTypeEnum.CONTRACT,false);
                    break;
                case "unaudit":
                    //反审批
                    validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(proBudgetAmountMap, bill.getPkValue().toString(),bill.getLong("id"),"pmct_outcontract", PerformAmountTypeEnum.CONTRACT,true);
                    break;
                default:
                    break;
            }

            // The project approval's currency supplies the decimal precision for amounts shown in
            // warnings.
            this.analysisValidateInfo(dataEntity, validateInfo,proApp[0].getDynamicObject("currencyfield"));
        }

    }

    /**
     * 必录预算项校验
     */
    protected boolean checkBudgetMustinput(ExtendedDataEntity dataEntity) {
        // Returns false if any required budget item is missing and adds one message for each gap,
        // so the user sees all gaps at once.
        DynamicObject bill = dataEntity.getDataEntity();

        // 获取预算项
        boolean isOnList = bill.getBoolean("isonlist");
        boolean isInput = true;
        // In list mode each leaf row of each card must have an item; non-leaf rows are ignored.
        // The numbers in the message are 1-based, so the third row of the second card reads card
        // 2, row 3.
        if (isOnList) {
            DynamicObjectCollection modelEntry = bill.getDynamicObjectCollection("listmodelentry");
            for (int i = 0; i < modelEntry.size(); i++) {
                DynamicObject model = modelEntry.get(i);
                DynamicObjectCollection listEntry = model.getDynamicObjectCollection("sublistentry");
                for (int j = 0; j < listEntry.size(); j++) {
                    DynamicObject list = listEntry.get(j);
                    DynamicObject budget = list.getDynamicObject("listingbudgetitem");
                    if (list.getBoolean("isleaf") && budget == null) {
                        //给出提示，整体提交不通过
                        addMessage(dataEntity, String.format(ResManager.loadKDString("请录入第%1$s个卡片，第%2$s行分录的预算项。", "OutContractBudgetValidator_0", "pmgt-pmct-opplugin", new Object[0]), (i+1), (j+1)));
                        isInput = false;
                    }
                }
            }
        } else {
            // Outside list mode only the single header budget item is required.
            DynamicObject budget = bill.getDynamicObject("budgetitem");
            if (budget == null) {
                addMessage(dataEntity, ResManager.loadKDString("请录入预算项。", "OutContractBudgetValidator_1", "pmgt-pmct-opplugin", new Object[0]));
                isInput = false;
            }
        }
        return isInput;
    }


    /**
     *  处理预算控制校验结果
     */
    protected void analysisValidateInfo(ExtendedDataEntity dataEntity, BudgetValidateInfo validateInfo,DynamicObject currency) {
        // A null result, from a failed must-input check or an unmatched key, produces no messages.
        if(validateInfo != null){

            boolean outOfControl = validateInfo.isOutOfControl();
            boolean outOfRemind = validateInfo.isOutOfRemind();
            Map<DynamicObject, DynamicObject> resultMap = validateInfo.getResultMap();
            if(resultMap != null && !resultMap.isEmpty()){
                // Precision defaults to 2 decimals when the project has no currency. Amounts are
                // truncated toward zero, so 1234.567 at precision 2 shows as 1234.56.
                int amtPrecision = 2;
                if(currency != null){
                    amtPrecision = currency.getInt("amtprecision");
                }

                // Each key is the budget item the contract charges; the value is the item whose
                // limit was evaluated. When the two keys match, the item itself is reported;
                // otherwise the message names the value as its parent item.
                for (Map.Entry<DynamicObject, DynamicObject> resultEntry : resultMap.entrySet()) {
                    DynamicObject originalBudget = resultEntry.getKey();
                    DynamicObject validateBudget = resultEntry.getValue();

                    if(originalBudget.getPkValue().equals(validateBudget.getPkValue())){
                        // The two flags apply to the whole result, so every entry gets the same
                        // kind of message. Being out of control takes precedence and gives an
                        // error through addMessage; being out of remind only gives a warning.
                        if(outOfControl){
                            addMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%s”的累计金额已经超出控制限额。", "OutContractBudgetValidator_6", "pmgt-pmct-opplugin", new Object[0]),originalBudget.getString("name")));
                        }else if(outOfRemind){
                            addWarningMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%1$s”的累计金额已经达到%2$s，预算金额是%3$s。", "OutContractBudgetValidator_7", "pmgt-pmct-opplugin", new Object[0]),
                                    originalBudget.getString("name"),
                                    originalBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(),
                                    originalBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()
                                    ));
                        }

                    }else{
                        if(outOfControl){
                            addMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%1$s”的上级预算项“%2$s”的累计金额已经超出控制限额。", "OutContractBudgetValidator_8", "pmgt-pmct-opplugin", new Object[0]),
                                    originalBudget.getString("name"),
                                    validateBudget.getString("name")));
                        }else if(outOfRemind){
                            // The parent warning shows the parent's occupied and budget amounts,
                            // not those of the child item.
                            addWarningMessage(dataEntity, String.format(ResManager.loadKDString("预算项“%1$s”的上级预算项“%2$s”的累计金额已经达到%3$s，预算金额是%4$s。", "OutContractBudgetValidator_9", "pmgt-pmct-opplugin", new Object[0]),
                                    originalBudget.getString("name"),
                                    validateBudget.getString("name"),
                                    validateBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(),
                                    validateBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                        }
                    }

                }
            }
        }
    }


    /**
     * 汇率转换  将外部合同的币别 汇率转换成项目币别
     */
    protected BigDecimal getExchangeRate(DynamicObject contract, DynamicObject project){
        // Picks a rate that turns contract amounts into the project currency. The cases are tested
        // in order: same currency, then the contract's base currency, then an org rate table
        // lookup.
        DynamicObject org = project.getDynamicObject("org");
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");//项目币别
        DynamicObject contractCurrency = contract.getDynamicObject("currency");//合同币别
        DynamicObject stdCurrency = contract.getDynamicObject("stdcurrency");//本位币

        // The contract and project currencies are the same, so amounts pass through unchanged.
        if(proCurrency != null && contractCurrency != null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())){
            return BigDecimal.ONE;
        }

        // The project currency is the contract's base currency, so the contract's own stored rate
        // is reused. For example, a stored rate of 7.1 turns 100 into 710.
        if(proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())){
            return contract.getBigDecimal("exchangerate");
        }

        // Falls back to 1 when the org, either currency or the org's rate table is missing.
        BigDecimal exchangeRate = BigDecimal.ONE;
        if(org != null && proCurrency != null && contractCurrency != null){
            DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
            if(exRateTable != null){

                // Converts from the contract currency to the project currency, using the rate on
                // the contract's creation time.
                exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"), proCurrency.getLong("id"), exRateTable.getLong("id"), contract.getDate("createtime"));
            }
        }

        return exchangeRate;
    }

    /**
     * 组装概算预算项、金额
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill, BigDecimal exchangeRate){
        // Keys are budget item primary keys as strings; values are totals already converted by
        // exchangeRate. Rows with no item or a zero amount add nothing, so the map can be empty.
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>();

        boolean isOnList = bill.getBoolean("isonlist");
        if (isOnList) {
            DynamicObjectCollection listModelEntries = bill.getDynamicObjectCollection("listmodelentry");
            for(DynamicObject listModelEntry : listModelEntries){
                DynamicObjectCollection listEntry = listModelEntry.getDynamicObjectCollection("sublistentry");
                String cmpType = listModelEntry.getString("cmptype");
                BigDecimal coefficient = BigDecimal.ONE;
                // Cards whose comparison type is "(0)" are left out. Cards marked "(-)" subtract
                // their rows, while all other cards add them.
                if("(0)".equals(cmpType)){
                    //排除不计的卡片
                    continue;
                }
                if("(-)".equals(cmpType)){
                    coefficient = BigDecimal.valueOf(-1);
                }
                for(DynamicObject list : listEntry){
                    DynamicObject budget = list.getDynamicObject("listingbudgetitem");
                    BigDecimal amount = list.getBigDecimal("oftax").multiply(coefficient);
                    // Rows charged to the same item are summed. For example, a leaf row of 100 on
                    // a plain card and a leaf row of 30 on a "(-)" card, both at rate 1, give that
                    // item 70.
                    if (list.getBoolean("isleaf") && budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                        if (budgetAmount == null) {
                            budgetAmount = BigDecimal.ZERO;
                        }
                        budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
                    }
                }
            }
        }else{
            DynamicObject budget = bill.getDynamicObject("budgetitem");
            BigDecimal amount = bill.getBigDecimal("originaloftaxamount");
            // Outside list mode, the header tax-included amount alone forms the map's only entry,
            // converted by the rate.
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = BigDecimal.ZERO;
                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
            }
        }

        return budgetAmountMap;
    }

}
