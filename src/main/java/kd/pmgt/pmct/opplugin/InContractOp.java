/*
 * Drives a receivable contract through save, submit, unsubmit, audit, unaudit and dounsign by
 * setting its contract status from the pmct_contractstatus records and copying or clearing the
 * related fields. Depending on the operation and the auditassign flag, beginOperationTransaction
 * also writes the signing details into a pmct_contsign record through updateSignContractInfo.
 * Audit creates contract collect items and unaudit deletes them. onPreparePropertys asks for the
 * fields these steps and the submit checks read. onAddValidators attaches a validator that blocks
 * submit on incomplete or inconsistent data and blocks unaudit or dounsign once money has been
 * collected.
 */
package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.service.ContractCollectItemService;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.opplugin.validator.ContractValidator;

/**
 * @Description 收款合同操作插件
 */
public class InContractOp extends AbstractOperationServicePlugIn {
    /**
     * The keys added here are the properties requested for the bills this plugin reads and writes,
     * covering header, signing, pay plan entry, scope and tax rate fields. A field that a later
     * step reads or sets should be added here as well.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // 对方单位字段
        fields.add("parta");
        // 合同编号
        fields.add("billno");
        // 组织
        fields.add("org");
        // 合同状态
        fields.add("contractstatus");
        // 原币金额
        fields.add("originalamount");
        // 原币含税金额
        fields.add("originaloftaxamount");
        // Totals are overwritten on save and submit with the original amount fields, so they are
        // listed together with those fields.
        fields.add("totaloftaxamount");
        fields.add("totalamount");
        // 框架合同
        fields.add("openedcontract");
        // 签约信息
        fields.add("signdate");
        // The signing fields from here down to partotherphone are copied into the sign record on
        // save and audit, and are cleared on unaudit and dounsign.
        fields.add("signaddress");
        fields.add("signaddressdetail");
        fields.add("auditassign");
        fields.add("partaperson");
        fields.add("partaphone");
        // 乙方
        fields.add("partbperson");
        fields.add("partbphone");
        // 第三方
        fields.add("partotherperson");
        fields.add("partotherphone");
        fields.add("paydirection");
        fields.add("auditassign");
        // 签约日期
        fields.add("signdate");
        // 分期结算
        fields.add("multipartsettlement");
        // 清单模板
        fields.add("modelname");
        fields.add("sysnumber");
        // Pay plan entry rows, with the entry fields listed below them. The submit check sums
        // payamount over these rows, and unaudit resets conplanitemid on each row.
        fields.add("incontpayplanentry");
        fields.add("incontpayplanentry.seq");
        fields.add("currency");
        fields.add("ismulticurrency");
        fields.add("exchangedate");
        fields.add("exchangerate");
        fields.add("exratetable");
        fields.add("customer");
        // 收款条件-款项类型
        fields.add("paytype");
        // 收款条件-收款方式
        fields.add("paymethod");
        // 收款条件-付款来源
        fields.add("payway");
        // 收款条件-比例
        fields.add("paypercent");
        // 收款条件-金额
        fields.add("payamount");
        // 收款条件-预计回款时间
        fields.add("planpaytime");
        // 收款条件-备注
        fields.add("remarks");
        // 收款计划项
        fields.add("conplanitemid");

        // Organization and project scope collections; on submit, at least one must be non-empty
        // when multipartsettlement is set.
        fields.add("contorgscope");
        fields.add("nodesetting");
        fields.add("nodesettingsource");
        fields.add("ctrlstrategy");
        fields.add("contproscope");

        // 税率
        fields.add("taxrate");
        // 平均税率
        fields.add("avgtaxrate");
        // 最新税率
        fields.add("lsttaxrate");
        // 最新平均税率
        fields.add("lstavgtaxrate");
    }

    /**
     * Branches on the operation key, and each branch sets contractstatus by loading the status
     * whose number matches a ContractStatusEnum value. In save and submit the bills passed in are
     * changed and left to the operation's own save. In unsubmit the passed bill is saved
     * explicitly. Audit, unaudit and dounsign reload each bill by primary key and save the
     * reloaded copy themselves.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operateKey = e.getOperationKey();
        DynamicObject[] contractBillCols = e.getDataEntities();
        // In the save branch, sign records from the checked bills are gathered in consignList and
        // written in one batch after the loop.
        if ("save".equals(operateKey)) {
            // This ORM instance is used only to generate ids for sign records that still lack a
            // primary key.
            ORM orm = ORM.create();
            List<DynamicObject> consignList = new ArrayList<>(contractBillCols.length);
            for (DynamicObject contractBill : contractBillCols) {
                // 总计原币、总计原币含税都取原币金额
                contractBill.set("totalamount", contractBill.get("originalamount"));
                contractBill.set("totaloftaxamount", contractBill.get("originaloftaxamount"));
                // Status depends on billstatus: unchecked gives INAUDIT, and checked gives RUNNING
                // or APPROVED. Any other billstatus leaves contractstatus as it was.
                if (StatusEnum.UNCHECKED.getValue().equals(contractBill.getString("billstatus"))) {
                    // 单据未审核时，合同状态为“审批中”
                    QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INAUDIT.getValue());
                    DynamicObject contStatusObj = BusinessDataServiceHelper
                            .loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                    contractBill.set("contractstatus", contStatusObj);
                } else if (StatusEnum.CHECKED.getValue().equals(contractBill.getString("billstatus"))) { // 已审核
                    // 合同状态：勾选 auditassign 时为“执行中”，否则为“已审核”。
                    if (contractBill.getBoolean("auditassign")) {
                        QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.RUNNING.getValue());
                        DynamicObject contStatusObj = BusinessDataServiceHelper
                                .loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                        // Only checked bills with auditassign set get a sign record; checked bills
                        // without it become APPROVED and get no sign record.
                        contractBill.set("contractstatus", contStatusObj);
                        // 签约单
                        updateSignContractInfo(contractBill, consignList);
                    } else {
                        QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());
                        DynamicObject contStatusObj = BusinessDataServiceHelper
                                .loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                        contractBill.set("contractstatus", contStatusObj);
                    }
                }
            }
            // consignList 保存签约单
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_contsign");
            // Gives an id to any sign record with a null primary key before the batch save.
            // Records built by updateSignContractInfo already have one.
            consignList.forEach(consign -> {
                if (consign.getPkValue() == null) {
                    consign.set("id", orm.genLongId(dt));
                }
            });
            // If no bill qualified, the list is empty and an empty array is passed to the save.
            SaveServiceHelper.save(consignList.toArray(new DynamicObject[0]));
        } else if ("submit".equals(operateKey)) {
            // On submit, every bill becomes INAUDIT whatever its billstatus is, and its totals are
            // copied as in the save branch.
            for (DynamicObject contractBill : contractBillCols) {
                // 提交时，合同状态为“审批中”
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INAUDIT.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper
                        .loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                contractBill.set("contractstatus", contStatusObj);
                // Totals are set before updateContractListData so that the list data is refreshed
                // from the copied values.
                contractBill.set("totalamount", contractBill.get("originalamount"));
                contractBill.set("totaloftaxamount", contractBill.get("originaloftaxamount"));
                //更新列表数据
                ContractHelper.updateContractListData(contractBill);
            }
        } else if ("unsubmit".equals(operateKey)) {
            // Unsubmit returns each bill to INDRAFT and saves it one bill at a time inside the
            // loop.
            for (DynamicObject contractBill : contractBillCols) {
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INDRAFT.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper
                        .loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                contractBill.set("contractstatus", contStatusObj);
                SaveServiceHelper.save(contractBill.getDynamicObjectType(), new DynamicObject[]{contractBill});
            }
        } else if ("audit".equals(operateKey)) {
            // Sign records from all audited bills collect here and are saved once after the loop.
            List<DynamicObject> consignList = new ArrayList<>(1);
            for (DynamicObject contractBill : contractBillCols) {
                // Replaces the loop variable with a fresh copy from the database, so later changes
                // land on the reloaded entity and must be saved explicitly below.
                contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(), contractBill.getDynamicObjectType());
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper
                        .loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                // APPROVED is set first and replaced with RUNNING below when auditassign is true.
                // For example, a bill with auditassign false ends as APPROVED.
                contractBill.set("contractstatus", contStatusObj);
                // 设置最新税率
                contractBill.set("lsttaxrate", contractBill.get("taxrate"));
                contractBill.set("lstavgtaxrate", contractBill.get("avgtaxrate"));
                // 合同状态：勾选 auditassign 时为“执行中”，否则为“已审核”。
                if (contractBill.getBoolean("auditassign")) {
                    // A second status lookup is made only for bills with auditassign set.
                    contStatusFilter = new QFilter("number", "=", ContractStatusEnum.RUNNING.getValue());
                    contStatusObj = BusinessDataServiceHelper
                            .loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                    contractBill.set("contractstatus", contStatusObj);
                }
                // 签约单
                updateSignContractInfo(contractBill, consignList);
                // 生成合同收款项
                ContractCollectItemHelper itemHelper = new ContractCollectItemHelper();
                // Collect items are generated from the reloaded bill with CONTRACT as the pay plan
                // source, before the bill itself is saved.
                itemHelper.doSave(contractBill, PayPlanSourceEnum.CONTRACT);
                // 单据保存
                SaveServiceHelper.save(contractBill.getDynamicObjectType(), new DynamicObject[]{contractBill});
                //更新列表数据
                ContractHelper.updateContractListData(contractBill);
            }
            // Batch save of the sign records built in the loop above.
            SaveServiceHelper.save(consignList.toArray(new DynamicObject[0]));
        } else if ("unaudit".equals(operateKey)) {
            // Unaudit reloads each bill, returns it to INDRAFT and undoes the collect items and
            // plan links that audit produced.
            for (DynamicObject contractBill : contractBillCols) {
                contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(), contractBill.getDynamicObjectType());
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.INDRAFT.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper
                        .loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                contractBill.set("contractstatus", contStatusObj);
                // 清空签约信息。
                if (contractBill.getBoolean("auditassign")) {
                    // Only bills with auditassign set have these fields cleared; signdate is kept
                    // here, whereas dounsign clears it.
                    contractBill.set("signaddress", null);
                    contractBill.set("signaddressdetail", null);
                    contractBill.set("partaperson", null);
                    contractBill.set("partaphone", null);
                    contractBill.set("partbperson", null);
                    contractBill.set("partbphone", null);
                    contractBill.set("partotherperson", null);
                    contractBill.set("partotherphone", null);
                }
                //反审核时，删除合同收款项。
                ContractCollectItemService contractCollectItemService = new ContractCollectItemService();
                // Deletes the collect items for this bill; the validator has already rejected
                // bills whose items show collected amounts.
                contractCollectItemService.delete(contractBill);
                //清空收款计划项
                DynamicObjectCollection inComePlanEntry = contractBill.getDynamicObjectCollection("incontpayplanentry");
                if (inComePlanEntry.size() > 0) {
                    for (DynamicObject plan : inComePlanEntry) {
                        // Setting 0L removes each pay plan row's link to its collect item,
                        // matching the deletion above.
                        plan.set("conplanitemid", 0L);
                    }
                }
                SaveServiceHelper.save(contractBill.getDynamicObjectType(), new DynamicObject[]{contractBill});
            }
        } else if (StringUtils.equals("dounsign", operateKey)) {
            // Dounsign moves reloaded bills back to APPROVED, clears every signing field including
            // signdate, and saves them in one batch.
            List<DynamicObject> contList = new ArrayList<>(1);
            for (DynamicObject contractBill : contractBillCols) {
                contractBill = BusinessDataServiceHelper.loadSingle(contractBill.getPkValue(), contractBill.getDynamicObjectType());
                QFilter contStatusFilter = new QFilter("number", "=", ContractStatusEnum.APPROVED.getValue());
                DynamicObject contStatusObj = BusinessDataServiceHelper
                        .loadSingle("pmct_contractstatus", "id", new QFilter[]{contStatusFilter});
                contractBill.set("contractstatus", contStatusObj);
                // 清空签约信息。
                contractBill.set("signdate", null);
                contractBill.set("signaddress", null);
                contractBill.set("signaddressdetail", null);
                contractBill.set("partaperson", null);
                contractBill.set("partaphone", null);
                contractBill.set("partbperson", null);
                contractBill.set("partbphone", null);
                contractBill.set("partotherperson", null);
                contractBill.set("partotherphone", null);

                // Bills are saved together after the loop rather than one at a time.
                contList.add(contractBill);
            }
            // 单据保存
            SaveServiceHelper.save(contList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Finds the pmct_contsign record whose contract equals this bill's primary key, or builds a
     * new one, then copies the signing fields onto it. The record is only appended to consignList;
     * the caller is responsible for saving it.
     */
    private void updateSignContractInfo(DynamicObject contractBill, List<DynamicObject> consignList) {
        QFilter qFilter = new QFilter("contract", "=", contractBill.getPkValue());
        // An existing record keeps its id, status and creation data, and only its signing and
        // modification fields are overwritten below.
        DynamicObject newdata = BusinessDataServiceHelper.loadSingle("pmct_contsign", new QFilter[]{qFilter});
        if (newdata == null) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("pmct_contsign");
            newdata = new DynamicObject(dt);
            ORM orm = ORM.create();
            // The id is assigned here, so the save branch's null-key pass does not touch this new
            // record.
            newdata.set("id", orm.genLongId(dt));
            // 合同
            newdata.set("contract", contractBill.getPkValue());
            // 单据状态 : 暂存
            newdata.set("billstatus", StatusEnum.TEMPSAVE.getValue());
            // Creation time is the current server time, and the creator is taken from the contract
            // bill.
            newdata.set("createtime", new Date());
            newdata.set("creator", contractBill.get("creator"));
        }
        // 签约日期
        newdata.set("signdate", contractBill.get("signdate"));
        // Signing values are copied as they stand, so null fields on the bill become null on the
        // sign record.
        newdata.set("signaddress", contractBill.get("signaddress"));
        newdata.set("signaddressdetail", contractBill.get("signaddressdetail"));
        newdata.set("partaperson", contractBill.get("partaperson"));
        newdata.set("partaphone", contractBill.get("partaphone"));
        newdata.set("partbperson", contractBill.get("partbperson"));
        newdata.set("partbphone", contractBill.get("partbphone"));
        newdata.set("partotherperson", contractBill.get("partotherperson"));
        newdata.set("partotherphone", contractBill.get("partotherphone"));

        newdata.set("modifytime", new Date());
        // Every call refreshes modifytime and copies modifier from the bill, for new and existing
        // records alike.
        newdata.set("modifier", contractBill.get("modifier"));
        consignList.add(newdata);
    }

    /**
     * Adds an inline validator for submit, unaudit and dounsign, and may also add
     * ContractValidator.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        // A single validator serves several operations; it checks getOperateKey itself and does
        // nothing for other keys.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                // Each submit check adds its own error, so one bill can collect several messages
                // in one pass.
                if (StringUtils.equals("submit", key)) {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject inContractBill = dataEntity.getDataEntity();
                        DynamicObject contractType = inContractBill.getDynamicObject("contracttype");
                        contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
                        // 签约信息中，”签约日期“
                        boolean auditAssign = inContractBill.getBoolean("auditassign");
                        // A sign date is required only when auditassign is set.
                        if (auditAssign) {
                            Date signDate = inContractBill.getDate("signdate");
                            if (signDate == null) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“签约日期”。", "InContractOp_16", "pmgt-pmct-opplugin", new Object[0]));
                            }
                        }
                        DynamicObjectCollection listModelEntry = inContractBill.getDynamicObjectCollection("listmodelentry");
                        for (DynamicObject listModelEntryObj : listModelEntry) {
                            // The set is rebuilt for each list template, so the same sysnumber in
                            // two different templates is accepted.
                            Set<String> sysNumSet = new HashSet<>();
                            DynamicObjectCollection subListEntry = listModelEntryObj.getDynamicObjectCollection("sublistentry");
                            for (DynamicObject subListEntryObj : subListEntry) {
                                String sysNumber = subListEntryObj.getString("sysnumber");
                                if (StringUtils.isNotEmpty(sysNumber)) {
                                    // Empty sysnumbers are skipped; the first time a code is seen
                                    // it is recorded and the row is accepted.
                                    if (!sysNumSet.contains(sysNumber)) {
                                        sysNumSet.add(sysNumber);
                                        continue;
                                    }
                                    // An error is added for each repeat after the first. For
                                    // example, codes A, A, A in one template give two errors.
                                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("清单模板“%1$s”中的系统编码“%2$s”已存在。", "InContractOp_17", "pmgt-pmct-opplugin", new Object[0]), new Object[]{listModelEntryObj.getString("modelname"), sysNumber}));

                                }
                            }
                        }
                        boolean openContract = inContractBill.getBoolean("openedcontract");
                        DynamicObjectCollection inContPayPlanEntries = inContractBill.getDynamicObjectCollection("incontpayplanentry");
                        // 开启分期结算，“适用组织”或“适用项目”必填。
                        if (inContractBill.getBoolean("multipartsettlement")
                                && inContractBill.getDynamicObjectCollection("contorgscope").isEmpty()
                                && inContractBill.getDynamicObjectCollection("contproscope").isEmpty()) {
                            // This check applies only when multipartsettlement is on and both
                            // scope collections are empty.
                            addErrorMessage(dataEntity, ResManager.loadKDString("请设置本合同的适用组织或项目。", "InContractOp_18", "pmgt-pmct-opplugin", new Object[0]));
                        }
                        // 含税合同总金额
                        BigDecimal originalOfTaxAmount = inContractBill.getBigDecimal("originaloftaxamount");
                        // Sums payamount over all pay plan rows, starting from zero. For example,
                        // rows of 300 and 700 give 1000.
                        BigDecimal totalPayAmount = inContPayPlanEntries.stream()
                                .map(entry -> entry.getBigDecimal("payamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        // 非框架合同，收款计划金额合计须等于含税合同总金额
                        if (!openContract && !inContPayPlanEntries.isEmpty() && totalPayAmount.compareTo(originalOfTaxAmount) != 0) {
                            // This check applies only to non-framework contracts that have plan
                            // rows. compareTo ignores scale, so 1000.00 equals 1000, while 999.99
                            // against 1000 fails.
                            addErrorMessage(dataEntity, ResManager.loadKDString("提交失败，收款计划含税金额合计不等于含税合同总金额，请修改。", "InContractOp_3", "pmgt-pmct-opplugin", new Object[0]));
                        }
                        // 多币种时，汇率表、币种、汇率、汇率日期都必录。
                        if (inContractBill.getBoolean("ismulticurrency")) {
                            // The four currency checks run only when ismulticurrency is set, and
                            // each missing value gives its own error.
                            if (inContractBill.getDynamicObject("exratetable") == null) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“汇率表”。", "InContractOp_8", "pmgt-pmct-opplugin", new Object[0]));
                            }
                            if (inContractBill.getDynamicObject("currency") == null) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“签约币种”。", "InContractOp_9", "pmgt-pmct-opplugin", new Object[0]));
                            }
                            BigDecimal exchangeRate = inContractBill.getBigDecimal("exchangerate");
                            // Because compareTo is used, a rate of 0.00 counts as zero just as 0
                            // does.
                            if (exchangeRate == null || BigDecimal.ZERO.compareTo(exchangeRate) == 0) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“汇率”。", "InContractOp_10", "pmgt-pmct-opplugin", new Object[0]));
                            }
                            if (inContractBill.getDate("exchangedate") == null) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“汇率日期”。", "InContractOp_11", "pmgt-pmct-opplugin", new Object[0]));
                            }
                        }
                    }

                } else if (StringUtils.equals("unaudit", key) || "dounsign".equals(key)) {
                    // Both unaudit and dounsign are blocked when collect items already show
                    // collected amounts; only unaudit also checks for invoice requests.
                    checkContractCollectItem();
                    if (StringUtils.equals("unaudit", key)) {
                        ExtendedDataEntity[] dataEntities = this.getDataEntities();
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject inContractBill = dataEntity.getDataEntity();

                            String billNo = inContractBill.getString("billno");
                            // Looks for sim_original_bill rows where textfield1 equals the
                            // contract number and orgid equals the bill's organization.
                            QFilter billNoQFilter = new QFilter("textfield1", "=", billNo);
                            QFilter orgQFilter = new QFilter("orgid", "=", inContractBill.getDynamicObject("org").getPkValue());
                            boolean isInvoiceExist = QueryServiceHelper.exists("sim_original_bill", new QFilter[]{billNoQFilter, orgQFilter});
                            // A warning is added rather than an error, so a matching invoice
                            // request alone does not block unaudit.
                            if (isInvoiceExist) {
                                addWarningMessage(dataEntity, String.format(ResManager.loadKDString("合同已存在开票申请记录，反审核可能会对财务做账产生影响。", "InContractOp_15", "pmgt-pmct-opplugin", new Object[0]), new Object[]{billNo}));
                            }
                        }
                    }
                }
            }

            /**
             * 合同或收款计划已发生收款时，报错。
             */
            private void checkContractCollectItem() {
                // Each bill gets one query when it has no pay plan rows, or one query per row when
                // it has them.
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject inContractBill = dataEntity.getDataEntity();

                    DynamicObjectCollection inContPayPlanEntries = inContractBill.getDynamicObjectCollection("incontpayplanentry");
                    // Without plan rows, collect items are matched on the contract's own primary
                    // key as sourcebill.
                    if (inContPayPlanEntries.isEmpty()) {
                        QFilter contractPkFilter = new QFilter("sourcebill", "=", inContractBill.getPkValue());
                        QFilter collectedAmtFilter = new QFilter("collectedcomamt", ">", BigDecimal.ZERO);
                        QFilter autoGeneratedFilter = new QFilter("autogenerated", "=", true);
                        DynamicObject[] contractCollectItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem",
                                "id",
                                new QFilter[]{contractPkFilter, collectedAmtFilter, autoGeneratedFilter});
                        if (contractCollectItems != null && contractCollectItems.length > 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("反审核失败，该合同已经发生收款。", "InContractOp_4", "pmgt-pmct-opplugin", new Object[0]));
                        }

                        // Moves to the next bill, skipping the per-row checks, which have nothing
                        // to iterate here.
                        continue;
                    }
                    for (int i = 0; i < inContPayPlanEntries.size(); i++) {
                        DynamicObject contPayPlan = inContPayPlanEntries.get(i);

                        // With plan rows, each row's primary key is used as sourcebill, and any
                        // item with collectedcomamt above zero fails that row.
                        QFilter contractPkFilter = new QFilter("sourcebill", "=", contPayPlan.getPkValue());
                        QFilter collectedAmtFilter = new QFilter("collectedcomamt", ">", BigDecimal.ZERO);
                        DynamicObject[] contractCollectItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem",
                                "id",
                                new QFilter[]{contractPkFilter, collectedAmtFilter});
                        if (contractCollectItems != null && contractCollectItems.length > 0) {
                            // The message uses the row position plus one. For example, the third
                            // row in the collection is reported as row 3.
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("反审核失败，第%s行收款计划已经发生收款。", "InContractOp_5", "pmgt-pmct-opplugin", new Object[0]), (i + 1)));
                        }
                    }
                }
            }
        });

        // ContractValidator is added at most once, and only if some validator in the list reports
        // unaudit or dounsign as its operation key.
        boolean isAddValid = false;
        for (AbstractValidator val : validators) {
            String key = val.getOperateKey();
            if ("unaudit".equals(key)
                    || "dounsign".equals(key)) {
                isAddValid = true;
            }
        }

        if (isAddValid) {
            e.getValidators().add(new ContractValidator());
        }
    }

}
