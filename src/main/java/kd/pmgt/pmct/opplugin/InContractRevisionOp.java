package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmct.business.helper.ContractRelationBillValidateHelper;
import kd.pmgt.pmct.business.helper.IncomePlanChangeHelper;
import kd.pmgt.pmct.business.helper.UnAuditHelper;
import kd.pmgt.pmct.business.model.ContractValidateResult;
import kd.pmgt.pmct.opplugin.validator.ContractRelationBillUnAuditValidator;

public class InContractRevisionOp extends AbstractOperationServicePlugIn {
    /**
     * Helper built once in the constructor and used only by generateFundPlanChangeObj to build
     * fund plan change records.
     */
    protected IncomePlanChangeHelper incomePlanChangeHelper;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("revisionoftaxamount");
        e.getFieldKeys().add("contract");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("stdcurrency");
        e.getFieldKeys().add("exchangerate");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("isbasedonlist");
        e.getFieldKeys().add("kapianentry");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("subchangetype");
        e.getFieldKeys().add("hsbgje");
        e.getFieldKeys().add("oftax");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billname");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("latestamountoftax");
        e.getFieldKeys().add("revisionoftaxamount");
        e.getFieldKeys().add("conplanitemid");
        e.getFieldKeys().add("incomeamountoftax");
        e.getFieldKeys().add("nodesetting");
        e.getFieldKeys().add("nodesettingsource");
        e.getFieldKeys().add("ctrlstrategy");
    }

    public InContractRevisionOp() {
        this.incomePlanChangeHelper = new IncomePlanChangeHelper();
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new ContractRelationBillUnAuditValidator());
        e.getValidators().add(new AbstractValidator() {
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                int count = dataEntities.length;

                for (int i = 0; i < count; ++i) {
                    ExtendedDataEntity dataEntity = dataEntities[i];
                    String key = this.getOperateKey();
                    if (StringUtils.equals("submit", key)) {
                        // The income plan check runs only when the caller sets the option variable
                        // "visible" to the string "true"; otherwise submit passes this validator
                        // without checks.
                        String visible = this.getOption().getVariables().get("visible");
                        if (Boolean.TRUE.toString().equals(visible)) {
                            this.checkContractCollectItem(dataEntity);
                        }
                    }
                }

            }

            private void checkContractCollectItem(ExtendedDataEntity dataEntity) {
                DynamicObject curDataEntity = dataEntity.getDataEntity();
                DynamicObjectCollection inChangePlanEntry = curDataEntity.getDynamicObjectCollection("incomeplanentry");
                // Revisions with no income plan entries are not checked.
                if (!inChangePlanEntry.isEmpty()) {
                    DynamicObject contract = curDataEntity.getDynamicObject("contract");
                    // A contract whose type lacks the openedcontract property is treated as not
                    // opened. Only contracts that are not opened have their plan checked against
                    // the latest tax-inclusive amount.
                    boolean isOpenedContract = null != contract.getDynamicObjectType().getProperty("openedcontract") ? contract.getBoolean("openedcontract") : false;
                    if (!isOpenedContract) {
                        BigDecimal latestAmountOfTax = (BigDecimal) dataEntity.getValue("latestamountoftax");
                        ContractValidateResult result = ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(latestAmountOfTax, inChangePlanEntry, PayDirectionEnum.IN.getValue());
                        if (result.error()) {
                            this.addErrorMessage(dataEntity, result.getMsg());
                            // An amount error stops this bill's checks, so the collection amount
                            // warning is not added on top of it.
                            return;
                        }
                    }

                    ContractValidateResult result = ContractRelationBillValidateHelper.checkCollectAmount(inChangePlanEntry);
                    if (result.error()) {
                        // A collection mismatch only raises a warning, and the message is shown
                        // without its last character.
                        this.addWarningMessage(dataEntity, result.getMsg().substring(0, result.getMsg().length() - 1));
                    }

                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (StringUtils.equals(operationKey, "audit")) {
            int auditCount = dataEntities.length;

            for (int i = 0; i < auditCount; ++i) {
                DynamicObject dataEntity = dataEntities[i];
                // The prepared fields do not include incomeplanentry, so the full revision is
                // reloaded to read its contract and income plan entries.
                DynamicObject curInRevision = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "pmct_incontractrevision");
                DynamicObject contract = curInRevision.getDynamicObject("contract");
                QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
                QFilter autogenFilter = new QFilter("autogenerated", "=", DefaultEnum.NO.getValue());
                QFilter sourceFilter = new QFilter("sourcebilltype", "!=", PayPlanSourceEnum.PERFORM.getValue());
                DynamicObject[] incomeItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem", "", new QFilter[]{contractFilter, autogenFilter, sourceFilter});
                if (incomeItems.length > 0) {
                    this.generateFundPlanChangeObj(curInRevision);
                }

                (new ContractCollectItemHelper()).doSave(dataEntity, PayPlanSourceEnum.MODIFY);
            }
        } else if (StringUtils.equals(operationKey, "unaudit")) {
            int unauditCount = dataEntities.length;

            for (int i = 0; i < unauditCount; ++i) {
                DynamicObject dataEntity = dataEntities[i];
                // Reloads the full revision for the same reason as in audit, since its income plan
                // entries are not among the prepared fields.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_incontractrevision"));
                DynamicObject contract = bill.getDynamicObject("contract");
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_incontract"));
                DynamicObjectCollection planEntry = bill.getDynamicObjectCollection("incomeplanentry");
                UnAuditHelper.updateLastVersionData(bill, planEntry);
            }
        }

    }

    /**
     * Builds one fund plan change record of the modify type from all of the revision's income plan
     * entries, links it back to the revision through sourcebillid, and saves it straight away.
     */
    private void generateFundPlanChangeObj(DynamicObject curInRevision) {
        Object sourceId = curInRevision.getPkValue();
        Object contractId = ((DynamicObject) curInRevision.get("contract")).getPkValue();
        String changeType = PayPlanSourceEnum.MODIFY.getValue();
        DynamicObjectCollection changeIncomePlans = curInRevision.getDynamicObjectCollection("incomeplanentry");
        DynamicObject fundPlanChangeObj = this.incomePlanChangeHelper.buildFundPlanChangeEntry(sourceId, contractId, changeType, changeIncomePlans.toArray(new DynamicObject[0]), "pmct_incontractrevision", true);
        fundPlanChangeObj.set("sourcebillid", curInRevision.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{fundPlanChangeObj});
    }

}
