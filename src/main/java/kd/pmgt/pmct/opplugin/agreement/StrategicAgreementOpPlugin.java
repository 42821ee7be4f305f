/*
 * Runs the strategic agreement bill's lifecycle operations inside the operation transaction,
 * moving the agreementstate field through draft, pending, approved, the three signed states (not
 * yet effective, in effect, expired) and cancelled. onPreparePropertys requests the fields,
 * onAddValidators registers the agreement validator, and beginOperationTransaction branches on the
 * operation key. Audit also writes other records: the version named in previousbill loses its
 * latest flag or is cancelled with it. When the agreement came from a change, external contracts
 * that point at the previous version are repointed to this one. Delete and unsignup use the same
 * links in reverse, restoring the previous version's latest flag or refusing when external
 * contracts reference the agreement.
 */
package kd.pmgt.pmct.opplugin.agreement;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.AgreementSrouceEnum;
import kd.pmgt.pmbs.common.enums.AgreementStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.opplugin.base.AbstractPmctOperationServicePlugin;
import kd.pmgt.pmct.opplugin.validator.StrategicAgreementValidator;

public class StrategicAgreementOpPlugin extends AbstractPmctOperationServicePlugin {

    private static final Log logger = LogFactory.getLog(StrategicAgreementOpPlugin.class);

    /**
     * Keys the operation asks the platform to load with each data entity; fields read or written
     * in beginOperationTransaction are listed here.
     */
    private static final String[] fields = {"pmct_strategicagreement","billno","agreementbillfrom","billstatus","modifytime", //固定字段，勿动
            "renew","agreementvaliddate","agreementexpiredate","agreementdelaydate","agreementstate","version","sourcebill","previousbill", //头部
            "agreementamount","verifyvalid","islatest","contractdate","renewstatement","agreementdelaydate","agreementoridate",//头部
            "reneworgscope","resetadaptescope","orgchangedstatement","renewpartbscope","resetpartbscope", "reneworgscope","detailpricestatement",//agreementbillfrom对应的
            "adaptescope", "orgscopeentry", "scopeorg", "partbscope", "partbscopeentry", "supplier", "pricedetailentry","listnumber", "pricewithtax", "renewpricescope", "isleaf", "isagreementamount", //适用范围，信息
            "issign"}; //审核状态相关变更

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //需引入的表单字段
        Arrays.stream(fields).limit(fields.length).forEach(s -> e.getFieldKeys().add(s));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The agreement validator is added after whatever validators the base plugin registers.
        e.addValidator(new StrategicAgreementValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) throws KDBizException {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        //操作类型
        if ("submit".equals(operationKey)) {
            // Submit only sets fields on the in-memory entities; this branch makes no explicit
            // save call.
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntry = dataEntities[i];
                boolean reNew = dataEntry.getBoolean("renew");
                String invalidStatement = dataEntry.getString("invalidstatement");
                // The delay-date check applies only to a renewal whose invalidstatement is blank,
                // and only when both dates are filled in; otherwise the state is simply set to
                // pending.
                if (reNew && StringUtils.isBlank(invalidStatement)) {
                    Date agreementExpireDate = dataEntry.getDate("agreementexpiredate");
                    Date agreementDelayDate = dataEntry.getDate("agreementdelaydate");
                    if (agreementExpireDate != null && null != agreementDelayDate) {
                        // The delay date must be strictly later than the expiry date, so a delay
                        // date equal to the expiry date also throws; the exception ends the
                        // operation for the whole batch.
                        if (!(agreementDelayDate.compareTo(agreementExpireDate) > 0)) {
                            e.setCancelOperation(false);
                            throw new KDBizException(
                                    ResManager.loadKDString("协议延迟日期不能早于原协议结束日期。", "StrategicAgreementOpPlugin_2", "pmgt-pmct-opplugin", new Object[0]));
                        }
                    }
                }
                //提交时，将协议在执行状态变为“待审核”。
                dataEntry.set("agreementstate", AgreementStatusEnum.PENDING.getValue());
            }
        }
        // This is a separate if, not part of the else-if chain below, and unlike the other
        // branches it persists with save rather than update.
        if ("unsubmit".equals(operationKey)) {
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntry = dataEntities[i];
                //反提交时，将协议在执行状态变为“草稿”。
                dataEntry.set("agreementstate", AgreementStatusEnum.DRAFT.getValue());
            }
            SaveServiceHelper.save(dataEntities);
        }
        // Audit, unaudit, signup, unsignup, invalid and delete form one else-if chain, so each
        // operation key runs at most one of them.
        if ("audit".equals(operationKey)) {
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntry = dataEntities[i];
                boolean verifyValid = dataEntry.getBoolean("verifyvalid");
                Date agreementValidDate = dataEntry.getDate("agreementvaliddate");
                Date agreementExpireDate = dataEntry.getDate("agreementexpiredate");
                // The yyyy-MM-dd pattern is used below to strip the time of day from the dates
                // before they are compared.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                // For a renewal, the delay date replaces the expiry date both in the entity and in
                // the local variable used for the state comparison below; unaudit later restores
                // the expiry date from agreementoridate.
                if (dataEntry.getBoolean("renew")){
                    Date delayDate = dataEntry.getDate("agreementdelaydate");
                    agreementExpireDate = delayDate;
                    dataEntry.set("agreementexpiredate",delayDate);
                }
                Date auditDate = dataEntry.getDate("auditdate");
                String agreementBillFrom = dataEntry.getString("agreementbillfrom");
                String billStatus = (String) dataEntry.get("billstatus");
                // issign is set to true only when the bill status equals the checked value and
                // verifyvalid is set; otherwise the stored issign value is left as it is and read
                // back below.
                if(StatusEnum.CHECKED.getValue().equals(billStatus) && verifyValid){
                    dataEntry.set("issign",true);
                }
                // Any source other than cancel follows the approval path; a cancel-source
                // agreement is marked cancelled along with its previous version.
                if (!AgreementSrouceEnum.CANCEL.getValue().equals(agreementBillFrom)) {
                    //审核时，将协议在执行状态变为“审核通过”。
                    dataEntry.set("agreementstate",AgreementStatusEnum.APPROVAL.getValue());
                    // 已签订=是时，待生效、已过期、生效中三个中的一个，根据以下逻辑去给三者中的一个赋值；
                    boolean isSign = dataEntry.getBoolean("issign");
                    // Without a signature the state stays at approval; signing later runs the same
                    // three-way classification in the signup branch.
                    if(Boolean.TRUE.equals(isSign)){
						try {
							// Formatting and reparsing keeps only the day, so an audit late on the
							// expiry day still compares equal to that day and counts as in effect
							// rather than expired.
							agreementValidDate = df.parse(df.format(agreementValidDate));
							agreementExpireDate = df.parse(df.format(agreementExpireDate));
							auditDate = df.parse(df.format(auditDate));
						} catch (ParseException parseException) {
							logger.error(parseException);
						}
                        // Audit before the valid day gives not yet effective; from the valid day
                        // through the expiry day inclusive gives in effect; anything else,
                        // including a null audit date, falls to expired.
                        if(auditDate != null && auditDate.compareTo(agreementValidDate) < 0){
                            //在执行状态- 待生效
                            dataEntry.set("agreementstate",AgreementStatusEnum.UNEFFECT.getValue());
                        }
                        else if(auditDate != null && auditDate.compareTo(agreementValidDate) >=0 && auditDate.compareTo(agreementExpireDate) <=0 ){
                            //在执行状态- 生效中
                            dataEntry.set("agreementstate",AgreementStatusEnum.EFFECTING.getValue());
                        }else {
                            //在执行状态- 已过期
                            dataEntry.set("agreementstate",AgreementStatusEnum.EXPIRE.getValue());
                        }
                    }
                    // 协议版本
                    BigDecimal version = (BigDecimal) dataEntry.get("version");
                    //协议版本为空或0处理
                    if (null==version || BigDecimal.ZERO.compareTo(version)==0) {
                        // A missing or zero version becomes 1, so a first audit of a new agreement
                        // always leaves version 1; a nonzero version is kept as it is.
                        dataEntry.set("version", new BigDecimal(1));
                    }
                    //是否最新版本
                    dataEntry.set("islatest",Boolean.TRUE);

                    // Only the agreement audited last keeps islatest true; the previous version is
                    // loaded, flagged false and saved on its own.
                    DynamicObject previousBillF7 = dataEntry.getDynamicObject("previousbill");
                    if (null!=previousBillF7) {
                        // 协议来源单据，若不为空
						DynamicObject previousBill = BusinessDataServiceHelper.loadSingle(previousBillF7.getPkValue(), "pmct_strategicagreement");
                        previousBill.set("islatest",Boolean.FALSE);
                        SaveServiceHelper.save(new DynamicObject[]{previousBill});
                        // For a changed agreement, every external contract whose
                        // strategicagreement field holds the previous version's id is switched to
                        // this agreement's id.
                        if (AgreementSrouceEnum.CHANGED.getValue().equals(agreementBillFrom)) {
                            // 更新外部合同单据的协议编号，将本条当前协议的ID设置到外部合同的协议编号，根据来源协议原数据查询，判断外部合同的协议编号是否为原数据，若是则改变
                            QFilter qFilter = new QFilter("strategicagreement", "=", previousBillF7.getPkValue());
                            // outContracts:查询出来的外部合同
                            DynamicObject[] outContracts = BusinessDataServiceHelper.load("pmct_outcontract", "strategicagreement", new QFilter[]{qFilter});
                            for(DynamicObject contract : outContracts) {
                                contract.set("strategicagreement", dataEntry.getPkValue());
                            }
                            // The save is skipped when no contract matched.
                            if (outContracts.length>0){
                                // 将外部合同的战略协议更新为当前版本
                                SaveServiceHelper.save(outContracts);
                            }
                        }
                    }
                } else {
                    //若 协议来源 为作废，则 协议在执行状态=作废。
                    dataEntry.set("agreementstate",AgreementStatusEnum.CANCEL.getValue());
                    // 协议来源单据
                    DynamicObject previousBillF7 = dataEntry.getDynamicObject("previousbill");
                    // Cancelling through a cancel-source bill also writes the cancel state onto
                    // the agreement it was created from.
                    if (null!=previousBillF7) {
                        // 协议来源单据，若不为空
						DynamicObject previousBill = BusinessDataServiceHelper.loadSingle(previousBillF7.getPkValue(), "pmct_strategicagreement");
                        // 协议原数据
						previousBill.set("agreementstate", AgreementStatusEnum.CANCEL.getValue());
                        SaveServiceHelper.save(new DynamicObject[]{previousBill});
                    }
                }
            }
            // The audited entities, with their new state, issign, version, islatest and expiry
            // date, are written back in one update call.
            SaveServiceHelper.update(dataEntities);
        } else if ("unaudit".equals(operationKey)) {
            // Unaudit undoes audit: the state returns to draft, the signed flag is cleared and the
            // expiry date is reset to the original date.
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                //反审核时，将协议在执行状态变为“草稿”。
                dataEntity.set("agreementstate", AgreementStatusEnum.DRAFT.getValue());
                dataEntity.set("issign",false);
                // 协议原到期日
                Date agreementSourceDate = dataEntity.getDate("agreementoridate");
                // If no original expiry date is stored, the current expiry date, possibly the
                // renewal delay date copied in at audit, stays in place.
                if (agreementSourceDate != null) {
                    dataEntity.set("agreementexpiredate", agreementSourceDate);
                }
            }
            SaveServiceHelper.update(dataEntities);
        } else if ("signup".equals(operationKey)) {
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntry = dataEntities[i];
                String billStatus = (String) dataEntry.get("billstatus");
                String agreementStatus = (String) dataEntry.get("agreementstate");
                Date agreementValidDate = dataEntry.getDate("agreementvaliddate");
                Date agreementExpireDate = dataEntry.getDate("agreementexpiredate");
                Date modifyTime = dataEntry.getDate("modifytime");
                // Only bills that are both checked and in the approval state are signed; any other
                // entity is left unchanged but still passes to the update below.
                if (!StatusEnum.CHECKED.getValue().equals(billStatus) || !AgreementStatusEnum.APPROVAL.getValue().equals(agreementStatus)) {
                    //单据状态须为审核通过，且协议在执行状态须为审核通过，否则不处理
                } else {
                    // 生效日期 <= 修改时间 <= 失效日期，状态改为生效中；修改时间 < 生效日期，状态改为未生效；否则状态改为已过期
                    if (modifyTime.compareTo(agreementValidDate) >= 0 && modifyTime.compareTo(agreementExpireDate) <= 0) {
                        dataEntry.set("agreementstate", AgreementStatusEnum.EFFECTING.getValue());
                    } else if (modifyTime.compareTo(agreementValidDate) < 0) {
                        dataEntry.set("agreementstate", AgreementStatusEnum.UNEFFECT.getValue());
                    } else {
                        dataEntry.set("agreementstate", AgreementStatusEnum.EXPIRE.getValue());
                    }
                    dataEntry.set("issign",true);
                }
            }
            SaveServiceHelper.update(dataEntities);
        } else if ("unsignup".equals(operationKey)) {
            // 反签订：已被外部合同引用时不允许；否则将签订后的状态改回审核通过
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntry = dataEntities[i];
                String billStatus = (String) dataEntry.get("billstatus");
                String agreementStatus = (String) dataEntry.get("agreementstate");
                Long pkValue = (Long) dataEntry.getPkValue();
                // One referenced agreement throws and stops the operation for the whole batch,
                // including entities already processed in this loop.
                if (checkReferenced(pkValue)) {
                    e.setCancelOperation(true);
                    throw new KDBizException(ResManager.loadKDString("该战略协议已被后续业务引用，无法反签订，请删除与本协议相关单据。", "StrategicAgreementOpPlugin_3", "pmgt-pmct-opplugin", new Object[0]));
                }
                // 状态为生效中/已过期/未生效 下才可以设为审批通过
                if (AgreementStatusEnum.EFFECTING.getValue().equals(agreementStatus)
                        || AgreementStatusEnum.UNEFFECT.getValue().equals(agreementStatus)
                        || AgreementStatusEnum.EXPIRE.getValue().equals(agreementStatus)) {
                    dataEntry.set("agreementstate", AgreementStatusEnum.APPROVAL.getValue());
                    dataEntry.set("issign",false);
                }
            }
            SaveServiceHelper.update(dataEntities);
        }else if ("invalid".equals(operationKey)) {
            // 作废后 设置单据 状态改为作废
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntry = dataEntities[i];
                // Every selected agreement becomes cancelled, whatever state it was in.
                dataEntry.set("agreementstate", AgreementStatusEnum.CANCEL.getValue());
            }
            SaveServiceHelper.update(dataEntities);
        }
        else if("delete".equals(operationKey)){
            // Deleting a newer version hands the latest flag back to the version it was created
            // from.
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntry = dataEntities[i];
                DynamicObject previousBillF7 = dataEntry.getDynamicObject("previousbill");
                if (null != previousBillF7) {
                    // 协议来源单据，若不为空
					DynamicObject previousBill = BusinessDataServiceHelper.loadSingle(previousBillF7.getPkValue(), "pmct_strategicagreement");
                    previousBill.set("islatest", Boolean.TRUE);
                    SaveServiceHelper.save(new DynamicObject[]{previousBill});

                }
            }
            SaveServiceHelper.update(dataEntities);
        }
    }
    /**
     * Returns true when at least one external contract's strategicagreement field holds the given
     * agreement id.
     */
    protected boolean checkReferenced(Long pkValue) {
        DynamicObject[] agreementsOutContract = BusinessDataServiceHelper.load("pmct_outcontract", "strategicagreement", new QFilter("strategicagreement","in",pkValue).toArray());
        return agreementsOutContract.length > 0 ;
    }
}
