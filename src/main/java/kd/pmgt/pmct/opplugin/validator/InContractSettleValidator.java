/*
 * On submit and audit only, checks whether a receipt settlement's cumulative settled amount
 * exceeds the contract total. It then reacts according to the contract type's control mode: a
 * warning, an exception that stops the operation, or nothing.
 */
package kd.pmgt.pmct.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;

/**
 * 收款合同结算单校验：提交、审核时按合同类型的结算金额控制方式校验累计结算金额
 */
public class InContractSettleValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if (!StringUtils.equals("submit", operateKey) && !StringUtils.equals("audit", operateKey)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject settleBill = dataEntity.getDataEntity();
            DynamicObject contract = settleBill.getDynamicObject("contract");
            DynamicObject contractType = contract.getDynamicObject("contracttype");
            // Contracts without a contract type are not checked.
            if (contractType == null) {
                continue;
            }
            contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_conttype"));
            // Opened contracts use the open-contract setting, and all others use the ordinary one.
            String amountControlSettleParam = contract.getBoolean("openedcontract") ? contractType.getString("ammountcontrolsettleopen")
                    : contractType.getString("ammountcontrolsettle");
            // The limit counts as exceeded only when the settled total is strictly greater. For
            // example, a contract of 1000 settled at 1000 passes, while 1001 is exceeded.
            boolean exceeded = settleBill.getBigDecimal("conttotaloftaxamount").compareTo(settleBill.getBigDecimal("totalsettleoftaxamount")) < 0;
            if (exceeded && ContractControlEnum.REMINDCONTROL.getValue().equals(amountControlSettleParam)) { // 提醒控制
                this.addWarningMessage(dataEntity, ResManager.loadKDString("累计结算金额已超过合同总金额。", "InContractSettleValidator_1", "pmgt-pmct-opplugin", new Object[0]));
            } else if (exceeded && ContractControlEnum.STRICTCONTROL.getValue().equals(amountControlSettleParam)) { // 严格控制
                // Throwing leaves the loop, so any remaining bills in this batch are not checked.
                throw new KDBizException(ResManager.loadKDString("累计结算金额已超出合同总金额。", "InContractSettleValidator_2", "pmgt-pmct-opplugin", new Object[0]));
            }
        }
    }
}
