/*
 * Validates, guards and writes back actions on incoming invoices. A validator checks submit for
 * duplicate invoice numbers, for used amounts without a contract and for supplier mismatches, and
 * checks unclaim and unaudit for claim state and referencing payment requests. Before the
 * transaction, and after the parent's own step, audit and unaudit are blocked for closed contracts
 * and for externally imported invoices, and unreceive is blocked for invoices not yet received;
 * these failures are reported through addErrMessage. reverseWritingToContract applies each
 * operation's effect to the invoice and to its contract's invoiced amount.
 */
package kd.pmgt.pmct.opplugin.invoice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.ksql.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.InvoiceSellerParamEnum;
import kd.pmgt.pmbs.common.enums.InvoiceSourceEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmct.business.helper.InvoiceHelper;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

/**
 * 进项发票操作插件
 **/
public class InInvoiceOp extends AbstractReverseWritingPmctContractOp {

    /**
     * 预加载字段, 加快速度
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Includes the contract's status and party B through dotted paths, so the checks below
        // find them on the loaded entities.
        List<String> fields = e.getFieldKeys();
        fields.add("id");
        fields.add("billno");
        fields.add("invoiceno");
        fields.add("invoicecode");
        fields.add("totalamount");
        fields.add("totaltax");
        fields.add("totaloftaxamount");
        fields.add("contract");
        fields.add("billstatus");
        fields.add("project");
        fields.add("isclaimed");
        fields.add("receiver");
        fields.add("receivedate");
        fields.add("isreceived");
        fields.add("connecttype");
        fields.add("source");
        fields.add("contpartb");
        fields.add("seller");
        fields.add("contract.contstatus");
        fields.add("contract.partb");
        fields.add("totaluseamt");
        fields.add("invoicestatus");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 增加各种校验器
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Read once per validation run and compared with the strict and remind values
                // further down. A value matching neither lets supplier mismatches pass with no
                // message.
                String invoiceSellerParam = ContractHelper.getInvoiceSellerParam();
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    String key = this.getOperateKey();
                    if(StringUtils.equals(key, OperationEnum.SUBMIT.getValue())){
                        // 校验项1：进项发票重复
                        DynamicObject invoice = dataEntity.getDataEntity();
                        String invoiceNo = invoice.getString("invoiceno");
                        String invoiceCode = invoice.getString("invoicecode");
                        // With no invoice code only the number has to match, so number 123 clashes
                        // with any invoice numbered 123. With a code, both number and code must
                        // match.
                        QFilter qFilter = new QFilter("invoiceno", "=", invoiceNo);
                        if(!StringUtils.isEmpty(invoiceCode)){
                            qFilter.and("invoicecode", "=", invoiceCode);
                        }
                        long curInvoiceId = Long.parseLong(invoice.getPkValue().toString());
                        // The invoice's own id is excluded only when it already exists in the
                        // table, so resubmitting a saved invoice does not match itself.
                        if (QueryServiceHelper.exists("pmct_ininvoice", curInvoiceId)) {
                            qFilter.and("id", "!=", curInvoiceId);
                        }
                        boolean exists = QueryServiceHelper.exists("pmct_ininvoice", new QFilter[]{qFilter});
                        if (exists) {
                            // 发票号码重复，或发票代码+发票号码重复
                            String errorTip = String.format(ResManager.loadKDString("发票号码为[%1$s]的发票已经在进项发票池中存在。", "InInvoiceOp_9", "pmgt-pmct-opplugin"), invoiceNo);
                            if (!StringUtils.isEmpty(invoiceCode)) {
                                errorTip = String.format(ResManager.loadKDString("发票代码为[%1$s],发票号码为[%2$s]的发票已经在进项发票池中存在。", "InInvoiceOp_10", "pmgt-pmct-opplugin"), invoiceCode,invoiceNo);
                            }
                            addErrorMessage(dataEntity, errorTip);
                        }
                        //2、进项发票无关联支出合同时，累计使用金额不能大于0
                        BigDecimal totalUseAmt = invoice.getBigDecimal("totaluseamt");
                        DynamicObject contract = invoice.getDynamicObject("contract");
                        if(contract == null){
                            // Any used amount above zero needs a linked contract; an amount of
                            // exactly zero passes.
                            if(totalUseAmt.compareTo(BigDecimal.ZERO)>0){
                                addErrorMessage(dataEntity, ResManager.loadKDString("累计使用金额已填写，请关联支出合同。", "InInvoiceOp_5", "pmgt-pmct-opplugin"));
                            }
                        }else{
                            //3、进项票据提交时，如果没有关联支出合同不需要验证，如果选了支出合同，则供应商和发票相同；
                            String errorTip = "";
                            DynamicObject contPartB = invoice.getDynamicObject("contpartb");
                            DynamicObject seller = invoice.getDynamicObject("seller");
                            // A mismatch is counted when exactly one of supplier and seller is
                            // set. When both are empty, no tip is produced.
                            if((contPartB == null && seller != null)||(contPartB != null && seller == null)){
                                errorTip = String.format(ResManager.loadKDString("供应商和发票（发票号码为%1$s）销售方关联的供应商不一致。", "InInvoiceOp_12", "pmgt-pmct-opplugin"), invoiceNo);
                                if (!StringUtils.isEmpty(invoiceCode)) {
                                    errorTip = String.format(ResManager.loadKDString("供应商和发票（发票代码为%1$s，发票号码为%2$s）销售方关联的供应商不一致。", "InInvoiceOp_8", "pmgt-pmct-opplugin"), invoiceCode,invoiceNo);
                                }
                            }
                            if(contPartB != null && seller != null){
                                // The supplier is reloaded from bd_supplier so its bizpartner can
                                // be read. A supplier without a bizpartner is treated as a
                                // mismatch.
                                contPartB = BusinessDataServiceHelper.loadSingle(contPartB.getPkValue(), "bd_supplier");
                                DynamicObject bizPartner = contPartB.getDynamicObject("bizpartner");
                                if(bizPartner == null){
                                    errorTip = String.format(ResManager.loadKDString("供应商和发票（发票号码为%1$s）销售方关联的供应商不一致。", "InInvoiceOp_12", "pmgt-pmct-opplugin"), invoiceNo);
                                    if (!StringUtils.isEmpty(invoiceCode)) {
                                        errorTip = String.format(ResManager.loadKDString("供应商和发票（发票代码为%1$s，发票号码为%2$s）销售方关联的供应商不一致。", "InInvoiceOp_8", "pmgt-pmct-opplugin"), invoiceCode,invoiceNo);
                                    }
                                } else {
                                    // The seller must be the supplier's bizpartner, compared as
                                    // numeric ids parsed from the primary key strings.
                                    long sellerId = Long.parseLong(seller.getPkValue().toString());
                                    long bizPartnerId = Long.parseLong(bizPartner.getPkValue().toString());
                                    if(sellerId != bizPartnerId){
                                        errorTip = String.format(ResManager.loadKDString("供应商和发票（发票号码为%1$s）销售方关联的供应商不一致。", "InInvoiceOp_12", "pmgt-pmct-opplugin"), invoiceNo);
                                        if (!StringUtils.isEmpty(invoiceCode)) {
                                            errorTip = String.format(ResManager.loadKDString("供应商和发票（发票代码为%1$s，发票号码为%2$s）销售方关联的供应商不一致。", "InInvoiceOp_8", "pmgt-pmct-opplugin"), invoiceCode,invoiceNo);
                                        }
                                    }
                                }
                            }
                            // The same mismatch blocks the submit under the strict setting and
                            // only raises a warning under the remind setting.
                            if(!StringUtil.isEmpty(errorTip)){
                                if(InvoiceSellerParamEnum.STRICTCTRL.getValue().equals(invoiceSellerParam)){
                                    addErrorMessage(dataEntity, errorTip);
                                }
                                if(InvoiceSellerParamEnum.REMINDCTRL.getValue().equals(invoiceSellerParam)){
                                    addWarningMessage(dataEntity, errorTip);
                                }
                            }
                        }
                    }
                    else if(StringUtils.equals(key, "unclaim") || StringUtils.equals(key, "unaudit")){
                        // 取消认领|反审核校验项，如果已经在业务单据关联了付款申请单，则不允许反审核
                        DynamicObject invoice = dataEntity.getDataEntity();
                        // 1. 未认领不能发票反认领
                        if(StringUtils.equals(key, "unclaim")){
                            // An unclaimed invoice gets an error here, but the referencing check
                            // below still runs, so both errors can be reported.
                            boolean isClaimed = invoice.getBoolean("isclaimed");
                            if(!isClaimed){
                                addErrorMessage(dataEntity, ResManager.loadKDString("发票未认领，无法反认领。", "InInvoiceOp_17", "pmgt-pmct-opplugin"));
                            }
                        }
                        // A non-null result is the bill that references this invoice; its number
                        // goes into the message, and both unclaim and unaudit are refused.
                        DynamicObject quoteBill = InvoiceHelper.verifyUnClaim(invoice);
                        if (quoteBill != null) {
                            String errorTip = String.format(ResManager.loadKDString("已在业务单据付款申请单编码为：%1$s中认领，不允许反认领或反审核。", "InInvoiceOp_18", "pmgt-pmct-opplugin"), quoteBill.getString("billno"));
                            addErrorMessage(dataEntity, errorTip);
                        }
                    }
                }
            }
        });
    }

    /**
     * 反写合同
     *
     * @param operationKey 操作标识
     * @param source 进项发票
     */
    @Override
    public void reverseWritingToContract(String operationKey, DynamicObject source) {
        // The contract is read before any case clears it, so unclaim still passes the previously
        // linked contract to the amount write-back.
        DynamicObject contract = source.getDynamicObject("contract");

        switch (operationKey) {
            case "audit":
            // Invoices without a linked contract skip the write-back for audit and unaudit; the
            // operation key passed on decides the direction of the amount change.
            case "unaudit":
                // 审批通过时，累计开票金额 = 累计开票金额 + 获取发票的金额
                // 反审核时，累计开票金额 = 累计开票金额 - 获取发票的金额
                if (contract != null) {
                    // 更新合同累计开票金额
                    ContractHelper.updateContractInvoiceAmount(contract, source, operationKey);
                }
                break;
            case "noncontclaim":
                // 合同外认领时，需要将项目写入发票
                String projectId = this.operateOption.getVariableValue("project_id");
                // The project id comes from the operation option project_id, which the caller must
                // set before running noncontclaim.
                source.set("project", projectId);
                source.set("isclaimed", Boolean.TRUE);
                SaveServiceHelper.save(new DynamicObject[]{source});
                break;
            case "unclaim":
                // 取消认领
                // 1.发票反认领
                source.set("contract", null);
                source.set("project", null);
                source.set("contpartb", null);
                source.set("isclaimed", Boolean.FALSE);
                source.set("totaluseamt", BigDecimal.ZERO);
                // The invoice is saved with its claim, supplier and project cleared and its used
                // amount reset to zero. The contract update that follows uses the reference read
                // before the clearing.
                SaveServiceHelper.save(new DynamicObject[]{source});

                // 2.开票金额反写合同
                ContractHelper.updateContractInvoiceAmount(contract, source, operationKey);
                break;

            case "receive":
                // 接收发票
                Long receiverId = Long.valueOf(this.operateOption.getVariableValue("receiver_id"));
                // receive_date is read as a millisecond timestamp and receiver_id as a numeric id,
                // both taken from the operation options.
                Date receiveDate = new Date(Long.parseLong(this.operateOption.getVariableValue("receive_date")));
                source.set("receiver", receiverId);
                source.set("receivedate", receiveDate);
                source.set("isreceived", Boolean.TRUE);
                SaveServiceHelper.save(new DynamicObject[]{source});
                break;
            case "unreceive":
                // Undoes receive by clearing receiver and date. The before-transaction check has
                // already cancelled the operation if any selected invoice was not received.
                source.set("receiver", null);
                source.set("receivedate", null);
                source.set("isreceived", Boolean.FALSE);
                SaveServiceHelper.save(new DynamicObject[]{source});
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 动作执行事务前, 反写流转的合同
        super.beforeExecuteOperationTransaction(e);
        String operateKey = e.getOperationKey();
        List<ExtendedDataEntity> listingEnts = e.getValidExtDataEntities();
        if ("unaudit".equals(operateKey) || "audit".equals(operateKey)) {
            //判断合同是否已经关闭，合同关闭后不能审核、反审核
            for (ExtendedDataEntity listingEnt : listingEnts) {
                DynamicObject listing = listingEnt.getDataEntity();
                DynamicObject contract = listing.getDynamicObject("contract");
                if (contract != null) {
                    // The contract is reloaded from pmct_outcontract so its current status is
                    // read, rather than the preloaded contract.contstatus.
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),"pmct_outcontract");
                    String contStatus = contract.getString("contstatus");
                    if(StringUtils.equals(ContractStatusEnum.CLOSED.getValue(), contStatus)){
                        addErrMessage(listingEnt, ResManager.loadKDString("合同已关闭，不允许审核和反审核。", "InInvoiceOp_13", "pmgt-pmct-opplugin"));
                        // Cancel is set on the event for the operation as a whole, while the loop
                        // continues so that each failing invoice still gets its own message.
                        e.cancel = true;
                    }
                }
                if ("unaudit".equals(operateKey)) {
                    String source = listing.getString("source");
                    // 数据来源（外部导入）[来源 (数据来源（外部导入）)]
                    if (InvoiceSourceEnum.SOURCE_04.getValue().equals(source)) {
                        // The bill number is put in front of the message so the user can tell
                        // which of the selected invoices was refused.
                        addErrMessage(listingEnt, String.format(ResManager.loadKDString("%s：外部导入的发票不允许反审核。", "InInvoiceOp_14", "pmgt-pmct-opplugin"), listing.getString("billno")));
                        e.cancel = true;
                    }
                }
            }
        }
        else if ("unreceive".equals(operateKey)) {
            // 未收实票不能反收发票的校验
            for (ExtendedDataEntity listingEnt : listingEnts) {
                DynamicObject listing = listingEnt.getDataEntity();
                boolean isReceived = listing.getBoolean("isreceived");
                if (!isReceived) {
                    addErrMessage(listingEnt, ResManager.loadKDString("未收实票不能取消收票。", "InInvoiceOp_7", "pmgt-pmct-opplugin"));
                    e.cancel = true;
                }
            }
        }
    }

    private void addErrMessage(ExtendedDataEntity dataEntity, String errMsg) {
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        // Errors are reported against the whole entity, so the row index is fixed at 0. The error
        // code and title are constants shared by every check in this method's callers.
        int rowIndex = 0;
        String errorCode = "BeforeExecuteOperationTransactionSample";
        ErrorLevel errorLevel = ErrorLevel.Error;
        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, errorCode, ResManager.loadKDString("状态检查", "InInvoiceOp_2", "pmgt-pmct-opplugin"), errMsg, errorLevel);
        // Messages go directly into the operation result because these checks run in the
        // transaction hook, outside the validator's addErrorMessage.
        operationResult.addErrorInfo(errInfo);
    }

}
