/*
 * Runs alongside the platform operations on payment application bills that reference an outgoing
 * contract. It keeps each contract's accumulated applied and invoiced amounts and the state of
 * referenced input invoices in step with the bill. On audit it adds the bill's payment totals to
 * the contract and marks invoices used; on unaudit it subtracts them and may release the invoices;
 * on delete it deletes or unclaims invoices and reduces the contract's invoiced totals. After
 * submit, unsubmit, audit or unaudit commit, it reloads each bill and hands its payment detail
 * rows that carry a pay item to ContractPayItemHelper. Before submit, validators check the
 * organisation, the split totals, contract-type amount and settlement limits, other unaudited
 * bills on the same contract, and the invoice seller.
 */
package kd.pmgt.pmct.opplugin.apply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.InvoiceSellerParamEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.business.helper.InvoiceHelper;

/**
 * <b>描述：付款申请单操作插件</b>
 */
public class ApplyPaymentOp extends AbstractOperationServicePlugIn {
    /**
     * 描述：当操作参数确定时，向平台提供要读取数据的属性的集合
     *
     * @param e 整个操作提供的参数。
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys are added to the properties the platform loads into the operation's data
        // entities, so the transaction handlers and validators can read the contract, the amount
        // fields and the invoice rows from the bill.
        e.getFieldKeys().add("contract");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("contractamount");
        e.getFieldKeys().add("curpaytotal");
        e.getFieldKeys().add("totalsettleoftaxamount");
        e.getFieldKeys().add("applypaytotal");
        e.getFieldKeys().add("invoiceentry");
        e.getFieldKeys().add("invoice");
        e.getFieldKeys().add("isupdateinvoice");
        e.getFieldKeys().add("totalapplyoftaxamount");
        e.getFieldKeys().add("totalsettleamt");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("paytype");
    }

    /**
     * 描述：插件扩展的事务开启,需要有事务保证的操作逻辑
     *
     * @param e 包含打包操作数据。
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Contracts and invoices are gathered across every bill in the batch, so that each kind is
        // saved in a single call after the loop.
        List<DynamicObject> contractList = new ArrayList(10);
        List<DynamicObject> invoiceList = new ArrayList(10);
        // Keyed by contract primary key, so bills in one batch that share a contract reuse one
        // loaded object and their amounts add up on it. For example, two bills with curpaytotal
        // 100 and 50 on a contract holding 1000 leave 1150; loading per bill would start each bill
        // from the stored 1000.
        Map<Object, DynamicObject> contractMap = new HashMap<>(16);
        if (StringUtils.equals(operationKey, "audit")) {
            for (DynamicObject dataEntity : e.getDataEntities()) {
                DynamicObject contract = dataEntity.getDynamicObject("contract");
                // The full contract is loaded from pmct_outcontract only the first time its id is
                // seen in this batch.
                DynamicObject outContract = contractMap.computeIfAbsent(contract.getPkValue(), id -> BusinessDataServiceHelper.loadSingle(id, "pmct_outcontract"));
                BigDecimal totalApplyOfTaxAmount = outContract.getBigDecimal("totalapplyoftaxamount");
                BigDecimal curPayTotal = dataEntity.getBigDecimal("curpaytotal");
                // The bill's tax-inclusive current payment total goes into the contract's
                // accumulated tax-inclusive applied amount, and applypaytotal goes into
                // totalapplyamount just below.
                outContract.set("totalapplyoftaxamount", totalApplyOfTaxAmount.add(curPayTotal));
                BigDecimal totalApplyAmount = outContract.getBigDecimal("totalapplyamount");
                BigDecimal applyPayTotal = dataEntity.getBigDecimal("applypaytotal");
                outContract.set("totalapplyamount", totalApplyAmount.add(applyPayTotal));
                // The map hands back the same instance for a repeated contract, so this check
                // keeps each contract in the save list only once.
                if (!contractList.contains(outContract)) {
                    contractList.add(outContract);
                }
                DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
                for (DynamicObject invoiceEntryObj : invoiceEntry) {
                    DynamicObject invoiceObj = invoiceEntryObj.getDynamicObject("invoice");
                    // The invoice is reloaded from pmct_ininvoice so that the modified and saved
                    // object is the current stored invoice rather than the reference held by the
                    // row.
                    invoiceObj = BusinessDataServiceHelper.loadSingle(invoiceObj.getPkValue(), "pmct_ininvoice");
                    // Only an invoice not yet used is flipped; invoices already marked used are
                    // still added to the save list unchanged.
                    if (invoiceObj != null && !invoiceObj.getBoolean("isused")) {
                        invoiceObj.set("isused", true);
                    }
                    invoiceList.add(invoiceObj);
                }
            }
            // Both saves run inside the operation transaction, so they take effect together with
            // the audit.
            SaveServiceHelper.save(contractList.toArray(new DynamicObject[contractList.size()]));
            SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[invoiceList.size()]));
        } else if (StringUtils.equals(operationKey, "unaudit")) {
            for (DynamicObject dataEntity : e.getDataEntities()) {
                DynamicObject contract = dataEntity.getDynamicObject("contract");
                // Unaudit reuses the same cache and subtracts exactly what audit added, so an
                // audit followed by an unaudit brings the contract totals back to their earlier
                // values.
                DynamicObject outContract = contractMap.computeIfAbsent(contract.getPkValue(), id -> BusinessDataServiceHelper.loadSingle(id, "pmct_outcontract"));
                BigDecimal totalApplyOfTaxAmount = outContract.getBigDecimal("totalapplyoftaxamount");
                BigDecimal totalApplyAmount = outContract.getBigDecimal("totalapplyamount");
                BigDecimal curPayTotal = dataEntity.getBigDecimal("curpaytotal");
                BigDecimal applyPayTotal = dataEntity.getBigDecimal("applypaytotal");
                outContract.set("totalapplyoftaxamount", totalApplyOfTaxAmount.subtract(curPayTotal));
                outContract.set("totalapplyamount", totalApplyAmount.subtract(applyPayTotal));
                if (!contractList.contains(outContract)) {
                    contractList.add(outContract);
                }

                //释放进项发票的使用状态
                DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
                for (DynamicObject invoiceEntryObj : invoiceEntry) {
                    DynamicObject invoiceObj = invoiceEntryObj.getDynamicObject("invoice");
                    // The invoice is reloaded so the flag is judged and saved on the stored
                    // invoice.
                    invoiceObj = BusinessDataServiceHelper.loadSingle(invoiceObj.getPkValue(), "pmct_ininvoice");
                    //判断进项关联的其他业务是否存在
                    if(!InvoiceHelper.checkIsQuoteByCheckApplyPay(invoiceObj, dataEntity.getPkValue().toString())){
                        invoiceObj.set("isused", false);
                    }
                    invoiceList.add(invoiceObj);
                }
            }
            SaveServiceHelper.save(contractList.toArray(new DynamicObject[contractList.size()]));
            SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[invoiceList.size()]));
        } else if (StringUtils.equals(operationKey, "delete")) {
            // On delete each bill is handled and saved on its own, unlike the batched saves above.
            for (DynamicObject dataEntity : e.getDataEntities()) {
                DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
                // A bill with no invoice rows skips both the invoice handling and the contract
                // adjustment.
                if (invoiceEntry.isEmpty()) {
                    continue;
                }
                BigDecimal invoiceTotalOfTaxAmount = BigDecimal.ZERO;
                BigDecimal invoiceTotalAmount = BigDecimal.ZERO;
                // The list is reset for each bill, so each save writes only the current bill's
                // invoices.
                invoiceList = new ArrayList(10);
                for (DynamicObject rowEntity : invoiceEntry) {
                    DynamicObject invoice = rowEntity.getDynamicObject("invoice");
                    invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pmct_ininvoice");
                    String invoiceSourceId = invoice.getString("invoicesourceid");
                    // An invoice with a source id is handed to InvoiceHelper.deleteInvoice
                    // together with this bill's id. It is neither counted in the totals nor added
                    // to the save list.
                    if (StringUtils.isNotBlank(invoiceSourceId)) {
                        InvoiceHelper.deleteInvoice(invoice, dataEntity.getPkValue().toString());
                    } else {
                        boolean isUpdateInvoice = rowEntity.getBoolean("isupdateinvoice");
                        // Only rows flagged isupdateinvoice release the invoice's claim and link
                        // fields and count toward the amounts taken off the contract. Unflagged
                        // invoices are saved unchanged.
                        if (isUpdateInvoice) {
                            invoice.set("isclaimed", Boolean.FALSE);
                            invoice.set("contract", null);
                            invoice.set("project", null);
                            invoice.set("connecttype", null);
                            // Example: flagged invoices of 113 and 226 give 339, which is later
                            // subtracted from the contract's totalinvoiceoftaxamount.
                            invoiceTotalOfTaxAmount = invoiceTotalOfTaxAmount.add(invoice.getBigDecimal("totaloftaxamount"));
                            invoiceTotalAmount = invoiceTotalAmount.add(invoice.getBigDecimal("totalamount"));
                        }
                        invoiceList.add(invoice);
                    }
                }
                DynamicObject contract = dataEntity.getDynamicObject("contract");
                // With no contract on the bill the invoice changes are still saved and no contract
                // totals move.
                if (contract != null) {
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
                    BigDecimal invoiceTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");
                    BigDecimal invoiceAmount = contract.getBigDecimal("totalinvoiceamount");
                    contract.set("totalinvoiceoftaxamount", invoiceTaxAmount.subtract(invoiceTotalOfTaxAmount));
                    contract.set("totalinvoiceamount", invoiceAmount.subtract(invoiceTotalAmount));
                    // The contract is reloaded, reduced and written with update rather than save.
                    SaveServiceHelper.update(contract);
                }
                // This may be an empty array when every row's invoice went through deleteInvoice.
                SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[invoiceList.size()]));
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The remaining work runs only for the four listed operation keys and starts after the
        // transaction ends.
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if ("submit".equals(operationKey) || "unsubmit".equals(operationKey) || "audit".equals(operationKey)
                || "unaudit".equals(operationKey)) {
            // Each bill is reloaded from pmct_applymentpay because paydetailentry and its payitem
            // are not among the prepared field keys.
            DynamicObject[] dataEntities = e.getDataEntities();
            // 遍历单据
            for (DynamicObject dataEntity : dataEntities) {
                // 加载单据数据包
                DynamicObject payApplyObj = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
                        "pmct_applymentpay");
                // 获取分录
                DynamicObjectCollection entryColl = payApplyObj.getDynamicObjectCollection("paydetailentry");
                // 获取有收付条目的行
                List<DynamicObject> entries = entryColl.stream()
                        .filter(entry -> null != entry.get("payitem"))
                        .collect(Collectors.toList());
                // 更新收付条目关联单据
                ContractPayItemHelper.doUpdate(payApplyObj, entries.toArray(new DynamicObject[0]), operationKey);
            }
        }
    }

    /**
     * 描述：添加提交时的校验器
     *
     * @param e 参数e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The budget validator is registered ahead of the inline validator and is given the
        // validators already registered.
        e.addValidator(new ApplyPaymentBudgetValidator(e.getValidators()));
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The inline validator acts only on submit; for any other operation key it adds no
                // messages.
                String key = getOperateKey();
                if (StringUtils.equals(key, "submit")) {
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    if (dataEntities != null && dataEntities.length > 0) {
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject bill = dataEntity.getDataEntity();
                            DynamicObject org = bill.getDynamicObject("org");
                            // A missing organisation ends the checks for that bill, because the
                            // invoice seller checks further down need it.
                            if (org == null) {
                                addMessage(dataEntity, ResManager.loadKDString("业务组织不能为空。",
                                        "ApplyPaymentOp_13", "pmgt-pmct-opplugin"));
                                continue;
                            }
                            // When project cost control applies, the non-zero cursplitamt values
                            // must total exactly curpaytotal. compareTo ignores scale, so 100.0
                            // and 100.00 match. Splits of 60 and 40 against 100 pass; splits of 60
                            // and 30 give 90 and the bill is rejected.
                            boolean projectCostControl = isProjectCostControl(bill);
                            if (projectCostControl) {
                                DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("splitentry");
                                BigDecimal curSplitTotalAmount = BigDecimal.ZERO;
                                for (DynamicObject entry : entryEntity) {
                                    BigDecimal curSplitAmount = entry.getBigDecimal("cursplitamt");
                                    if (curSplitAmount.compareTo(BigDecimal.ZERO) != 0) {
                                        curSplitTotalAmount = curSplitTotalAmount.add(curSplitAmount);
                                    }
                                }
                                BigDecimal curPayTotal = bill.getBigDecimal("curpaytotal");
                                if (curPayTotal.compareTo(curSplitTotalAmount) != 0) {
                                    addMessage(dataEntity,
                                            ResManager.loadKDString("提交失败，“付款申请分摊”的“本次付款申请分摊金额”总计应等于本单“本次付款金额总额(含税)”。",
                                                    "ApplyPaymentOp_14", "pmgt-pmct-opplugin"));
                                    continue;
                                }
                            }
                            // A true result means a contract conflict error was already added, so
                            // the invoice checks are skipped for this bill.
                            if (contTypeControlValidate(dataEntity, bill)) {
                                continue;
                            }
                            //进项发票引用校验
                            DynamicObject supplier = bill.getDynamicObject("supplier");
                            DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
                            // The seller check runs only when the bill has a supplier and at least
                            // one invoice row, and only under remind or strict control.
                            if (supplier != null && !invoices.isEmpty()) {
                                List<Long> suppliers = Collections.singletonList(Long.parseLong(supplier.getPkValue().toString()));
                                String invoiceSellerParam = ContractHelper.getInvoiceSellerParam();
                                if (InvoiceSellerParamEnum.REMINDCTRL.getValue().equals(invoiceSellerParam) ||
                                        InvoiceSellerParamEnum.STRICTCTRL.getValue().equals(invoiceSellerParam)){
                                    //1、校验是否存在合同关联表值
                                    String errorTip = InvoiceHelper.checkConSupplier(suppliers, org);
                                    if(StringUtils.isNotBlank(errorTip)){
                                        addMessage(dataEntity, errorTip);
                                        continue;
                                    }
                                    // A seller mismatch blocks submission under strict control.
                                    // Under remind control it only adds a warning and lets
                                    // submission go on.
                                    errorTip = InvoiceHelper.checkInvoiceSeller(suppliers.get(0), invoices,
                                            Long.parseLong(org.getPkValue().toString()));
                                    if(StringUtils.isNotBlank(errorTip)){
                                        if(InvoiceSellerParamEnum.STRICTCTRL.getValue().equals(invoiceSellerParam)){
                                            addMessage(dataEntity, errorTip);
                                            continue;
                                        }else if(InvoiceSellerParamEnum.REMINDCTRL.getValue().equals(invoiceSellerParam)){
                                            addWarningMessage(dataEntity, errorTip);
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }

            /**
             * 判断是否需要按项目成本管控校验“付款申请分摊”
             */
            private boolean isProjectCostControl(DynamicObject bill) {
                // Returns false at once when there are no split rows. A multi-party settlement
                // contract with no header project instead looks at the projects of the split rows'
                // budget items and returns true if any of their approvals has cost control set. In
                // every other case only the header project's approval is checked.
                DynamicObject project = bill.getDynamicObject("project");
                DynamicObject contract = bill.getDynamicObject("contract");
                // Only multipartsettlement is loaded, filtered by the contract id.
                contract = BusinessDataServiceHelper.loadSingle("pmct_outcontract", "multipartsettlement",
                        new QFilter[]{new QFilter("id", "=", contract.getPkValue())});
                DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("splitentry");
                if (entryEntity.isEmpty()) {
                    return false;
                }
                boolean multipartSettlement = contract.getBoolean("multipartsettlement");
                if (multipartSettlement) {
                    if (project != null) {
                        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                                "projectcostcontrol", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                        // When several approvals match the project, only the first one's flag is
                        // consulted.
                        if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                            return true;
                        }
                    } else {
                        // The set removes duplicate projects. Split rows pointing at P1, P1 and P2
                        // lead to one query for P1 and P2.
                        Set<Object> proIdSet = new HashSet<>();
                        for (DynamicObject entry : entryEntity) {
                            DynamicObject budgetItem = entry.getDynamicObject("bugdetitem");
                            if (budgetItem != null) {
                                DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                                proIdSet.add(budgetProject.getPkValue());
                            }
                        }
                        // Any single approval with cost control set is enough to require the split
                        // check.
                        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                                "projectcostcontrol", new QFilter[]{new QFilter("pro", "in", proIdSet)});
                        for (DynamicObject proApp : proApps) {
                            boolean projectCostControl = proApp.getBoolean("projectcostcontrol");
                            if (projectCostControl) {
                                return true;
                            }
                        }
                    }
                } else {
                    if (project != null) {
                        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                                "projectcostcontrol", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                        if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                            return true;
                        }
                    }
                }
                return false;
            }

            // Returns true only after adding an error about another unaudited bill on the same
            // contract. Settlement and contract-amount breaches either add warnings, returning
            // false, or throw under strict control. The duplicate-bill search runs only when
            // either contract-type parameter is something other than no control.
            private boolean contTypeControlValidate(ExtendedDataEntity dataEntity, DynamicObject bill) {
                DynamicObject contract = bill.getDynamicObject("contract");
                // The cast requires the contract id to be stored as a Long.
                Long contractID = (Long) contract.get("id");
                // 合同类型上的结算、金额管控参数
                DynamicObject contractType = contract.getDynamicObject("contracttype");
                // The contract type is reloaded from pmct_conttype to read both control
                // parameters, which are also used in the settlement and amount checks further
                // down.
                contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
                String settleControlApplyParam = contractType.getString("settlecontrolapply");
                String amountControlApplyParam = contractType.getString("ammountcontrolapply");
                if (!ContractControlEnum.NOTCONTROL.getValue().equals(settleControlApplyParam) || !ContractControlEnum.NOTCONTROL.getValue().equals(amountControlApplyParam)) {
                    QFilter filter = new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue());
                    // The bill itself is excluded, so a bill already stored as unaudited does not
                    // conflict with its own record.
                    filter.and(new QFilter("contract.id", "=", contractID)).and("id", "not in", bill.getPkValue());
                    DynamicObject[] applyS = BusinessDataServiceHelper.load("pmct_applymentpay", "billno",
                            new QFilter[]{filter});
                    boolean flag = false;
                    if (applyS != null && applyS.length > 0) {
                        // Only the first conflicting bill number is shown, however many are found.
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "提交失败，该合同已有未审核的付款申请单(单合同)，请先审核%s" + "单据。",
                                "ApplyPaymentOp_7", "pmgt-pmct-opplugin"), applyS[0].getString("billno")));
                        flag = true;
                    }
                    QFilter payFilter = new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue());
                    // Every unaudited pmct_paymentapply bill is loaded and then reloaded in full,
                    // so its entryentity rows can be searched for this contract.
                    DynamicObject[] payments = BusinessDataServiceHelper.load("pmct_paymentapply", "billno",
                            new QFilter[]{payFilter});
                    if (payments != null && payments.length > 0) {
                        paymentLoop: for (DynamicObject payment : payments) {
                            payment = BusinessDataServiceHelper.loadSingle(payment.getPkValue(),
                                    EntityMetadataCache.getDataEntityType("pmct_paymentapply"));
                            DynamicObjectCollection contractEntry = payment.getDynamicObjectCollection("entryentity");
                            if (contractEntry != null && contractEntry.size() > 0) {
                                for (DynamicObject contractRow : contractEntry) {
                                    DynamicObject entryContract = contractRow.getDynamicObject("entrycontract");
                                    if (contract.getPkValue().equals(entryContract.getPkValue())) {
                                        addErrorMessage(dataEntity,
                                                String.format(ResManager.loadKDString(
                                                        "提交失败，该合同已有未审核的付款申请单，请先审核%s" + "单据。",
                                                        "ApplyPaymentOp_8", "pmgt-pmct-opplugin"),
                                                        payment.getString("billno")));
                                        flag = true;
                                        // Jumping to the next payment after the first matching row
                                        // gives at most one message per payment.
                                        continue paymentLoop;
                                    }
                                }
                            }
                        }
                    }
                    // Both kinds of conflict are reported before returning, so the user sees every
                    // blocking bill at once.
                    if (flag) {
                        return true;
                    }
                }
                // 进行关联结算单的控制
                QFilter filter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                filter.and(new QFilter("contract.id", "=", contractID));
                DynamicObject[] finalAudited = BusinessDataServiceHelper.load("pmct_outfinalsettle",
                        "apptaxamount", new QFilter[]{filter});
                // An audited final settlement takes precedence. While one exists, the accumulated
                // settlement comparison below is skipped, and the first record's apptaxamount is
                // the limit.
                if (finalAudited.length > 0) {
                    if (ContractControlEnum.REMINDCONTROL.getValue().equals(settleControlApplyParam)) {
                        // A negative result means the limit is below accumulated plus current. For
                        // example, apptaxamount 1000 against 800 already applied and 300 now gives
                        // 1000 against 1100, which is -1; exactly 1100 would pass.
                        int compare = finalSettleCompare(bill, finalAudited[0]);
                        if (compare < 0) {
                            addWarningMessage(dataEntity, ResManager.loadKDString("累计申请金额已超过合同决算金额。",
                                    "ApplyPaymentOp_10", "pmgt-pmct-opplugin"));
                        }
                    } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(settleControlApplyParam)) {
                        int compare = finalSettleCompare(bill, finalAudited[0]);
                        if (compare < 0) {
                            // Strict control throws, which ends validation with this message
                            // instead of recording a per-bill error.
                            throw new KDBizException(ResManager.loadKDString("累计申请金额已超过合同决算金额。",
                                    "ApplyPaymentOp_10", "pmgt-pmct-opplugin"));
                        }
                    }
                } else if (ContractControlEnum.REMINDCONTROL.getValue().equals(settleControlApplyParam)) {
                    // Without an audited final settlement, the bill's accumulated settlement
                    // amount is the limit.
                    int compare = settleCompare(bill);
                    if (compare < 0) {
                        addWarningMessage(dataEntity, ResManager.loadKDString("累计申请金额已超过累计结算金额。",
                                "ApplyPaymentOp_11", "pmgt-pmct-opplugin"));
                    }
                } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(settleControlApplyParam)) {
                    int compare = settleCompare(bill);
                    if (compare < 0) {
                        throw new KDBizException(ResManager.loadKDString("累计申请金额已超过累计结算金额。",
                                "ApplyPaymentOp_11", "pmgt-pmct-opplugin"));
                    }
                }
                // The contract-amount check is independent of the settlement checks, so one bill
                // can get warnings from both.
                if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControlApplyParam)) {
                    int compare = amountCompare(bill);
                    if (compare < 0) {
                        addWarningMessage(dataEntity, ResManager.loadKDString("累计申请金额已超过合同总金额。",
                                "ApplyPaymentOp_12", "pmgt-pmct-opplugin"));
                    }
                } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControlApplyParam)) {
                    int compare = amountCompare(bill);
                    if (compare < 0) {
                        throw new KDBizException(ResManager.loadKDString("累计申请金额已超过合同总金额。",
                                "ApplyPaymentOp_12", "pmgt-pmct-opplugin"));
                    }
                }
                return false;
            }
        });
    }

    /**
     * The limit is the final settlement's apptaxamount, compared with the bill's curpaytotal plus
     * the accumulated applied amount held on the bill itself, not on the contract.
     */
    private int finalSettleCompare(DynamicObject bill, DynamicObject finalSettle) {
        // 决算金额比较
        BigDecimal appTaxAmount = finalSettle.getBigDecimal("apptaxamount");
        BigDecimal curPayTotal = bill.getBigDecimal("curpaytotal");
        BigDecimal totalApplyOfTaxAmount = bill.getBigDecimal("totalapplyoftaxamount");
        return appTaxAmount.compareTo(curPayTotal.add(totalApplyOfTaxAmount));
    }

    /**
     * Sums curpayamtoftax over payment detail rows whose paytype is not prepayment, adds the
     * contract's accumulated applied amount, and compares the result with the bill's
     * totalsettleamt. Rows of 200 prepayment and 300 progress, 800 applied and 1000 settled give
     * 1000 against 1100, so the result is negative.
     */
    protected int settleCompare(DynamicObject bill) {
        // 累计结算金额
        BigDecimal totalSettleOfTaxAmount = bill.getBigDecimal("totalsettleamt");
        // 本次付款申请金额
        BigDecimal curPayTotal = BigDecimal.ZERO;
        // 预付款不计入本次申请金额
        DynamicObjectCollection payDetailEntry = bill.getDynamicObjectCollection("paydetailentry");
        // The contract amount is read from the bill's contract reference as loaded with the bill,
        // without reloading it.
        for (DynamicObject payDetail : payDetailEntry) {
            if (!ContractPayTypeEnum.PREPAYMENT.getValue().equals(payDetail.getString("paytype"))) {
                curPayTotal = curPayTotal.add(payDetail.getBigDecimal("curpayamtoftax"));
            }
        }
        // 累计申请金额
        DynamicObject contract = bill.getDynamicObject("contract");
        BigDecimal totalApplyOfTaxAmount = contract.getBigDecimal("totalapplyoftaxamount");
        // 累计结算金额与（累计申请金额+本次申请金额（含税））比较
        return totalSettleOfTaxAmount.compareTo(curPayTotal.add(totalApplyOfTaxAmount));
    }

    /**
     * Unlike settleCompare, prepayments are not excluded: the whole curpaytotal plus the bill's
     * accumulated applied amount is compared with contractamount. A contract of 5000 with 4800
     * applied and 300 now gives 5000 against 5100, which is negative.
     */
    protected int amountCompare(DynamicObject bill) {
        // 合同金额
        BigDecimal contractAmount = bill.getBigDecimal("contractamount");
        // 本次付款申请金额
        BigDecimal curPayTotal = bill.getBigDecimal("curpaytotal");
        // 累计申请金额
        BigDecimal totalApplyOfTaxAmount = bill.getBigDecimal("totalapplyoftaxamount");
        // 合同金额与（累计申请金额+本次申请金额（含税））比较
        return contractAmount.compareTo(curPayTotal.add(totalApplyOfTaxAmount));
    }

}
