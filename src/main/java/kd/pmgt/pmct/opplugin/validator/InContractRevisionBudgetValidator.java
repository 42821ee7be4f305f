/*
 * Budget check for receipt contract revisions. It skips bills that have no contract or project,
 * bills on opened or multi-party contracts, and bills whose project's first approval has cost
 * control off. Otherwise it checks the revision's budget amounts against the contract's occupation
 * for the current operation.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;

/**
 * 收款合同变更-预算控制校验器：与付款合同变更相同，按收款合同变更 pmct_incontractrevision 校验（收款合同不区分新版预算控制）
 */
public class InContractRevisionBudgetValidator extends OutContractRevisionBudgetValidator {

    @Override
    protected void validateBudget(String key) {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject project = bill.getDynamicObject("project");
            DynamicObject contract = bill.getDynamicObject("contract");
            // openedcontract is read from the revision's contract reference before the contract is
            // reloaded.
            if (contract == null || project == null || contract.getBoolean("openedcontract")) {
                continue;
            }
            // Reloaded as pmct_incontract so that multipartsettlement and id come from the full
            // contract record.
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
            DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol,org,currencyfield",
                    new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
            // Only the first approval record decides cost control and supplies the currency.
            if (contract.getBoolean("multipartsettlement") || proApp == null || proApp.length <= 0 || !proApp[0].getBoolean("projectcostcontrol")) {
                continue;
            }
            Map<String, BigDecimal> budgetAmountMap = this.buildBudgetAmountMap(bill, this.getExchangeRate(bill, proApp[0]));
            BudgetValidateInfo validateInfo = null;
            if (StringUtils.equals("submit", key)) {
                // Every operation keys on the contract id as a string. Audit and unaudit also pass
                // the revision id and pmct_incontractrevision.
                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(budgetAmountMap, contract.getString("id"), PerformAmountTypeEnum.CONTRACT);
            } else if (StringUtils.equals("unsubmit", key)) {
                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnUnSubmit(budgetAmountMap, contract.getString("id"), PerformAmountTypeEnum.CONTRACT);
            } else if (StringUtils.equals("audit", key) || StringUtils.equals("unaudit", key)) {
                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(budgetAmountMap, contract.getString("id"),
                        bill.getLong("id"), "pmct_incontractrevision", PerformAmountTypeEnum.CONTRACT, StringUtils.equals("unaudit", key));
            }
            // validateInfo stays null for any key other than the four handled above.
            this.analysisValidateInfo(dataEntity, validateInfo, proApp[0].getDynamicObject("currencyfield"));
        }
    }
}
