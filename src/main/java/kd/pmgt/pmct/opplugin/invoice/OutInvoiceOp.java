/*
 * Validates and posts output invoice operations, then adjusts linked contracts and related
 * invoices. onPreparePropertys makes sure the fields that the validator and contract updates read
 * are loaded. The anonymous validator checks submit for duplicate invoice numbers and blocks
 * unclaim or unaudit in some cases. beginOperationTransaction links each audited negative-total
 * invoice to the invoices listed in its reverseinvoice rows before calling the superclass.
 * reverseWritingToContract switches on the operation key to update contract invoice amounts, and
 * for claim or unclaim it first rewrites and saves the invoice's contract, project and claimed
 * flag.
 */
package kd.pmgt.pmct.opplugin.invoice;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.common.enums.InvoiceSourceEnum;
import kd.pmgt.pmbs.common.enums.InvoiceStatusEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

public class OutInvoiceOp extends AbstractReverseWritingPmctContractOp {

    /**
     * Adds every field that the validator and reverseWritingToContract read, including the
     * referenced contract's contstatus, so those values are on the data entities the operation
     * receives.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fields = e.getFieldKeys();
        fields.add("id");
        fields.add("totalamount");
        fields.add("totaltax");
        fields.add("totaloftaxamount");
        fields.add("contract");
        fields.add("source");
        fields.add("billstatus");
        fields.add("project");
        fields.add("isclaimed");
        fields.add("connecttype");
        fields.add("invoicecode");
        fields.add("invoiceno");
        fields.add("billno");
        fields.add("contract.contstatus");
        fields.add("invoicestatus");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // The validator checks each data entity against the operation key. Errors are attached per
        // entity, so one entity can collect several messages.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                final ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    final String key = this.getOperateKey();
                    if (StringUtils.equals(key, OperationEnum.SUBMIT.getValue())) {
                        final DynamicObject invoice = dataEntity.getDataEntity();
                        final String invoiceNo = invoice.getString("invoiceno");
                        final String invoiceCode = invoice.getString("invoicecode");
                        // The filter always matches on invoice number and adds the invoice code
                        // only when one is present. So an invoice without a code clashes with any
                        // invoice of the same number, whatever that invoice's code is.
                        final QFilter qFilter = new QFilter("invoiceno", "=", invoiceNo);
                        if (!StringUtils.isEmpty(invoiceCode)) {
                            qFilter.and("invoicecode", "=", invoiceCode);
                        }
                        // The current record is excluded only if it already exists in the table.
                        // For example, a saved invoice with id 100 that is resubmitted with an
                        // unchanged number would otherwise match itself and fail.
                        final long curInvoiceId = Long.parseLong(invoice.getPkValue().toString());
                        if (QueryServiceHelper.exists("pmct_outinvoice", curInvoiceId)) {
                            qFilter.and("id", "!=", curInvoiceId);
                        }
                        final boolean exists = QueryServiceHelper.exists("pmct_outinvoice", new QFilter[]{qFilter});
                        if (exists) {
                            // The message shows the code as well as the number when a code was
                            // part of the filter, so it names the same key the query used.
                            String errorTip = String.format(ResManager.loadKDString("发票号码为[%1$s]的发票已经在销项发票池中存在。", "OutInvoiceOp_0", "pmgt-pmct-opplugin"), invoiceNo);
                            if (!StringUtils.isEmpty(invoiceCode)) {
                                errorTip = String.format(ResManager.loadKDString("发票代码为[%1$s],发票号码为[%2$s]的发票已经在销项发票池中存在。", "OutInvoiceOp_1", "pmgt-pmct-opplugin"), invoiceCode, invoiceNo);
                            }
                            this.addErrorMessage(dataEntity, errorTip);
                        }
                    } else if (StringUtils.equals(key, "unclaim") || StringUtils.equals(key, "unaudit")) {
                        final DynamicObject invoice = dataEntity.getDataEntity();

                        // Unclaim is refused when isclaimed is false, because there is no claim to
                        // undo.
                        if (StringUtils.equals(key, "unclaim")) {
                            final boolean isClaimed = invoice.getBoolean("isclaimed");
                            if (!isClaimed) { // 如果未认领
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("发票未认领，无法反认领。", "OutInvoiceOp_2", "pmgt-pmct-opplugin"));
                            }
                        }

                        final String source = invoice.getString("source");
                        // Invoices whose source equals SOURCE_05 can be neither unaudited nor
                        // unclaimed here. The message directs users to the invoice cloud instead.
                        if (StringUtils.equals(source, InvoiceSourceEnum.SOURCE_05.getValue())) {
                            if (key.equals("unaudit")) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("发票云导入的发票不允许反审核，如需作废或冲销，请前往发票云操作。", "OutInvoiceOp_3", "pmgt-pmct-opplugin"));
                            } else if (key.equals("unclaim")) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("发票云导入的发票不允许反认领。", "OutInvoiceOp_4", "pmgt-pmct-opplugin"));
                            }
                        }

                        final String invoiceId = invoice.getPkValue().toString();
                        // All pmct_incomeapplyinvoice records are loaded with no filter and
                        // scanned in memory for rows whose invoice reference has this invoice's
                        // id. Rows with no invoice reference are skipped.
                        final DynamicObject[] incomeInvoices = BusinessDataServiceHelper.load("pmct_incomeapplyinvoice", "invoice,entryid", new QFilter[0]);
                        for (DynamicObject incomeInvoice : incomeInvoices) {
                            if (incomeInvoice.getDynamicObject("invoice") != null) {
                                if (invoiceId.equals(incomeInvoice.getDynamicObject("invoice").getString("id"))) {
                                    // The owning pmct_incomeapply bill is found by matching its
                                    // entry id to the row's entryid. Each matching bill adds an
                                    // error naming its billno.
                                    final DynamicObject bill = BusinessDataServiceHelper.loadSingle("pmct_incomeapply", "billno,entryentity.id", new QFilter[]{new QFilter("entryentity.id", "=", incomeInvoice.getLong("entryid"))});
                                    if (bill != null) {
                                        if (key.equals("unaudit")) {
                                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("已在业务单据请款单编码为：%1$s中认领，不允许反审核。", "OutInvoiceOp_5", "pmgt-pmct-opplugin"), bill.getString("billno")));
                                        } else if (key.equals("unclaim")) {
                                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("已在业务单据请款单编码为：%1$s中认领，不允许反认领。", "OutInvoiceOp_6", "pmgt-pmct-opplugin"), bill.getString("billno")));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        final String operationKey = e.getOperationKey();
        // Only audit gets extra handling here. Every other operation key goes straight to the
        // superclass call at the end.
        if (operationKey.equals("audit")) {
            for (DynamicObject dataEntity : e.getDataEntities()) {
                // The full invoice is reloaded because the reverseinvoice collection is not among
                // the prepared fields.
                final DynamicObject outInvoice = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "pmct_outinvoice");
                final BigDecimal totalOfTaxAmount = outInvoice.getBigDecimal("totaloftaxamount");
                if (totalOfTaxAmount.compareTo(BigDecimal.ZERO) < 0) { // 价税合计小于0 说明是红票
                    final DynamicObjectCollection reverseInvoices = outInvoice.getDynamicObjectCollection("reverseinvoice");
                    if (reverseInvoices != null && reverseInvoices.size() > 0) {
                        reverseInvoices.forEach(reverseIVo -> {
                            // Each reverseinvoice row of a negative invoice points through
                            // fbasedataid to an invoice with a positive total. Each such invoice
                            // is loaded, updated and saved on its own.
                            final Long blueInvoicesId = Long.parseLong(reverseIVo.getDynamicObject("fbasedataid").get("id").toString());
                            final DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle(blueInvoicesId, "pmct_outinvoice");
                            final DynamicObjectCollection blueReverses = blueInvoice.getDynamicObjectCollection("reverseinvoice");
                            Set<Long> redInvoicesIds = new HashSet<>();
                            if (blueReverses != null && blueReverses.size() > 0) {
                                // Collects the ids of the negative invoices already linked to that
                                // positive invoice. The set stays empty when it has none.
                                redInvoicesIds = blueReverses.stream().map(item -> Long.parseLong(item.getDynamicObject("fbasedataid").get("id").toString())).collect(Collectors.toSet());
                            }
                            // 反审核后再次审核时本红票已关联蓝票，不重复计入、不重复关联
                            final boolean linked = redInvoicesIds.remove(outInvoice.getLong("id"));
                            // The running sum starts with this invoice's own total and adds the
                            // other linked invoices. Removing this id above keeps its amount from
                            // being counted twice.
                            BigDecimal totalOfTaxAmt = totalOfTaxAmount;
                            if (redInvoicesIds.size() > 0) {
                                final DynamicObject[] redInvoices = BusinessDataServiceHelper.load("pmct_outinvoice", "totaloftaxamount", new QFilter[]{new QFilter("id", "in", redInvoicesIds.toArray())});
                                for (DynamicObject redInvoice : redInvoices) {
                                    totalOfTaxAmt = totalOfTaxAmt.add(redInvoice.getBigDecimal("totaloftaxamount"));
                                }
                            }

                            //如果蓝票价税合计 + 本红票及已关联红票价税合计 = 0, 则更新蓝票状态为冲销
                            if (blueInvoice.getBigDecimal("totaloftaxamount").compareTo(BigDecimal.ZERO.subtract(totalOfTaxAmt)) == 0) {
                                blueInvoice.set("invoicestatus", InvoiceStatusEnum.REDPUNCHING_3.getValue());
                            }
                            // A link row pointing back to this invoice is appended only when none
                            // exists yet, so auditing again after an unaudit adds no duplicate.
                            if (blueReverses != null && !linked) {
                                final DynamicObject redVo = new DynamicObject(blueReverses.getDynamicObjectType());
                                redVo.set("fbasedataid", outInvoice);
                                blueReverses.add(redVo);
                            }
                            // The positive invoice is saved on every pass, even when neither its
                            // status nor its links changed.
                            SaveServiceHelper.save(new DynamicObject[]{blueInvoice});
                        });
                    }
                }
            }
        }
        // Runs after the audit handling, so the superclass sees the related invoices already saved
        // within the same transaction.
        super.beginOperationTransaction(e);
    }

    /**
     * The operation key decides the work. Audit and unaudit only update amounts, claim and unclaim
     * also rewrite the invoice first, and any other key does nothing.
     */
    @Override
    public void reverseWritingToContract(final String operationKey, final DynamicObject source) {
        switch (operationKey) {
            case "audit": // 审核
            case "unaudit": // 反审核
                final DynamicObject contract = source.getDynamicObject("contract");
                // An invoice with no contract has no contract amount to adjust on audit or
                // unaudit, so it is skipped.
                if (contract != null) {
                    ContractHelper.updateContractInvoiceAmount(contract, source, operationKey);
                }
                break;
            case "claim": // 认领
                // The target contract's id comes from the operate option variable contract_id
                // rather than from the invoice. The contract is loaded as pmct_incontract and
                // supplies the project.
                final String contractId = operateOption.getVariableValue("contract_id");
                // 对实体属性进行赋值
                final DynamicObject claimedContract = BusinessDataServiceHelper.loadSingle(contractId, "pmct_incontract");
                source.set("contract", claimedContract);
                source.set("project", claimedContract.getDynamicObject("project"));
                source.set("isclaimed", Boolean.TRUE);
                SaveServiceHelper.save(new DynamicObject[]{source});
                // The invoice is saved with its new contract before the helper updates that
                // contract's invoice amount.
                ContractHelper.updateContractInvoiceAmount(claimedContract, source, operationKey);
                break;
            case "unclaim": // 反认领
                // The current contract is captured before the field is cleared, so the helper can
                // still adjust the contract the invoice is leaving.
                final DynamicObject unclaimedContract = source.getDynamicObject("contract");
                source.set("contract", null);
                source.set("project", null);
                source.set("isclaimed", Boolean.FALSE);
                SaveServiceHelper.save(new DynamicObject[]{source});
                ContractHelper.updateContractInvoiceAmount(unclaimedContract, source, operationKey);
                break;
            default:
                break;

        }
    }

}
