/*
 * Applies contract revision bills to their contracts when the revision is audited, and rolls
 * contracts back when it is unaudited. On audit, each revision is reloaded in full and routed by
 * the contract's pay direction to an outgoing or incoming contract. There it snapshots the
 * untouched contract as an "_original" revision if none exists yet, copies the revision's head
 * fields onto the contract, records a plan-change bill and resets the contract's plan items. All
 * contracts and snapshots are saved in batches after the loop. Unaudit restores earlier version
 * data, and a nested validator checks plan amounts on submit.
 */
package kd.pmgt.pmct.opplugin.revision;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.helper.FileAttachmentHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.business.helper.ContractValidateHelper;
import kd.pmgt.pmct.business.helper.FundPlanChangeHelper;
import kd.pmgt.pmct.business.helper.IncomePlanChangeHelper;
import kd.pmgt.pmct.business.helper.UnAuditHelper;
import kd.pmgt.pmct.business.model.ContractValidateResult;
import kd.pmgt.pmct.opplugin.validator.ContractRelationBillUnAuditValidator;

/**
 * Runs inside the operation transaction; the helper fields are per-instance and are shared by
 * every bill handled in one operation call.
 */
public class ContractAdjustOp extends AbstractOperationServicePlugIn {

    private static final String OPERATION_AUDIT = "audit";
    private static final String OPERATION_UNAUDIT = "unaudit";
    private static final String OPERATION_SUBMIT = "submit";

    /**
     * Used only by the outgoing (pay) branch of audit to build the plan-change bill.
     */
    protected FundPlanChangeHelper fundPlanChangeHelper = new FundPlanChangeHelper();
    protected IncomePlanChangeHelper incomePlanChangeHelper = new IncomePlanChangeHelper();

    /**
     * Panel keys are the same on the contract and on the revision bill, so each is used as both
     * copy source and copy target.
     */
    private static final String ATTACHMENTPANEL = "attachmentpanel";
    private static final String TEXTATTACHMENTPANEL = "textattachmentpanel";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only audit and unaudit change data here; submit is handled solely by the validator, and
        // any other key passes through.
        switch (operationKey) {
            case OPERATION_AUDIT:
                this.audit(dataEntities);
                break;
            case OPERATION_UNAUDIT:
                this.unAudit(dataEntities);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both validators are added for every operation; the nested one acts only when the key is
        // submit.
        e.getValidators().add(new ContractRelationBillUnAuditValidator());
        e.getValidators().add(new ContractAdjustOpValidator());
    }

    /**
     * 将修改后的数据覆盖到合同，并保存计划变更
     */
    private void audit(DynamicObject[] dataEntities) {
        // Contracts are collected per entity type so that each type is saved in one batch after
        // the loop.
        List<DynamicObject> outContList = new ArrayList<>();
        List<DynamicObject> inContList = new ArrayList<>();
        List<DynamicObject> firstEditList = new ArrayList<>();
        for (DynamicObject contractRevisionBill : dataEntities) {
            DynamicObject firstEdit = null;
            // The operation's entities carry only the prepared fields, so the full revision is
            // reloaded. Later steps use the reloaded object, while the array element itself is
            // what the final update writes.
            contractRevisionBill = BusinessDataServiceHelper.loadSingle(contractRevisionBill.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_contractrevision"));

            // A direction that is neither OUT nor IN matches no branch, so nothing is changed for
            // that bill and no snapshot is made.
            String payDirection = contractRevisionBill.getDynamicObject("contract").getString("paydirection");
            if (StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)) {
                //付款方向-支出
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractRevisionBill.getDynamicObject("contract").getPkValue(), "pmct_outcontract");
                // Must run before updateHeadFields, so that the "_original" snapshot captures the
                // contract's values from before this revision is applied.
                firstEdit = checkIsFirstEdit(contract, payDirection);
                //将合同变更单的头部字段覆盖原始单据对应字段
                updateHeadFields(contractRevisionBill, contract);

                //支出计划保存并生成变更单
                //修改支出计划-新增计划变更单对应的计划变更数据
                saveFundPlanChange(contractRevisionBill);
                //计划变更需重置支出计划数据
                ContractPayItemHelper.save(contractRevisionBill, PayPlanSourceEnum.REVISE);
                // Not saved here; the batch save after the loop writes the head-field changes.
                outContList.add(contract);
            } else if (StringUtils.equals(PayDirectionEnum.IN.getValue(), payDirection)) {
                //付款方向-收入
                DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractRevisionBill.getDynamicObject("contract").getPkValue(), "pmct_incontract");
                firstEdit = checkIsFirstEdit(contract, payDirection);
                //将合同变更单的头部字段覆盖原始单据对应字段
                updateHeadFields(contractRevisionBill, contract);

                //新增收款计划变更单对应的收款计划变更数据
                saveIncomeFundPlanChange(contractRevisionBill);
                //收款计划变更重置收款计划数据
                new ContractCollectItemHelper().doSave(contractRevisionBill, PayPlanSourceEnum.REVISE);
                inContList.add(contract);
            }
            // A snapshot is returned only for a contract's first revision, so most bills add
            // nothing here.
            if (firstEdit != null) {
                firstEditList.add(firstEdit);
            }
        }
        //保存首次变更时生成的原始版本变更单
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmct_contractrevision"), firstEditList.toArray());
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmct_outcontract"), outContList.toArray());
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmct_incontract"), inContList.toArray());
        SaveServiceHelper.update(dataEntities);
    }

    /**
     * Builds one plan-change record from the revision's outgoing plan entries with change type
     * REVISE, and saves it immediately rather than in the end-of-audit batch.
     */
    private void saveFundPlanChange(DynamicObject dataEntry) {
        Object sourceId = dataEntry.getPkValue();
        Object contractId = ((DynamicObject) dataEntry.get("contract")).getPkValue();
        String changeType = PayPlanSourceEnum.REVISE.getValue();
        DynamicObjectCollection customEntries = dataEntry.getDynamicObjectCollection("outcontpayplanentry");

        // 变更金额
        DynamicObject fundPlanChangeObj = fundPlanChangeHelper.buildFundPlanChangeEntry(sourceId, contractId,
                changeType, customEntries.toArray(new DynamicObject[0]), "pmct_contractrevision", true);
        // Links the change record back to the revision bill that produced it.
        fundPlanChangeObj.set("sourcebillid", dataEntry.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{fundPlanChangeObj});
    }

    /**
     * Incoming counterpart of saveFundPlanChange; it reads the income plan entries and uses the
     * income helper.
     */
    private void saveIncomeFundPlanChange(DynamicObject dataEntry) {
        Object sourceId = dataEntry.getPkValue();
        Object contractId = ((DynamicObject) dataEntry.get("contract")).getPkValue();
        String changeType = PayPlanSourceEnum.REVISE.getValue();
        DynamicObjectCollection customEntries = dataEntry.getDynamicObjectCollection("incontpayplanentry");

        // 变更金额
        DynamicObject fundPlanChangeObj = incomePlanChangeHelper.buildFundPlanChangeEntry(sourceId, contractId,
                changeType, customEntries.toArray(new DynamicObject[0]), "pmct_contractrevision", true);
        fundPlanChangeObj.set("sourcebillid", dataEntry.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{fundPlanChangeObj});
    }

    /**
     * Undoes audits bill by bill. Unlike audit, any direction other than OUT is treated as
     * incoming here.
     */
    private void unAudit(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // Reloads by the entity's own type name, so the full bill is read whatever fields were
            // prepared.
            String currentFormId = dataEntity.getDynamicObjectType().getName();
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), currentFormId);
            DynamicObject contract = bill.getDynamicObject("contract");
            String payDirection = contract.getString("paydirection");
            DynamicObjectCollection planEntry;
            if (PayDirectionEnum.OUT.getValue().equals(payDirection)) {
                planEntry = bill.getDynamicObjectCollection("outcontpayplanentry");
            } else {
                planEntry = bill.getDynamicObjectCollection("incontpayplanentry");
            }
            // The helper receives the bill together with the plan entries that match the
            // contract's direction.
            UnAuditHelper.updateLastVersionData(bill, planEntry);
            // 更新合同数据
            updateContractData(bill, contract);
            // 删除版本为1的数据
            if (bill.getBigDecimal("versionnumber").longValue() == 2) {
                // Reached only when the bill being unaudited is version 2. The version 1 record of
                // the same contract, which is the "_original" snapshot, is then deleted; a later
                // first audit can create it again.
                QFilter versionFilter = new QFilter("versionnumber", "=", 1.0);
                QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
                DeleteServiceHelper.delete("pmct_contractrevision", new QFilter[]{versionFilter, contractFilter});
            }
        }
    }

    /**
     * Restores head fields from the latest revision audited before this bill. Example: revisions
     * audited at times T1 < T2 and this bill at T3 give T2 as the source. If none is earlier, the
     * contract is left as it is.
     */
    private void updateContractData(DynamicObject bill, DynamicObject contract) {
        // 存在版本数据，更新合同信息
        QFilter auditFilter = new QFilter("auditdate", "<", bill.getDate("auditdate"));
        QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
        DynamicObject[] revisions = BusinessDataServiceHelper.load("pmct_contractrevision",
                String.join(",", "versionnumber", "contractname", "contractno", "payrate", "outpercentmodel", "inpercentmodel"),
                new QFilter[]{auditFilter, contractFilter}, "auditdate desc");
        // Only the listed head fields are loaded, which is all updateHeadFields reads.
        if (revisions.length > 0) {
            // 用上一个版本（审核日期最近的）更新合同信息
            DynamicObject revision = revisions[0];
            // The contract reference on the bill is partial, so the full contract of the matching
            // entity type is loaded before the update.
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType(
                    PayDirectionEnum.OUT.getValue().equals(contract.getString("paydirection")) ? "pmct_outcontract" : "pmct_incontract"));
            updateHeadFields(revision, contract);
            SaveServiceHelper.update(contract);
        }
    }

    /**
     * Returns an unsaved "_original" revision built from the contract's current state, or null
     * when a revision of this contract already exists that is audited or at version 1.
     */
    private DynamicObject checkIsFirstEdit(DynamicObject contract, String payDirection) {
        QFilter contractFilter = new QFilter("contract.id", "=", contract.getPkValue());
        // The OR makes either an audited revision or an existing version 1 snapshot count as "not
        // first", so a second snapshot is never built.
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue()).or("versionnumber", "=", 1.0);
        DynamicObjectCollection query = QueryServiceHelper.query("pmct_contractrevision",
                "id,billno,contract",
                new QFilter[]{contractFilter, statusFilter});
        DynamicObject firstEditObj = null;
        if (query.isEmpty()) {
            //首次变更 生成原始版本的变更单 付款计划 附件
            firstEditObj = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_contractrevision"));
            firstEditObj.set("contract", contract.getPkValue());
            // Example: contract bill number HT001 gives a snapshot bill number "HT001_original",
            // while contractno keeps HT001.
            firstEditObj.set("billno", contract.get("billno") + "_original");
            firstEditObj.set("contractname", contract.get("billname"));
            firstEditObj.set("contractno", contract.get("billno"));
            firstEditObj.set("createorg", contract.get("createorg"));
            firstEditObj.set("org", contract.get("org"));
            // The id is generated up front because the attachment copy below needs the snapshot's
            // primary key before the snapshot is saved.
            firstEditObj.set("id", ORM.create().genLongId("pmct_contractrevision"));
            // Only outgoing contracts carry a pay rate; the contract's single percentmodel is
            // split into the out or in field depending on direction.
            if (PayDirectionEnum.OUT.getValue().equalsIgnoreCase(payDirection)) {
                firstEditObj.set("payrate", contract.get("payrate"));
                firstEditObj.set("outpercentmodel", contract.get("percentmodel"));
            } else {
                firstEditObj.set("inpercentmodel", contract.get("percentmodel"));
            }
            // The snapshot takes the contract's current version number, and its audit date, so
            // that unaudit date ordering treats it as the oldest version.
            firstEditObj.set("versionnumber", contract.get("versionnumber"));
            firstEditObj.set("creator", contract.get("creator"));
            firstEditObj.set("createtime", contract.get("createtime"));
            firstEditObj.set("modifier", contract.get("modifier"));
            firstEditObj.set("modifytime", contract.get("modifytime"));
            firstEditObj.set("auditor", contract.get("auditor"));
            firstEditObj.set("auditdate", contract.get("auditdate"));

            //关联合同风险单据创建风险分录
            DynamicObjectCollection contRiskEntry = contract.getDynamicObjectCollection("riskentry");
            // Risk lines are copied field by field into new entry rows; each source line's id is
            // kept in risksourceid.
            if (!contRiskEntry.isEmpty()) {
                //携带源单风险分录
                DynamicObjectCollection riskEntry = firstEditObj.getDynamicObjectCollection("riskentry");
                for (DynamicObject contRisk : contRiskEntry) {
                    DynamicObject object = new DynamicObject(riskEntry.getDynamicObjectType());
                    // risksourceid keeps the link to the contract's risk line.
                    object.set("risksourceid", contRisk.getPkValue());
                    object.set("risktype", contRisk.get("risktype"));
                    object.set("riskname", contRisk.get("riskname"));
                    object.set("measures", contRisk.get("measures"));
                    object.set("riskdesc", contRisk.get("riskdesc"));
                    object.set("islegalrisk", contRisk.get("islegalrisk"));
                    riskEntry.add(object);
                }
            }

            //关联合同支出计划，则生成原始版本的变更单
            if (StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)) {
                // Plan lines are renamed into the revision's outgoing entry fields; the contract's
                // remarks become paydescription.
                DynamicObjectCollection contOutEntries = contract.getDynamicObjectCollection("outcontpayplanentry");
                if (!contOutEntries.isEmpty()) {
                    //携带源单支出计划分录
                    DynamicObjectCollection outEntries = firstEditObj.getDynamicObjectCollection("outcontpayplanentry");
                    for (DynamicObject contEntry : contOutEntries) {
                        DynamicObject object = new DynamicObject(outEntries.getDynamicObjectType());
                        object.set("paysourceid", contEntry.getPkValue());
                        object.set("supplier", contEntry.get("supplier"));
                        object.set("payway", contEntry.get("payway"));
                        object.set("paytype", contEntry.get("paytype"));
                        object.set("paymethod", contEntry.get("paymethod"));
                        object.set("paypercent", contEntry.get("paypercent"));
                        object.set("payamount", contEntry.get("payamount"));
                        object.set("planpaytime", contEntry.get("planpaytime"));
                        object.set("paydescription", contEntry.get("remarks"));
                        object.set("nodesetting", contEntry.get("nodesetting"));
                        object.set("nodesettingsource", contEntry.get("nodesettingsource"));
                        object.set("ctrlstrategy", contEntry.get("ctrlstrategy"));
                        // conplanitemid is read as a string and parsed, so an empty or non-numeric
                        // value makes parseLong throw and fails the audit.
                        object.set("conpayitemid", Long.parseLong(contEntry.getString("conplanitemid")));
                        object.set("payplansourceid", contEntry.getPkValue().toString());
                        outEntries.add(object);
                    }
                }
                // Status is set inside the outgoing branch and again after both branches, so both
                // directions end up audited.
                firstEditObj.set("billstatus", StatusEnum.CHECKED.getValue());
                //复制合同支出附件面板中的附件到变更单高级附件面板中
                synFirstVersionAttachmentPanel(contract.getPkValue(), "pmct_outcontract", firstEditObj);
            } else if (StringUtils.equals(PayDirectionEnum.IN.getValue(), payDirection)) {
                DynamicObjectCollection contInEntries = contract.getDynamicObjectCollection("incontpayplanentry");
                if (!contInEntries.isEmpty()) {
                    //携带源单收款计划分录
                    DynamicObjectCollection inEntries = firstEditObj.getDynamicObjectCollection("incontpayplanentry");
                    for (DynamicObject contEntry : contInEntries) {
                        DynamicObject object = new DynamicObject(inEntries.getDynamicObjectType());
                        object.set("insourceid", contEntry.getPkValue());
                        object.set("customer", contEntry.get("customer"));
                        object.set("incomeway", contEntry.get("payway"));
                        object.set("incometype", contEntry.get("paytype"));
                        object.set("incomemethod", contEntry.get("paymethod"));
                        object.set("incomepercent", contEntry.get("paypercent"));
                        object.set("incomeamount", contEntry.get("payamount"));
                        object.set("planincometime", contEntry.get("planpaytime"));
                        object.set("incomedescription", contEntry.get("remarks"));
                        object.set("incomenodesetting", contEntry.get("nodesetting"));
                        object.set("incomesource", contEntry.get("nodesettingsource"));
                        object.set("incomectrlstrategy", contEntry.get("ctrlstrategy"));
                        // Same parse as on the outgoing side, here stored as the income item id.
                        object.set("conincomeitemid", Long.parseLong(contEntry.getString("conplanitemid")));
                        object.set("incomeplansourceid", contEntry.getPkValue().toString());
                        inEntries.add(object);
                    }
                }
                //复制合同收入附件面板中的附件
                synFirstVersionAttachmentPanel(contract.getPkValue(), "pmct_incontract", firstEditObj);
            }
            // Marks the snapshot audited, so a later checkIsFirstEdit also finds it through the
            // status filter.
            firstEditObj.set("billstatus", StatusEnum.CHECKED.getValue());
        }
        // Stays null when a prior revision exists.
        return firstEditObj;
    }

    //复制合同附件中的附件到变更单第一个版本中,复制到新增的【高级附件面板】
    private void synFirstVersionAttachmentPanel(Object srcBillId, String formBillId, DynamicObject firstEditObj) {
        // The attachment copies run in a transaction of their own, apart from the operation
        // transaction.
        try (TXHandle txHandle = TX.requiresNew("pmgt_contractadjust_attachmentpanel")) {
            try {
                //合同常规附件-复制到-变更常规附件
                FileAttachmentHelper.copyFileFromAToB(formBillId, srcBillId, ATTACHMENTPANEL, "pmct_contractrevision", firstEditObj.getPkValue(), ATTACHMENTPANEL);
                //合同文本附件-复制到-变更文本附件
                FileAttachmentHelper.copyFileFromAToB(formBillId, srcBillId, TEXTATTACHMENTPANEL, "pmct_contractrevision", firstEditObj.getPkValue(), TEXTATTACHMENTPANEL);
            } catch (Throwable e) {
                // Any failure rolls back both copies together and is rethrown, so the audit fails
                // too.
                txHandle.markRollback();
                throw e;
            }
        }
    }


    /**
     * Copies revision head fields onto a contract. Audit passes the full revision, and unaudit
     * passes a revision loaded with only these fields.
     */
    private void updateHeadFields(DynamicObject revision, DynamicObject contract) {
        contract.set("billno", revision.get("contractno"));
        contract.set("billname", revision.get("contractname"));
        // Compared ignoring case; every value other than OUT keeps the existing pay rate and takes
        // the in percent model.
        if (contract.getString("paydirection").equalsIgnoreCase(PayDirectionEnum.OUT.getValue())) {
            contract.set("payrate", revision.get("payrate"));
            contract.set("percentmodel", revision.get("outpercentmodel"));
        } else {
            contract.set("percentmodel", revision.get("inpercentmodel"));
        }
        // The contract's version follows the revision it was last updated from.
        contract.set("versionnumber", revision.get("versionnumber"));
    }

    /**
     * 设置操作执行前加载的字段范围
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields named here are loaded onto the operation's entities; the validator reads the
        // contract reference, the tax amount and the plan entries from them.
        e.getFieldKeys().add("contract");
        e.getFieldKeys().add("contractname");
        e.getFieldKeys().add("contractno");
        e.getFieldKeys().add("payrate");
        //合同收款
        e.getFieldKeys().add("inpercentmodel");
        e.getFieldKeys().add("outpercentmodel");
        e.getFieldKeys().add("originaloftaxamount");
        e.getFieldKeys().add("incontpayplanentry");
        e.getFieldKeys().add("incometype");
        e.getFieldKeys().add("incomemethod");
        e.getFieldKeys().add("incomepercent");
        e.getFieldKeys().add("incomeamount");
        e.getFieldKeys().add("planincometime");
        e.getFieldKeys().add("incomedescription");
        e.getFieldKeys().add("insourceid");
        e.getFieldKeys().add("conincomeitemid");
        e.getFieldKeys().add("incomenodesetting");
        e.getFieldKeys().add("incomesource");
        e.getFieldKeys().add("incomectrlstrategy");
        e.getFieldKeys().add("riskentry");
        e.getFieldKeys().add("riskname");
        e.getFieldKeys().add("risktype");
        e.getFieldKeys().add("measures");
        e.getFieldKeys().add("riskdesc");
        e.getFieldKeys().add("islegalrisk");
        //合同支出
        e.getFieldKeys().add("outcontpayplanentry");
        e.getFieldKeys().add("paytype");
        e.getFieldKeys().add("paymethod");
        e.getFieldKeys().add("payamount");
        e.getFieldKeys().add("paypercent");
        e.getFieldKeys().add("planpaytime");
        e.getFieldKeys().add("paydescription");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("payway");
        e.getFieldKeys().add("paysourceid");
        e.getFieldKeys().add("conpayitemid");
        //风险分录id
        e.getFieldKeys().add("risksourceid");
        //版本
        e.getFieldKeys().add("versionnumber");
        e.getFieldKeys().add("billno");
        //分录序号
        e.getFieldKeys().add("outcontpayplanentry.seq");
        e.getFieldKeys().add("seq");
        e.getFieldKeys().add("conincomeitemid");
        e.getFieldKeys().add("org");

    }

    /**
     * Checks plan amounts only when the operation key is submit; each failed check adds one
     * message to the bill.
     */
    static class ContractAdjustOpValidator extends AbstractValidator {

        @Override
        public void setOperateType(String operateType) {
            super.setOperateType(operateType);
        }

        @Override
        public void validate() {
            // For every other key validate does nothing, so audit and unaudit pass this validator
            // unchecked.
            String key = getOperateKey();
            if (StringUtils.equals(OPERATION_SUBMIT, key)) {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // Pay direction is read from the contract reference loaded through the
                    // prepared "contract" field.
                    DynamicObject contract = (DynamicObject) bill.get("contract");
                    String payDirection = contract.getString("paydirection");
                    this.checkContractItem(dataEntity, contract, payDirection);
                }
            }
        }

        /**
         * Any direction other than OUT goes to the income checks.
         */
        private void checkContractItem(ExtendedDataEntity dataEntity, DynamicObject contract, String payDirection) {
            if (StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)) {
                this.checkContractPayItem(dataEntity, contract);
            } else {
                this.checkContractIncomeItem(dataEntity);
            }
        }

        /**
         * Checks run in order and stop at the first error, so a bill gets at most one message from
         * this path.
         */
        private void checkContractIncomeItem(ExtendedDataEntity dataEntity) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection inContractPayPlanEntries = bill.getDynamicObjectCollection("incontpayplanentry");
            DynamicObject contract = bill.getDynamicObject("contract");
            // Open contracts skip the tax-amount check and go straight to the income amount check.
            boolean isOpenedContract = contract.getBoolean("openedcontract");
            if (!isOpenedContract) {
                // 非开口合同时校验含税金额与收款计划的关系
                BigDecimal originalOfTaxAmount = bill.getBigDecimal("originaloftaxamount");
                ContractValidateResult result = ContractValidateHelper.checkIncomePlanOriginalOfTaxAmount(originalOfTaxAmount, inContractPayPlanEntries);
                // Returning here skips the income amount check for this bill.
                if (result.error()) {
                    addErrorMessage(dataEntity, result.getMsg());
                    return;
                }
            }

            // Runs for open and non-open contracts alike.
            ContractValidateResult result = ContractValidateHelper.checkIncomeAmount(inContractPayPlanEntries);
            if (result.error()) {
                addErrorMessage(dataEntity, result.getMsg());
            }
        }

        /**
         * Runs the tax-amount, used-amount and pay-amount checks in that order, stopping at the
         * first error.
         */
        private void checkContractPayItem(ExtendedDataEntity dataEntity, DynamicObject contract) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection contractPayPlanEntries = bill.getDynamicObjectCollection("outcontpayplanentry");
            // The outgoing contract is reloaded in full to read openedcontract, where the income
            // path reads it from the bill's reference.
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            boolean isOpenedContract = contract.getBoolean("openedcontract");
            if (!isOpenedContract) {
                // 非开口合同时校验含税金额与付款计划的关系
                BigDecimal originalOfTaxAmount = bill.getBigDecimal("originaloftaxamount");
                ContractValidateResult result = ContractValidateHelper.checkOriginalOfTaxAmount(originalOfTaxAmount, contractPayPlanEntries);
                if (result.error()) {
                    addErrorMessage(dataEntity, result.getMsg());
                    // The first error ends the checks, so only one message is shown.
                    return;
                }
            }
            // Compares the plan entries with amounts already used under this contract's id.
            ContractValidateResult result = ContractValidateHelper.checkUsedAmt(contract.getPkValue(), contractPayPlanEntries);
            if (result.error()) {
                addErrorMessage(dataEntity, result.getMsg());
                return;
            }
            // Final check on the pay plan entries alone, run only when every earlier check passed.
            result = ContractValidateHelper.checkPayAmount(contractPayPlanEntries);
            if (result.error()) {
                addErrorMessage(dataEntity, result.getMsg());
            }
        }
    }
}
