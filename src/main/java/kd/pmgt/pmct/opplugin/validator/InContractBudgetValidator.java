/*
 * Overrides the budget check for receipt contracts, where the bill itself is the contract. A bill
 * is checked only if it has a project, is neither opened nor multi-party, and its project's first
 * approval enables cost control. Budget amounts are built with the approval's exchange rate, and
 * the helper method matching the operation is called. Submit and unsubmit run only when
 * checkBudgetMustinput passes.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;

/**
 * 收款合同-预算控制校验器：与付款合同相同，按收款合同 pmct_incontract 校验（收款合同不区分新版预算控制）
 */
public class InContractBudgetValidator extends OutContractBudgetValidator {

    @Override
    protected void validateBudget(String key) {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject project = bill.getDynamicObject("project");
            // The flags are read directly from the bill, since the bill is the contract.
            if (project == null || bill.getBoolean("openedcontract") || bill.getBoolean("multipartsettlement")) {
                continue;
            }
            DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol,org,currencyfield",
                    new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
            if (proApp == null || proApp.length <= 0 || !proApp[0].getBoolean("projectcostcontrol")) {
                continue;
            }
            Map<String, BigDecimal> proBudgetAmountMap = this.buildBudgetAmountMap(bill, getExchangeRate(bill, proApp[0]));
            BudgetValidateInfo validateInfo = null;
            switch (key) {
                case "submit":
                    if (this.checkBudgetMustinput(dataEntity)) {
                        // Submit passes "0" as the contract id, while unsubmit, audit and unaudit
                        // pass the bill's own primary key.
                        validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(proBudgetAmountMap, "0", PerformAmountTypeEnum.CONTRACT);
                    }
                    break;
                case "unsubmit":
                    if (this.checkBudgetMustinput(dataEntity)) {
                        validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnUnSubmit(proBudgetAmountMap, bill.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
                    }
                    break;
                case "audit":
                case "unaudit":
                    // Audit and unaudit share one call, and the final argument is true only for
                    // unaudit.
                    validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(proBudgetAmountMap, bill.getPkValue().toString(),
                            bill.getLong("id"), "pmct_incontract", PerformAmountTypeEnum.CONTRACT, "unaudit".equals(key));
                    break;
                default:
                    break;
            }
            // This is reached for every key. validateInfo stays null when no helper method ran and
            // is passed as it is.
            this.analysisValidateInfo(dataEntity, validateInfo, proApp[0].getDynamicObject("currencyfield"));
        }
    }
}
