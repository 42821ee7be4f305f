/*
 * Validates contract settlement bills on submit, audit and unaudit. When the contract has a type,
 * that type's settlement control setting decides the outcome once the cumulative settlement
 * exceeds the contract total: a warning, or an exception that aborts the operation. The setting is
 * chosen by whether the contract is opened. Submit also requires a tax rate on pay items that no
 * list or detail row refers to. Unaudit is refused for any bill referenced by a contract cost
 * allocation, whether or not the contract has a type.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class OutContractSettleValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        String operateKey = this.getOperateKey();
        // The metadata is fetched once and reused to reload each bill's contract type with all its
        // fields.
        DynamicObjectType contractTypeDt = EntityMetadataCache.getDataEntityType("pmct_conttype");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Any other operation skips every check for each bill.
            if (operateKey.equals("submit") || operateKey.equals("audit") || operateKey.equals("unaudit")) {
                DynamicObject settleBill = dataEntity.getDataEntity();
                DynamicObject contract = settleBill.getDynamicObject("contract");
                DynamicObject contractType = contract.getDynamicObject("contracttype");
                if (contractType != null) {
                    contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), contractTypeDt);
                    boolean openedContract = contract.getBoolean("openedcontract");
                    String amountControlSettleParam;
                    // Opened contracts and ordinary ones read different control settings from the
                    // same contract type.
                    if (openedContract) {
                        amountControlSettleParam = contractType.getString("ammountcontrolsettleopen");
                    } else {
                        amountControlSettleParam = contractType.getString("ammountcontrolsettle");
                    }
                    if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControlSettleParam)) { // 提醒控制
                        int compare = amountCompare(settleBill);
                        if (compare < 0) {
                            this.addWarningMessage(dataEntity, ResManager.loadKDString("累计结算金额已超过合同总金额。", "OutContractSettleValidator_1", "pmgt-pmct-opplugin", new Object[0]));
                        }
                    } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControlSettleParam)) { // 严格控制
                        int compare = amountCompare(settleBill);
                        if (compare < 0) {
                            // Strict control throws instead of adding a message, which ends
                            // validation for this bill and for all remaining bills in the batch.
                            throw new KDBizException(ResManager.loadKDString("累计结算金额已超出合同总金额。", "OutContractSettleValidator_2", "pmgt-pmct-opplugin", new Object[0]));
                        }
                    }

                    if (StringUtils.equals("submit", operateKey)) {
                        this.validatePaymentRate(dataEntity);
                    }
                    if (StringUtils.equals("audit", operateKey)) {
                        // 审核时，单据状态不为B则结束本单校验
                        String billstatus = settleBill.getString("billstatus");
                        if (!StringUtils.equals(StatusEnum.UNCHECKED.getValue(), billstatus)) {
                            continue;
                        }
                    }

                }
                // This check sits outside the contract-type branch, so it runs even when the
                // contract has no type.
                if (operateKey.equals("unaudit")) {
                    contractCostLimit(new ExtendedDataEntity[]{dataEntity});
                }
            }
        }

    }

    /**
     * @param settleBill 结算单对象
     * @return 合同总金额和累计结算金额的比较结果
     */
    protected int amountCompare(DynamicObject settleBill) {
        // A negative result means the cumulative settled amount exceeds the contract total. For
        // example, 1000 against 1200 gives -1 and triggers the control, while equal amounts give 0
        // and pass.
        BigDecimal contractAmount = settleBill.getBigDecimal("conttotaloftaxamount");
        BigDecimal totalSettleAmount = settleBill.getBigDecimal("totalsettleoftaxamount");
        return contractAmount.compareTo(totalSettleAmount);
    }

    private void contractCostLimit(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            Long pkValue = (Long) dataEntity.getPkValue();
            // Every contract cost allocation bill is loaded with no filter and scanned in memory.
            // Each entry row whose settleid equals this bill's id adds its own fatal error naming
            // both bill numbers.
            DynamicObject[] contractCosts = BusinessDataServiceHelper.load("pmco_contractcost",
                "billno,billname,entryentity.settleid", null);
            if (contractCosts.length > 0) {
                for (DynamicObject bill : contractCosts) {
                    DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
                    for (DynamicObject row : entryEntity) {
                        Long settleId = row.getLong("settleid");
                        if (settleId.equals(pkValue)) {
                            String formatText = String.format(ResManager.loadKDString("%1$s：当前单据已被合同成本分摊“%2$s”引用，不能反审核。", "OutContractSettleValidator_4", "pmgt-pmct-opplugin", new Object[0]),
                                dataEntity.getString("billno"), bill.getString("billno"));
                            addFatalErrorMessage(entity, formatText);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks pay item rows in order. A row needs a tax rate only when no list row (matched on
     * payitemid) and no payment detail row (matched on itemid) refers to it. The method stops at
     * the first such row without a rate, so each bill gets at most one error.
     */
    private void validatePaymentRate(ExtendedDataEntity dataEntity) {
        DynamicObject settleBill = dataEntity.getDataEntity();
        DynamicObjectCollection itemEntry = settleBill.getDynamicObjectCollection("itementry");
        DynamicObjectCollection modelEntry = settleBill.getDynamicObjectCollection("listmodelentry");
        DynamicObjectCollection detailEntry = settleBill.getDynamicObjectCollection("payitemdetailentry");
        for (int rowIndex = 0; rowIndex < itemEntry.size(); rowIndex++) {
            // The builders only record whether a reference was found; their text never reaches a
            // message.
            StringBuilder listStringBuilder = new StringBuilder();
            StringBuilder detailStringBuilder = new StringBuilder();
            Object payItemId = itemEntry.get(rowIndex).getPkValue();
            for (DynamicObject model : modelEntry) {
                DynamicObjectCollection listEntry = model.getDynamicObjectCollection("listentry");
                for (DynamicObject list : listEntry) {
                    if (payItemId.equals(list.getLong("payitemid"))) {
                        // The break ends the scan of this model's rows, and the check below ends
                        // the scan of models at the first match.
                        listStringBuilder.append(rowIndex + 1).append("，");
                        break;
                    }
                }
                if (listStringBuilder.length() > 0) {
                    break;
                }
            }
            for (DynamicObject detail : detailEntry) {
                if (payItemId.equals(detail.getLong("itemid"))) {
                    detailStringBuilder.append(rowIndex + 1).append("，");
                    break;
                }
            }
            // 支付项未被清单或明细引用时，必须填写税率
            if (listStringBuilder.length() == 0 && detailStringBuilder.length() == 0) {
                DynamicObject item = itemEntry.get(rowIndex);
                DynamicObject rate = item.getDynamicObject("itemrate");
                if (rate == null) {
                    // Row numbers are one-based: the third pay item row is reported as row 3.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同支付项第%s行：请填写“税率”", "OutContractSettleValidator_5", "pmgt-pmct-opplugin", new Object[0]), rowIndex + 1));
                    return;
                }
            }
        }
    }


}
