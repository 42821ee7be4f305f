/*
 * Checks strategic agreement records when they are saved, submitted or unaudited. On save or
 * submit, each record's flag fields decide which related fields `dynamicValidator` must find
 * filled in. It also checks that the original end date comes before the delay date, and that scope
 * entry rows have their organization or supplier set when the specific-scope code "B" is chosen. A
 * failed check throws `KDBizException`, so processing stops at that record. On unaudit, a record
 * that another bill still references gets a non-fatal error message naming that bill, and the loop
 * moves on to the next record.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 * 描述:战略协议校验器
 */

public class StrategicAgreementValidator extends AbstractValidator {
    /**
     * @description: 动态属性校验器
     * @param type: 属性值是否要判空
     * @param message: 出错提示信息
     * @param value: 属性值
     * @return: void
     */
    protected void dynamicValidator(ExtendedDataEntity dataEntity, Boolean type, String message, Object... value) throws KDBizException {
        // When the flag is false, no value is checked at all. When it is true, each value is
        // checked in order and the first empty one throws, so later values are never looked at.
        if (type){
            for(int i = 0;i < value.length;i++) {
                //判断数字是否为空
                if (value[i] instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal) value[i]) == 0) {
                    // Only a numeric value equal to zero also records a fatal error on the entity
                    // before throwing; the other branches just throw. Scale is ignored by
                    // compareTo, so both 0 and 0.00 count as empty.
                    addFatalErrorMessage(dataEntity,String.format(ResManager.loadKDString("%s不能为空。", "StrategicAgreementValidator_19", "pmgt-pmct-opplugin", new Object[0]), message));
                    throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "StrategicAgreementValidator_19", "pmgt-pmct-opplugin", new Object[0]), message));
                } else if (value[i] instanceof Date && value[i] == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "StrategicAgreementValidator_19", "pmgt-pmct-opplugin", new Object[0]), message));
                } else if (value[i] instanceof String && value[i].equals("")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "StrategicAgreementValidator_19", "pmgt-pmct-opplugin", new Object[0]), message));
                } else if (value[i] == null) {
                    // Any null value ends up here, including a null amount, date or string, with
                    // the same message as the other branches.
                    throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "StrategicAgreementValidator_19", "pmgt-pmct-opplugin", new Object[0]), message));
                }
            }
        }
    }

    /**
     * @description: 校验方法
     * @return: void
     */
    @Override
    public void validate() {
        // 1. 获得数据校验包(数据校验包是当前提交的数据包)
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        //用于获取当前点击的操作key
        String operationKey = this.getOperateKey();
        //点击保存、提交按钮时
        if ("submit".equals(operationKey)|("save").equals(operationKey)) {
            // Each record is checked in turn, but an exception from any check ends the whole
            // validation, so records after the first failure are never checked.
            for (int i = 0; i < dataEntities.length; i++) {
                ExtendedDataEntity dataEntry = dataEntities[i];
                // If the total-price flag is set, an agreement amount of 0 or null is rejected.
                Boolean isAgreementAmount = dataEntry.getDataEntity().getBoolean("isagreementamount");
                BigDecimal agreementAmount = dataEntry.getDataEntity().getBigDecimal("agreementamount");
                dynamicValidator(dataEntry, isAgreementAmount, ResManager.loadKDString("协议总价", "StrategicAgreementValidator_1", "pmgt-pmct-opplugin", new Object[0]), agreementAmount);

                // One verification flag makes all three date fields required: signing date,
                // valid-from date and expiry date.
                Boolean verifyValid = dataEntry.getDataEntity().getBoolean("verifyvalid");
                Date contractDate = dataEntry.getDataEntity().getDate("contractdate");
                Date agreementValidDate = dataEntry.getDataEntity().getDate("agreementvaliddate");
                Date agreementExpireDate = dataEntry.getDataEntity().getDate("agreementexpiredate");

                dynamicValidator(dataEntry, verifyValid, ResManager.loadKDString("签约日期", "StrategicAgreementValidator_2", "pmgt-pmct-opplugin", new Object[0]), contractDate);
                dynamicValidator(dataEntry, verifyValid, ResManager.loadKDString("协议有效开始日期", "StrategicAgreementValidator_15", "pmgt-pmct-opplugin", new Object[0]), agreementValidDate);
                dynamicValidator(dataEntry, verifyValid, ResManager.loadKDString("协议有效结束日期", "StrategicAgreementValidator_16", "pmgt-pmct-opplugin", new Object[0]), agreementExpireDate);

                // With renewal set, both the delay date and the renewal statement must be present,
                // and they share one message.
                Boolean reNew = dataEntry.getDataEntity().getBoolean("renew");
                Date agreementDelayDate = dataEntry.getDataEntity().getDate("agreementdelaydate");
                String reNewStatement = dataEntry.getDataEntity().getString("renewstatement");
                dynamicValidator(dataEntry, reNew, ResManager.loadKDString("续约相关", "StrategicAgreementValidator_3", "pmgt-pmct-opplugin", new Object[0]), agreementDelayDate, reNewStatement);

                Date agreementOriDate = dataEntry.getDataEntity().getDate("agreementoridate");
                // The original date must be strictly earlier than the delay date. Equal dates also
                // throw, since compareTo returns 0 and the test is >= 0. The check runs only when
                // both dates are set, whatever the renewal flag is.
                if (agreementOriDate != null && agreementDelayDate != null && agreementOriDate.compareTo(agreementDelayDate) >= 0) {
                    throw new KDBizException(ResManager.loadKDString("协议延迟日期不得早于原协议结束日期。", "StrategicAgreementValidator_18", "pmgt-pmct-opplugin", new Object[0]));
                }

                // When organization scope changes, the reset scope code and the change statement
                // are both required values.
                Boolean reNewOrgScope = dataEntry.getDataEntity().getBoolean("reneworgscope");
                String reSetAdaptScope =dataEntry.getDataEntity().getString("resetadaptescope");
                String orgChangedStatement = dataEntry.getDataEntity().getString("orgchangedstatement");
                dynamicValidator(dataEntry,reNewOrgScope, ResManager.loadKDString("变更适用组织相关", "StrategicAgreementValidator_5", "pmgt-pmct-opplugin", new Object[0]),reSetAdaptScope,orgChangedStatement);

                Boolean reNewPartBScope = dataEntry.getDataEntity().getBoolean("renewpartbscope");
                String Resetpartbscope =dataEntry.getDataEntity().getString("resetpartbscope");
                dynamicValidator(dataEntry,reNewPartBScope, ResManager.loadKDString("变更乙方范围相关", "StrategicAgreementValidator_6", "pmgt-pmct-opplugin", new Object[0]),Resetpartbscope);

                Boolean reNewPriceScope = dataEntry.getDataEntity().getBoolean("renewpricescope");
                String detailPriceStatement = dataEntry.getDataEntity().getString("detailpricestatement");
                dynamicValidator(dataEntry,reNewPriceScope, ResManager.loadKDString("变更价格相关", "StrategicAgreementValidator_7", "pmgt-pmct-opplugin", new Object[0]),detailPriceStatement);

                // The organization entry rows are checked only when either the current or the
                // reset scope code is "B". The bitwise `|` evaluates both equals calls, which
                // gives the same result as `||` here.
                String adaptScope = dataEntry.getDataEntity().getString("adaptescope");
                String resetAdapteScope = dataEntry.getDataEntity().getString("resetadaptescope");
                DynamicObjectCollection orgScopeEntry = dataEntry.getDataEntity().getDynamicObjectCollection("orgscopeentry");
                if ("B".equals(adaptScope)|"B".equals(resetAdapteScope)) {
                    // The result is true when at least one row has no scope organization. An empty
                    // entry collection gives false, so no error is raised in that case.
                    boolean anyMatch = orgScopeEntry.stream().limit(orgScopeEntry.size()).anyMatch(org -> {
                        DynamicObject orgDynamicObject = org.getDynamicObject("scopeorg");
                        return null == orgDynamicObject;
                    });
                    // The anyMatch result is passed as the flag, together with a zero BigDecimal.
                    // This makes `dynamicValidator` add a fatal error and throw exactly when a row
                    // is missing its organization.
                    dynamicValidator(dataEntry, anyMatch, ResManager.loadKDString("已勾选特定范围设置，适用组织范围不能为空。", "StrategicAgreementValidator_8", "pmgt-pmct-opplugin", new Object[0]), BigDecimal.ZERO);
                }

                String partBScope = dataEntry.getDataEntity().getString("partbscope");
                String resetPartBScope = dataEntry.getDataEntity().getString("resetpartbscope");
                DynamicObjectCollection partBScopeEntry = dataEntry.getDataEntity().getDynamicObjectCollection("partbscopeentry");
                // This is the same row check as for organizations, applied to supplier entry rows
                // and their supplier field. It uses the same message key and text as the
                // organization check.
                if ("B".equals(partBScope)|"B".equals(resetPartBScope)) {
                    boolean anyMatch = partBScopeEntry.stream().limit(partBScopeEntry.size()).anyMatch(supplier -> {
                        DynamicObject supplierDynamicObject = supplier.getDynamicObject("supplier");
                        return supplierDynamicObject == null;
                    });
                    dynamicValidator(dataEntry, anyMatch, ResManager.loadKDString("已勾选特定范围设置，适用组织范围不能为空。", "StrategicAgreementValidator_8", "pmgt-pmct-opplugin", new Object[0]), BigDecimal.ZERO);
                }
            }
        } else if("unaudit".equals(operationKey)){  //当进行【反审核】操作

            // On unaudit, each record is checked for references from other bills. Failures here
            // are only reported, not thrown, so every record is examined.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject strategicAgreement  = dataEntity.getDataEntity();
                // References from entity "pmct_contdocbill" are passed as ignored, so they do not
                // block unaudit.
                List<String> ignoreEntityIds = new ArrayList<>(1);
                ignoreEntityIds.add("pmct_contdocbill");
                //校验当前数据是否被其他单据引用，若被引用，则添加错误信息
                Map<Object, BaseDataCheckRefrenceResult> map  = BaseDataRefrenceHelper.checkRefrenced( "pmct_strategicagreementf7",
                        new Object[]{strategicAgreement.getPkValue()}, ignoreEntityIds, null, null);

                // An empty map means nothing references the record. Otherwise the result is looked
                // up by the same primary key that was queried.
                if(!map.isEmpty()){
                    BaseDataCheckRefrenceResult referResult = map.get(strategicAgreement.getPkValue());
                    // The referencing entity's key is used to load its metadata, which supplies
                    // the display name shown to the user.
                    String refFormId = referResult.getRefenceKey().getRefEntityKey();
                    MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refFormId);
                    String billName = refMainType.getDisplayName().toString();
                    // The localized "template" word is stripped from the display name before it is
                    // put into the message.
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("当前战略协议已被单据“%s”引用，不能执行此操作。", "StrategicAgreementValidator_12", "pmgt-pmct-opplugin", new Object[0]),
                                    billName.replace(ResManager.loadKDString("模板", "StrategicAgreementValidator_13", "pmgt-pmct-opplugin", new Object[0]), "")));
                }
            }
        }
    }

}
