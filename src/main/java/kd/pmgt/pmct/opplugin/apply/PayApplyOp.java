/*
 * Operation plugin for payment application bills (pmct_paymentapply) that validates them before an
 * operation and keeps linked invoices, contracts, pay items and a per-entry relation record in
 * step with the bill afterwards. onPreparePropertys names the fields to prepare, and
 * onAddValidators registers a validator that, by operation key, checks contract amount limits,
 * prepayment deductions, invoice sellers, invoice balances, pay-item tasks and the preconditions
 * of unaudit, confirmation and initialization. beforeExecuteOperationTransaction links or unlinks
 * invoices with the invoice-cloud FpzsService and adjusts invoice flags and contract invoice
 * totals. endOperationTransaction then reloads each bill to update pay items,
 * pmct_paymentapplycont records and invoice used amounts, or sets the paid flags.
 * reverseWritingToContract adds or subtracts applied amounts on pmct_outcontract on audit and
 * unaudit. The class keeps no instance state.
 */
package kd.pmgt.pmct.opplugin.apply;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.service.BudgetPrePayService;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.CtrlStrategyEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.InvoiceCloudVOStatusEnum;
import kd.pmgt.pmbs.common.enums.InvoiceSellerParamEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmct.business.helper.InvoiceHelper;
import kd.pmgt.pmct.business.service.PrePayService;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

public class PayApplyOp extends AbstractReverseWritingPmctContractOp {
    /**
     * Error codes returned by the invoice-cloud service are logged here rather than raised, so the
     * bill operation continues when a cloud call reports a failure.
     */
    private static final Log log = LogFactory.getLog(PayApplyOp.class);
    private static final String OPERATION_DELETE = "delete";
    private static final String OPERATION_AUDIT = "audit";
    private static final String OPERATION_UNAUDIT = "unaudit";
    /**
     * Custom operation keys for whole-bill payment confirmation and payment initialization;
     * endOperationTransaction sets the paid flags for them, and the validator requires an audited
     * bill that is not yet paid off.
     */
    private static final String OPERATE_BILL_PAY_CONFIRM = "billpayconfirm";
    private static final String OPERATE_PAY_INIT = "payinit";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the bill fields this plugin reads or writes on the passed data entities, such as
        // billpayoff, billstatus, init and the paid amounts, plus entry, sub-entry and split-entry
        // fields written as entity.field.
        List<String> fields = e.getFieldKeys();
        fields.add("entryentity.applyoftaxamount");
        fields.add("entryentity.entrycontract");
        fields.add("entryentity.thispayableamount");
        fields.add("entryentity.payitem");
        fields.add("entryentity.payoff");
        fields.add("entryentity.thispayableamount");
        fields.add("entryentity.entrypaidamount");

        fields.add("subentryentity.invoice");
        fields.add("subentryentity.isupdateinvoice");
        fields.add("subentryentity.applyoftaxamtvo");
        fields.add("payapplysplitentry.prepaysplit");

        fields.add("sourcetype");
        fields.add("project");
        fields.add("billno");
        fields.add("billpayoff");
        fields.add("init");
        fields.add("billstatus");
        fields.add("payableamount");
        fields.add("allpaidamount");
        fields.add("totaloftaxamount");
        fields.add("applyoftaxamount");
        fields.add("totalsettleoftaxamount");
        fields.add("paymenttype");
        fields.add("thisprepaydeduction");
        fields.add("contpro");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The base class's end-of-transaction handling runs before the bill-specific updates
        // below.
        super.endOperationTransaction(e);
        // The operation key picks one of three paths: the five status operations, whole-bill
        // payment confirmation, or payment initialization; other keys do nothing here beyond the
        // base call.
        String operationKey = e.getOperationKey();
        //保存、提交、撤回提交、审核、反审核时，生成/更新 付款申请单-合同关系表
        if ("save".equals(operationKey) || "submit".equals(operationKey)
                || "unsubmit".equals(operationKey) || "audit".equals(operationKey)
                || "unaudit".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // Status written to each pmct_paymentapplycont record: save, unsubmit and unaudit map
            // to TEMPSAVE, submit to UNCHECKED and audit to CHECKED; the default branch is not
            // reached because the enclosing if admits only those five keys.
            String status = null;
            switch (operationKey) {
                case "save":
                case "unsubmit":
                case "unaudit":
                    status = StatusEnum.TEMPSAVE.getValue();
                    break;
                case "submit":
                    status = StatusEnum.UNCHECKED.getValue();
                    break;
                case "audit":
                    status = StatusEnum.CHECKED.getValue();
                    break;
                default:
                    break;
            }
            // For each bill: pay items are updated for every key but save, relation records are
            // rewritten in all five cases, and invoice amounts and cloud status are updated for
            // every key but save.
            for (DynamicObject dataEntity : dataEntities) {
                // Reloaded by primary key from pmct_paymentapply so the full bill, including
                // entries and their invoice sub-entries, is available rather than only the
                // prepared fields.
                DynamicObject payApplyObj = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "pmct_paymentapply");
                DynamicObjectCollection entryColl = payApplyObj.getDynamicObjectCollection("entryentity");
                // 反填付款事项
                if (!"save".equals(operationKey)) {
                    // Entries without a pay item are left out before
                    // ContractPayItemHelper.doUpdate receives the rest together with the operation
                    // key.
                    List<DynamicObject> entries = entryColl.stream()
                            .filter(entry -> null != entry.get("payitem"))
                            .collect(Collectors.toList());
                    ContractPayItemHelper.doUpdate(payApplyObj, entries.toArray(new DynamicObject[0]), operationKey);
                }
                // 更新付款申请单-合同关联单据分录
                fillPaymentApplyCont(payApplyObj, entryColl, status);
                // 更新发票金额及发票云状态
                if (!"save".equals(operationKey)) {
                    doUpdateInvoiceAmt(payApplyObj, entryColl, operationKey);
                }
            }
        } else if (StringUtils.equals(operationKey, OPERATE_BILL_PAY_CONFIRM)) {
            //整单付款确认
            DynamicObject[] dataEntities = e.getDataEntities();
            // Whole-bill payment confirmation marks the bill and every entry as paid off directly
            // on the passed data entities, without reloading them.
            for (DynamicObject payApplyObj : dataEntities) {
                payApplyObj.set("billpayoff", Boolean.TRUE);
                payApplyObj.getDynamicObjectCollection("entryentity").stream().forEach(entry -> entry.set("payoff", Boolean.TRUE));
            }
            // update writes the changed flags of all bills in the batch in one call.
            SaveServiceHelper.update(dataEntities);
        } else if (StringUtils.equals(operationKey, OPERATE_PAY_INIT)) {
            //付款初始化
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject payApplyObj : dataEntities) {
                payApplyObj.set("init", Boolean.TRUE);
                payApplyObj.set("billpayoff", Boolean.TRUE);
                // Payment initialization treats the bill as fully paid: allpaidamount becomes
                // payableamount and each entry's entrypaidamount becomes its thispayableamount,
                // e.g. an entry with 500 payable gets 500 paid.
                payApplyObj.set("allpaidamount", payApplyObj.getBigDecimal("payableamount"));
                for (DynamicObject entry : payApplyObj.getDynamicObjectCollection("entryentity")) {
                    entry.set("payoff", Boolean.TRUE);
                    entry.set("entrypaidamount", entry.getBigDecimal("thispayableamount"));
                }
            }
            // Persists the init, billpayoff and payoff flags and the paid amounts set above for
            // the whole batch in one call.
            SaveServiceHelper.update(dataEntities);
        }
    }

    /**
     * 更新发票信息
     *
     * @param operationKey 操作标识
     */
    private void doUpdateInvoiceAmt(DynamicObject payApplyObj, DynamicObjectCollection entryColl, String operationKey) {
        // Nothing happens for a bill without entries. On audit the referenced invoices are only
        // loaded so their cloud status can be refreshed; on submit, unsubmit and unaudit each
        // invoice's used amount is moved and saved first, and the resulting list then drives the
        // cloud status calls.
        if (entryColl.size() > 0) {
            List<DynamicObject> invoiceList = new ArrayList(10);
            if ("audit".equals(operationKey)) {
                List<Long> listInvoiceIds = new ArrayList(10);
                for (DynamicObject entry : entryColl) {
                    DynamicObjectCollection invoiceEntities = entry.getDynamicObjectCollection("subentryentity");
                    // Collects the ids of invoices referenced by the sub-entries of every entry;
                    // sub-entries without an invoice are skipped, and an invoice referenced twice
                    // appears twice in the id list.
                    listInvoiceIds.addAll(invoiceEntities.stream().filter(subEntity -> subEntity.getDynamicObject("invoice") != null).map(subEntity -> Long.parseLong(subEntity.getDynamicObject("invoice").getPkValue().toString())).collect(Collectors.toList()));
                }
                if (listInvoiceIds.size() > 0) {
                    // Loads the pmct_ininvoice records by id; on audit they are not modified or
                    // saved here, only classified below by their stored totaluseamt.
                    DynamicObject[] invoices = BusinessDataServiceHelper.load(listInvoiceIds.toArray(), EntityMetadataCache.getDataEntityType("pmct_ininvoice"));
                    if (invoices.length > 0) {
                        invoiceList = Arrays.stream(invoices).collect(Collectors.toList());
                    }
                }
            } else {
                // 提交、撤回提交、反审核时汇总不同发票本次使用金额
                Map<Object, BigDecimal> invoiceTotalUseAmtMap = new HashMap<>(16);
                // Sums applyoftaxamtvo per invoice primary key across all entries, so an invoice
                // used on two entries with 30 and 20 is moved once by 50.
                for (DynamicObject entry : entryColl) {
                    DynamicObjectCollection invoiceEntities = entry.getDynamicObjectCollection("subentryentity");
                    if (invoiceEntities.size() > 0) {
                        for (DynamicObject invoiceEntity : invoiceEntities) {
                            DynamicObject invoice = invoiceEntity.getDynamicObject("invoice");
                            if (invoice != null) {
                                BigDecimal applyOfTaxAmtVO = invoiceEntity.getBigDecimal("applyoftaxamtvo");
                                BigDecimal AmtByInvoice = invoiceTotalUseAmtMap.get(invoice.getPkValue());
                                if (AmtByInvoice == null) {
                                    invoiceTotalUseAmtMap.put(invoice.getPkValue(), applyOfTaxAmtVO);
                                } else {
                                    invoiceTotalUseAmtMap.put(invoice.getPkValue(), NumberHelper.add(AmtByInvoice, applyOfTaxAmtVO));
                                }
                            }
                        }
                    }
                }
                //提交时累加、其余操作扣减累计使用金额，并更新可用金额
                for (Map.Entry<Object, BigDecimal> entry : invoiceTotalUseAmtMap.entrySet()) {
                    // Each distinct invoice is reloaded once, so its stored totaluseamt is the
                    // base that the summed amount is applied to.
                    DynamicObject invoice = BusinessDataServiceHelper.loadSingle(entry.getKey(), "pmct_ininvoice");
                    BigDecimal totalUseAmt;
                    // Submit adds this bill's usage, while unsubmit and unaudit subtract it; e.g.
                    // stored 100 plus 50 on submit gives 150, and a later unsubmit of the same 50
                    // brings it back to 100.
                    if ("submit".equals(operationKey)) {
                        totalUseAmt = NumberHelper.add(invoice.getBigDecimal("totaluseamt"), entry.getValue());
                    } else {
                        totalUseAmt = NumberHelper.subtract(invoice.getBigDecimal("totaluseamt"), entry.getValue());
                    }
                    invoice.set("totaluseamt", totalUseAmt);
                    // availableamt is recomputed as totaloftaxamount minus the new totaluseamt,
                    // e.g. 150 - 150 = 0.
                    invoice.set("availableamt", NumberHelper.subtract(invoice.getBigDecimal("totaloftaxamount"), totalUseAmt));
                    invoiceList.add(invoice);
                }
                if (invoiceList.size() > 0) {
                    // Invoices are saved before their cloud status is refreshed, so the stored
                    // used amounts match the status that is sent.
                    SaveServiceHelper.update(invoiceList.toArray(new DynamicObject[invoiceList.size()]));
                }
            }
            //更新发票云发票状态
            if (invoiceList.size() > 0) {
                // 发票已用完
                List<DynamicObject> usedVOs = invoiceList.stream().filter(invoice -> (invoice.getBigDecimal("totaloftaxamount").compareTo(invoice.getBigDecimal("totaluseamt")) == 0) && StringUtils.isNotBlank(invoice.getString("serialno"))).collect(Collectors.toList());
                // updateInvoiceStatus sends nothing for an empty list, so no USED call is made
                // when no invoice is fully used.
                updateInvoiceStatus(payApplyObj, usedVOs, InvoiceCloudVOStatusEnum.USED.getValue());
                // 发票使用中
                List<DynamicObject> inUseVOs = invoiceList.stream().filter(invoice -> (invoice.getBigDecimal("totaloftaxamount").compareTo(invoice.getBigDecimal("totaluseamt")) != 0) && StringUtils.isNotBlank(invoice.getString("serialno"))).collect(Collectors.toList());
                // Invoices still partly available are reported as in use; invoices without a
                // serial number are left out of both calls.
                updateInvoiceStatus(payApplyObj, inUseVOs, InvoiceCloudVOStatusEnum.INUSE.getValue());
            }
        }
    }

    /**
     * 更新发票云发票状态
     */
    private void updateInvoiceStatus(DynamicObject bill, List<DynamicObject> invoices, String statusValue) {
        // Sends one FpzsService save call through DispatchServiceHelper that links this bill to
        // the given invoices by serial number with the given business status; a null or empty list
        // sends nothing.
        if (invoices != null && invoices.size() > 0) {
            Map<String, Object> map = new HashMap<>(16);
            // Bill id, number, type, entity and app identify the business document on the cloud
            // side; invoiceData holds one map per invoice containing only serialNo.
            map.put("billId", bill.getPkValue().toString());
            map.put("billNo", bill.getString("billno"));
            map.put("billType", "pmct_paymentapply");
            map.put("entityId", "pmct_paymentapply");
            map.put("appId", "pmct");
            map.put("status", statusValue);// 业务单据状态
            List<Map<String, Object>> list = new ArrayList<>(16);
            for (DynamicObject invoice : invoices) {
                Map<String, Object> invoiceMap = new HashMap<>(16);
                invoiceMap.put("serialNo", invoice.getString("serialno"));
                list.add(invoiceMap);
            }
            map.put("invoiceData", list);
            // The service is addressed by app "imc", cloud "rim", service "FpzsService" and method
            // "save", with the payload map as its single argument.
            JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim",
                    "FpzsService", "save", new Object[]{map});
            // A reply whose errcode is not "0000" is logged with its description and not thrown,
            // so the operation still completes.
            if (!"0000".equals(result.getString("errcode"))) {
                log.error("---更新发票云发票业务单据信息失败，原因：{}", result.getString("description"));
            }
        }
    }

    /**
     * 填充付款申请单-合同关联单据分录
     */
    private void fillPaymentApplyCont(DynamicObject dataEntity, DynamicObjectCollection entryColl, String status) {
        // Writes one pmct_paymentapplycont record per entry, loaded under the entry's primary key,
        // copying bill header fields and the entry's pay item, and saves all of them in one call
        // after the loop.
        List<DynamicObject> paymentApplyContList = new ArrayList<>(entryColl.size());
        for (DynamicObject entry : entryColl) {
            // Loaded by the entry's primary key, so the relation record shares its id with the
            // entry, and masterid below points back to the same entry.
            DynamicObject paymentApplyCont = BusinessDataServiceHelper.loadSingle(entry.getPkValue(), "pmct_paymentapplycont");
            // number and name join the bill number or bill name with the entry seq by an
            // underscore, e.g. bill PA001 with entry seq 2 gives PA001_2.
            paymentApplyCont.set("number", String.join("_", dataEntity.getString("billno"), String.valueOf(entry.getInt("seq"))));
            paymentApplyCont.set("name", String.join("_", dataEntity.getString("billname"), String.valueOf(entry.getInt("seq"))));
            paymentApplyCont.set("billno", dataEntity.getString("billno"));
            paymentApplyCont.set("org", dataEntity.getDynamicObject("org"));
            paymentApplyCont.set("billname", dataEntity.getString("billname"));
            paymentApplyCont.set("period", dataEntity.getDynamicObject("period"));
            paymentApplyCont.set("payitem", entry.getDynamicObject("payitem"));
            // The status mapped from the operation key, so the relation records follow the bill's
            // state changes.
            paymentApplyCont.set("status", status);
            paymentApplyCont.set("creator", dataEntity.getDynamicObject("creator"));
            paymentApplyCont.set("modifier", dataEntity.getDynamicObject("modifier"));
            paymentApplyCont.set("enable", EnableEnum.ENABLE.getValue());
            paymentApplyCont.set("createtime", dataEntity.getDate("createtime"));
            paymentApplyCont.set("modifytime", dataEntity.getDate("modifytime"));
            // masterid repeats the entry's primary key.
            paymentApplyCont.set("masterid", entry.getPkValue());
            paymentApplyContList.add(paymentApplyCont);
        }
        SaveServiceHelper.save(paymentApplyContList.toArray(new DynamicObject[paymentApplyContList.size()]));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The base class's before-transaction handling runs first; bills without entries are then
        // skipped entirely, with no invoice-cloud call and no invoice cleanup.
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entryentity");
            if (entryCol.size() == 0) {
                continue;
            }
            // Save links the bill's serialised invoices on the cloud side; delete removes those
            // links and the cloud invoices.
            if ("save".equals(key)) {
                // 保存时同步发票云业务单据关联
                synCloudVOBusRelation(bill);
            } else if ("delete".equals(key)) {
                delCloudVOAndRelation(bill);
            }
            // Per entry, only sub-entries with invoices matter: delete releases the invoices and
            // lowers contract invoice totals, audit and unaudit set the invoices' isused flag, and
            // other keys do nothing here.
            for (DynamicObject entryObj : entryCol) {
                DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("subentryentity");
                if (subEntryCol.size() > 0) {
                    if ("delete".equals(key)) {
                        delSubEntry(bill, entryObj, subEntryCol);
                    } else if ("audit".equals(key)) {
                        updateInvoiceInfo(bill, subEntryCol, key);
                    } else {
                        if ("unaudit".equals(key)) {
                            updateInvoiceInfo(bill, subEntryCol, key);
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除发票云信息
     */
    private void delCloudVOAndRelation(DynamicObject bill) {
        // Looks up the bill's serialised invoices first and returns when there are none; otherwise
        // removes the bill's link on the cloud side, then the cloud invoices themselves by serial
        // number.
        try {
            DynamicObject[] invoices = queryInvoices(bill);
            if (invoices == null || invoices.length == 0) return;
            Map<String, Object> map = new HashMap<>(16);
            map.put("billId", bill.getPkValue().toString());
            map.put("entityId", "pmct_paymentapply");
            // The delete call identifies the link only by bill id and entity; a non-"0000" errcode
            // is logged and the invoice deletion still follows.
            JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim",
                    "FpzsService", "delete", new Object[]{map});
            if (!"0000".equals(result.getString("errcode"))) {
                log.error(String.format("---删除发票云发票业务单据信息失败，原因：%s", result.getString("description")));
            }
            // Serial numbers of the invoices found by queryInvoices, whose filter already requires
            // a serial number.
            List<String> invoiceList = Arrays.stream(invoices).map(invoice -> invoice.getString("serialno")).collect(Collectors.toList());
            if (invoiceList.size() > 0) {
                // The cloud invoices are removed in one call that takes the list of serial
                // numbers; a failure here is logged in the same way as the link deletion.
                result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim",
                        "FpzsService", "deleteInvoice", new Object[]{invoiceList});
                if (!"0000".equals(result.getString("errcode"))) {
                    log.error(String.format("---删除发票云发票失败，原因：%s", result.getString("description")));
                }

            }
        } catch (KDException e) {
            // A KDException from either cloud call is rethrown as a localized KDBizException that
            // asks the user to contact the administrator.
            throw new KDBizException(ResManager.loadKDString("调用发票云服务异常，请联系管理员处理。","PayApplyOp_26", "pmgt-pmct-opplugin", new Object[0]));
        }
    }

    /**
     * 维护发票云信息
     */
    private void synCloudVOBusRelation(DynamicObject bill) {
        // Sends the same payload as updateInvoiceStatus but without a status key, so the cloud
        // side records which serialised invoices this bill uses; nothing is sent when
        // queryInvoices finds none.
        DynamicObject[] invoices = queryInvoices(bill);
        if (invoices != null && invoices.length > 0) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("billId", bill.getPkValue().toString());
            map.put("billNo", bill.getString("billno"));
            map.put("billType", "pmct_paymentapply");
            map.put("entityId", "pmct_paymentapply");
            map.put("appId", "pmct");
            List<Map<String, Object>> list = new ArrayList<>(16);
            for (DynamicObject invoice : invoices) {
                Map<String, Object> invoiceMap = new HashMap<>(16);
                invoiceMap.put("serialNo", invoice.getString("serialno"));
                list.add(invoiceMap);
            }
            map.put("invoiceData", list);
            // Same service call and failure handling as in updateInvoiceStatus.
            JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim",
                    "FpzsService", "save", new Object[]{map});
            if (!"0000".equals(result.getString("errcode"))) {
                log.error("---更新发票云发票业务单据信息失败，原因：{}", result.getString("description"));
            }
        }
    }

    /**
     * 查询发票
     */
    private DynamicObject[] queryInvoices(DynamicObject bill) {
        // Stays null, not an empty array, when no sub-entry references an invoice; both callers
        // test for null and for length zero.
        DynamicObject[] invoiceList = null;
        Set<Long> invoiceSet = new HashSet<>(16);
        DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entryentity");
        if (entryCol != null && entryCol.size() > 0) {
            entryCol.forEach(contract -> {
                DynamicObjectCollection subEntities = contract.getDynamicObjectCollection("subentryentity");
                if (subEntities != null && subEntities.size() > 0) {
                    // A set, so an invoice referenced by several sub-entries or entries is queried
                    // once.
                    Set<Long> invoices = subEntities.stream().filter(subEntity -> subEntity.getDynamicObject("invoice") != null)
                            .map(subEntity -> Long.parseLong(subEntity.getDynamicObject("invoice").getPkValue().toString()))
                            .collect(Collectors.toSet());
                    if (invoices.size() > 0) {
                        invoiceSet.addAll(invoices);
                    }
                }
            });
        }
        if (invoiceSet.size() > 0) {
            // The query keeps invoices that have a serial number, are among the referenced ids,
            // and whose invoicesourceid equals this bill's primary key as a string.
            QFilter qFilter = new QFilter("serialno", "!=", ' ');
            qFilter.and("serialno", "is not null", null);
            qFilter.and("id", "in", invoiceSet.toArray());
            qFilter.and("invoicesourceid", "=", bill.getPkValue().toString());
            // Loads only the serialno property, which is all the cloud payloads use.
            invoiceList = BusinessDataServiceHelper.load("pmct_ininvoice", "serialno", new QFilter[]{qFilter});
        }
        return invoiceList;
    }

    /**
     * 反审核和审核时更新关联发票信息
     */
    private void updateInvoiceInfo(DynamicObject bill, DynamicObjectCollection subEntryCol, String operation) {
        // Reloads the invoice of each sub-entry and saves them all in one call; audit sets isused
        // to true, and unaudit sets it to false unless InvoiceHelper.checkIsQuoteByCheckApplyPay
        // returns true for the invoice and this bill's id.
        List<DynamicObject> invoiceList = new ArrayList(10);
        for (int i = 0; i < subEntryCol.size(); i++) {
            DynamicObject subEntry = subEntryCol.get(i);
            DynamicObject invoice = subEntry.getDynamicObject("invoice");
            // The sub-entry holds only a reference, so the full invoice is reloaded to read and
            // set isused.
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pmct_ininvoice");
            if (operation.equals("audit")) {
                if (!invoice.getBoolean("isused")) {
                    invoice.set("isused", true);
                }
            } else if (operation.equals("unaudit")) {
                if (!InvoiceHelper.checkIsQuoteByCheckApplyPay(invoice, bill.getPkValue().toString())) {
                    invoice.set("isused", false);
                }
            }
            // Invoices are added even when their flag did not change, so every referenced invoice
            // is saved.
            invoiceList.add(invoice);
        }
        if (invoiceList.size() > 0) {
            SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[invoiceList.size()]));
        }
    }

    /**
     * 删除子单据发票本次付款申请单相关信息
     */
    private void delSubEntry(DynamicObject bill, DynamicObject entryObj, DynamicObjectCollection subEntryCol) {
        // For each sub-entry invoice: one with an invoicesourceid goes to
        // InvoiceHelper.deleteInvoice with the bill id; one without is saved back, released from
        // its project, contract and supplier when isupdateinvoice is set. The released invoices'
        // totals are then taken off the entry's contract.
        List<DynamicObject> invoiceList = new ArrayList<>(10);
        BigDecimal invoiceTotalOfTaxAmount = BigDecimal.ZERO;
        BigDecimal invoiceTotalAmount = BigDecimal.ZERO;
        for (DynamicObject subEntry : subEntryCol) {
            DynamicObject invoice = subEntry.getDynamicObject("invoice");
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pmct_ininvoice");
            String invoiceSourceId = invoice.getString("invoicesourceid");
            if (StringUtils.isNotBlank(invoiceSourceId)) {
                InvoiceHelper.deleteInvoice(invoice, bill.getPkValue().toString());
            } else {
                boolean isUpdateInvoice = subEntry.getBoolean("isupdateinvoice");
                // isupdateinvoice on the sub-entry decides whether the invoice's claim flag,
                // project, contract, party B and connection type are cleared.
                if (isUpdateInvoice) {
                    invoice.set("isclaimed", Boolean.FALSE);
                    invoice.set("project", null);
                    invoice.set("contract", null);
                    invoice.set("contpartb", null);
                    invoice.set("connecttype", null);
                    // Only released invoices count towards the contract reduction; e.g. two
                    // released invoices of 113 and 226 tax-included (100 and 200 net) lower the
                    // contract by 339 and 300.
                    invoiceTotalOfTaxAmount = invoiceTotalOfTaxAmount.add(invoice.getBigDecimal("totaloftaxamount"));
                    invoiceTotalAmount = invoiceTotalAmount.add(invoice.getBigDecimal("totalamount"));
                }
                invoiceList.add(invoice);
            }
        }
        // The contract is reloaded from pmct_outcontract and updated even when nothing was
        // released, in which case both totals drop by zero.
        DynamicObject contract = entryObj.getDynamicObject("entrycontract");
        if (contract != null) {
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
            BigDecimal invoiceOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");
            BigDecimal invoiceAmount = contract.getBigDecimal("totalinvoiceamount");
            // totalinvoiceoftaxamount is lowered by the tax-included sum and totalinvoiceamount by
            // the net sum of the released invoices.
            contract.set("totalinvoiceoftaxamount", invoiceOfTaxAmount.subtract(invoiceTotalOfTaxAmount));
            contract.set("totalinvoiceamount", invoiceAmount.subtract(invoiceTotalAmount));
            SaveServiceHelper.update(contract);
        }
        if (invoiceList.size() > 0) {
            // Invoices with an invoicesourceid are not in this list, since
            // InvoiceHelper.deleteInvoice handled them above.
            SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[invoiceList.size()]));
        }
    }

    /**
     * 更新合同反写数据
     *
     * @param operationKey 操作
     * @param source       源单
     */
    @Override
    public void reverseWritingToContract(String operationKey, DynamicObject source) {
        // Save and submit change nothing on the contracts; for other keys the bill is reloaded and
        // its entries' applied amounts are rolled up per contract.
        if (OperationEnum.SUBMIT.getValue().equals(operationKey)
                || OperationEnum.SAVE.getValue().equals(operationKey)) {
            return;
        }
        DynamicObject payApply = BusinessDataServiceHelper.loadSingle(source.getPkValue(),
                "pmct_paymentapply");
        DynamicObjectCollection entryEntity = payApply.getDynamicObjectCollection("entryentity");
        if (entryEntity.size() > 0) {
            List<DynamicObject> contractList = new ArrayList<>(10);
            // Caches each contract by id so that several entries on the same contract accumulate
            // on one object instead of each starting from the stored totals; the map's values are
            // what is saved at the end.
            Map<Long, DynamicObject> contractMap = new HashMap<>(16);
            for (DynamicObject cont : entryEntity) {
                BigDecimal thisApplyOfTaxAmount = cont.getBigDecimal("applyoftaxamount");
                if (null != cont.getDynamicObject("entrycontract")) {
                    Long contractId = cont.getDynamicObject("entrycontract").getLong("id");
                    DynamicObject contract;
                    // A second entry for the same contract reuses the cached object, so its
                    // amounts are added on top of the first entry's.
                    DynamicObject value = contractMap.get(contractId);
                    if (value != null) {
                        contract = value;
                    } else {
                        // Loads only the applied totals, tax-rate and invoice-total fields, passed
                        // as a comma-separated property list.
                        contract = BusinessDataServiceHelper.loadSingle(contractId, "pmct_outcontract",
                                Stream.of(new String[]{"totalapplyoftaxamount", "totalapplyamount", "ismultirate", "avgtaxrate", "taxrate", "totalinvoiceamount", "totalinvoiceoftaxamount"})
                                        .collect(Collectors.joining(",")));
                        contractMap.put(contractId, contract);
                    }
                    BigDecimal totalApplyOfTaxAmount = contract.getBigDecimal("totalapplyoftaxamount");
                    BigDecimal totalApplyAmount = contract.getBigDecimal("totalapplyamount");
                    DynamicObject taxRateObject = (DynamicObject) contract.get("taxrate");
                    boolean isMultiRate = contract.getBoolean("ismultirate");
                    // The rate is the contract's avgtaxrate when ismultirate is set, otherwise the
                    // rate of its taxrate record, and 0 when neither applies; it is a percentage.
                    BigDecimal taxRate = new BigDecimal("0.0");
                    if (isMultiRate) {
                        taxRate = contract.getBigDecimal("avgtaxrate");
                    } else if (taxRateObject != null) {
                        taxRate = NumberHelper.toBigDecimal(taxRateObject.getBigDecimal("taxrate"));
                    }
                    // Net applied amount = tax-included / (1 + rate/100) at scale 6 with rounding
                    // mode 5 (ROUND_HALF_DOWN); e.g. 113 at rate 13 gives 113 / 1.13 = 100.000000,
                    // and at rate 0 it is 113.000000.
                    BigDecimal thisApplyAmount = thisApplyOfTaxAmount.divide(BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100))), 6, 5);
                    // Audit adds the entry's tax-included and net amounts to the contract totals
                    // and unaudit subtracts them; e.g. a totalapplyoftaxamount of 1000 becomes
                    // 1113 on audit of a 113 entry.
                    if (operationKey.equals("audit")) {
                        contract.set("totalapplyoftaxamount", totalApplyOfTaxAmount.add(thisApplyOfTaxAmount));
                        contract.set("totalapplyamount", totalApplyAmount.add(thisApplyAmount));
                    } else if (StringUtils.equals(operationKey, OPERATION_UNAUDIT)) {
                        contract.set("totalapplyoftaxamount", totalApplyOfTaxAmount.subtract(thisApplyOfTaxAmount));
                        contract.set("totalapplyamount", totalApplyAmount.subtract(thisApplyAmount));
                    }
                }
            }
            Set<Map.Entry<Long, DynamicObject>> entriesSet = contractMap.entrySet();
            for (Map.Entry<Long, DynamicObject> entry : entriesSet) {
                contractList.add(entry.getValue());
            }
            if (contractList.size() > 0) {
                // The collected contracts are saved in one call; when no entry has a contract
                // nothing is saved.
                SaveServiceHelper.save(contractList.toArray(new DynamicObject[contractList.size()]));
            }
        }
    }

    /**
     * 校验
     *
     * @param e 事件对象
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // One validator serves all keys and branches on getOperateKey(); addWarningMessage and
        // addErrorMessage attach messages to one bill, while checkInvoiceSeller under strict
        // control and checkInvoiceAmt throw KDBizException instead.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                if (StringUtils.equals(key, OperationEnum.SUBMIT.getValue())) {
                    // On submit, bills without entries are skipped; for the rest five checks run
                    // in order: contract-type amount control, prepayment deductions, invoice
                    // sellers, invoice balances and pay items.
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    if (dataEntities != null && dataEntities.length > 0) {
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject payApplyBill = dataEntity.getDataEntity();
                            DynamicObjectCollection payApplyInfoEntry =
                                    payApplyBill.getDynamicObjectCollection("entryentity");
                            if (payApplyInfoEntry == null || payApplyInfoEntry.isEmpty()) {
                                continue;
                            }
                            // Holds all bills of the batch, not just this one, so
                            // contTypeCtlValidate counts payable amounts that several bills
                            // submitted together add to the same contract.
                            List<DynamicObject> payApplyBills = Arrays.stream(dataEntities)
                                    .map(data -> data.getDataEntity()).collect(Collectors.toList());
                            contTypeCtlValidate(dataEntity, payApplyInfoEntry, payApplyBills);
                            checkDeductionAmount(dataEntity, true);
                            checkInvoiceSeller(dataEntity, payApplyInfoEntry);
                            checkInvoiceAmt(payApplyInfoEntry);
                            checkPayItem(dataEntity, payApplyInfoEntry);
                        }
                    }
                } else if (StringUtils.equals(key, OperationEnum.UNAUDIT.getValue())) {
                    // Unaudit is refused when BFTrackerServiceHelper.findTargetBills reports
                    // downstream bills or when billpayoff is set; both messages can be added to
                    // the same bill.
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject payApplyBill = dataEntity.getDataEntity();
                        Map<String, HashSet<Long>> targetBillIds =
                                BFTrackerServiceHelper.findTargetBills("pmct_paymentapply",
                                        new Long[]{payApplyBill.getLong("id")});
                        if (!targetBillIds.isEmpty()) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("存在下推单据，不允许反审核。", "PayApplyOp_13", "pmgt-pmct-opplugin",
                                            new Object[0]));
                        }
                        // billpayoff is set by whole-bill confirmation and payment initialization
                        // in endOperationTransaction.
                        if (payApplyBill.getBoolean("billpayoff")) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("已进行”整单付款确认“或“付款初始化”处理，无法反审核。", "PayApplyOp_15",
                                            "pmgt-pmct-opplugin", new Object[0]));
                        }
                    }
                } else if (StringUtils.equals(key, OPERATE_BILL_PAY_CONFIRM)) {
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject payApplyBill = dataEntity.getDataEntity();
                        // Whole-bill confirmation needs an audited bill (billstatus CHECKED) that
                        // is not already paid off; the else-if reports only the first failing
                        // condition.
                        if (!StringUtils.equals(payApplyBill.getString("billstatus"), StatusEnum.CHECKED.getValue())) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("付款申请单不为已审核状态，“整单付款确认”的付款申请单必须是已审核状态，请重新选择。", "PayApplyOp_38", "pmgt-pmct-opplugin",
                                    new Object[0]));
                        } else if (payApplyBill.getBoolean("billpayoff")) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("付款申请单已”整单付清“，不可再进行”整单付款确认“操作。", "PayApplyOp_40", "pmgt-pmct-opplugin",
                                    new Object[0]));
                        }
                    }
                } else if (StringUtils.equals(key, OPERATE_PAY_INIT)) {
                    // Payment initialization has the same two preconditions as whole-bill
                    // confirmation, with its own messages.
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject payApplyBill = dataEntity.getDataEntity();
                        if (!StringUtils.equals(payApplyBill.getString("billstatus"), StatusEnum.CHECKED.getValue())) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("付款申请单不为已审核状态，“付款初始化”的付款申请单必须是已审核状态，请重新选择。", "PayApplyOp_39", "pmgt-pmct-opplugin",
                                    new Object[0]));
                        } else if (payApplyBill.getBoolean("billpayoff")) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("付款申请单已”整单付清“，不可再进行”付款初始化“操作。", "PayApplyOp_41", "pmgt-pmct-opplugin",
                                    new Object[0]));
                        }
                    }
                } else if (StringUtils.equals(key, OperationEnum.AUDIT.getValue())) {
                    // Audit re-runs the prepayment deduction check with isSubmit false, which
                    // compares the deductible amount alone rather than deductible minus this
                    // bill's deduction; bills without entries are skipped.
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject payApplyBill = dataEntity.getDataEntity();
                        DynamicObjectCollection payApplyInfoEntry =
                                payApplyBill.getDynamicObjectCollection("entryentity");
                        if (payApplyInfoEntry == null || payApplyInfoEntry.isEmpty()) {
                            continue;
                        }
                        checkDeductionAmount(dataEntity, false);
                    }
                }
            }

            /**
             * 校验付款事项状态
             */
            private void checkPayItem(ExtendedDataEntity dataEntity, DynamicObjectCollection payApplyInfoEntry) {
                // Works on pay-item totals from getThisPayableAmountByPayItem, so entries sharing
                // a pay item are checked once with their summed amount and entries without a pay
                // item are not checked.
                Map<Object, BigDecimal> thisPayableAmountByPayItem = getThisPayableAmountByPayItem(payApplyInfoEntry);
                for (Map.Entry<Object, BigDecimal> entry : thisPayableAmountByPayItem.entrySet()) {
                    // Reloads the pay item from pmbs_contractpayitem for its contract, node
                    // setting, control strategy and amounts.
                    DynamicObject payItem = BusinessDataServiceHelper.loadSingle(entry.getKey(), "pmbs_contractpayitem");
                    DynamicObject contract = payItem.getDynamicObject("contract");
                    String nodeSettingSource = payItem.getString("nodesettingsource");
                    DynamicObject nodeSetting = payItem.getDynamicObject("nodesetting");
                    // The task check applies only when nodesettingsource equals
                    // NodeSettingSourceEnum.PMBS_TASK and a node setting is present.
                    if (payItem != null && StringUtils.equals(nodeSettingSource, NodeSettingSourceEnum.PMBS_TASK.getValue()) && (nodeSetting != null)) {
                        String ctrlStrategy = payItem.getString("ctrlstrategy");
                        nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), "pmpt_task");
                        // The node setting is a pmpt_task; the pmpt_task row with the same
                        // sourcetask and islatest set to YES supplies the percent and
                        // completionstatus used below.
                        QFilter sourceFilter = new QFilter("sourcetask", "=", nodeSetting.getDynamicObject("sourcetask").getPkValue());
                        QFilter isLatestFilter = new QFilter("islatest", "=", DefaultEnum.YES.getValue());
                        // Only percent and completionstatus of that task are loaded.
                        DynamicObject task = BusinessDataServiceHelper.loadSingle("pmpt_task", "percent,completionstatus", new QFilter[]{sourceFilter, isLatestFilter});
                        // 完成状态
                        String completionStatus = task.getString("completionstatus");
                        int percent = task.getInt("percent");
                        // The task counts as unfinished when its status is neither ONTIMECOMPLETE
                        // nor OVERDUECOMPLETE and its percent is not 100, so a task at 100 percent
                        // passes whatever its status.
                        if ((!StringUtils.equals(completionStatus, CompletionStatusEnum.ONTIMECOMPLETE.getValue()))
                                &&
                                (!StringUtils.equals(completionStatus, CompletionStatusEnum.OVERDUECOMPLETE.getValue()))
                                && (percent != 100)) {

                            // WEAK strategy adds a warning and STRONG an error; a null or other
                            // strategy adds nothing.
                            if ((ctrlStrategy != null) && (StringUtils.equals(CtrlStrategyEnum.WEAK.getValue(), ctrlStrategy))) {
                                addWarningMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：“%2$s”对应的任务还未完成，是否发起付款申请？", "PayApplyOp_19", "pmgt-pmct-opplugin",
                                                new Object[0]),
                                        contract.getString("billname"), payItem.getLocaleString("name").getLocaleValue_zh_CN()));
                            } else if ((ctrlStrategy != null) && (StringUtils.equals(CtrlStrategyEnum.STRONG.getValue(), ctrlStrategy))) {
                                // The error names the contract's billname and the pay item's zh_CN
                                // name.
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：“%2$s”对应的任务还未完成，无法发起付款申请。", "PayApplyOp_20", "pmgt-pmct-opplugin",
                                        new Object[0]), contract.getString("billname"), payItem.getLocaleString("name").getLocaleValue_zh_CN()));
                            }
                        }
                    }
                    // Amount check: this bill's summed payable for the pay item plus its
                    // appliedcomamt must not exceed payamount, e.g. 400 + 700 = 1100 against 1000
                    // triggers it.
                    BigDecimal thisPayableAmount = entry.getValue();
                    BigDecimal appliedComAmt = payItem.getBigDecimal("appliedcomamt");
                    BigDecimal payAmount = payItem.getBigDecimal("payamount");
                    DynamicObject contractType = contract.getDynamicObject("contracttype");
                    // The control mode is the contract type's ammountcontrolapply: remind control
                    // gives a warning, strict control an error, and any other value no message.
                    contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
                    String amountControlApply = contractType.getString("ammountcontrolapply");
                    if (thisPayableAmount.add(appliedComAmt).compareTo(payAmount) > 0) {
                        if (StringUtils.equals(amountControlApply, ContractControlEnum.REMINDCONTROL.getValue())) {
                            addWarningMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：“%2$s”已申请金额已超过允许申请金额限额，是否继续？", "PayApplyOp_21", "pmgt-pmct-opplugin",
                                            new Object[0]),
                                    contract.getString("billname"), payItem.getLocaleString("name").getLocaleValue_zh_CN()));
                        } else if (StringUtils.equals(amountControlApply, ContractControlEnum.STRICTCONTROL.getValue())) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：“%2$s”已申请金额已超过允许申请金额限额。",
                                            "PayApplyOp_22", "pmgt-pmct-opplugin",
                                            new Object[0]),
                                    contract.getString("billname"), payItem.getLocaleString("name").getLocaleValue_zh_CN()));
                        }
                    }
                }
            }

            /**
             * 校验预付款本次抵扣金额
             */
            private void checkDeductionAmount(ExtendedDataEntity dataEntity, boolean isSubmit) {
                // Checks per contract and project pair that prepayment deductions stay within what
                // is deductible, first at contract level and then per budget item of the
                // prepayment split; amounts are formatted in the entry's contract currency.
                DynamicObject payApplyBill = dataEntity.getDataEntity();
                PrePayService prePayService = new PrePayService();
                Object orgId = payApplyBill.getDynamicObject("org").getPkValue();
                DynamicObjectCollection contractEntries = payApplyBill.getDynamicObjectCollection("entryentity");
                // validatedContractList stops the contract-level message from repeating for the
                // same pair across entries; validatedBudgetList makes the budget check run once
                // per pair.
                List<String> validatedContractList = new ArrayList<>(10);
                List<String> validatedBudgetList = new ArrayList<>(10);
                for (DynamicObject contractEntry : contractEntries) {
                    DynamicObject contract = contractEntry.getDynamicObject("entrycontract");
                    DynamicObject currency = contractEntry.getDynamicObject("contcurrency");
                    Object projectId = contractEntry.getDynamicObject("contpro") == null ? null :
                            contractEntry.getDynamicObject("contpro").getPkValue();
                    //校验预付款抵扣金额 合同+项目
                    BigDecimal deductibleAmountByContract = prePayService.getDeductibleAmountByContract(contract, projectId, orgId);
                    BigDecimal thisDeductionAmountByContract = prePayService.getThisDeductionAmountByContract(contract, projectId, contractEntries);
                    // Submit subtracts the bill's deduction before comparing with zero, while
                    // audit compares the deductible amount alone; e.g. submit with 500 deductible
                    // and 600 deducted now gives -100 and an error.
                    BigDecimal validateContractAmount = isSubmit ? deductibleAmountByContract.subtract(thisDeductionAmountByContract)
                            : deductibleAmountByContract;
                    // The key is the contract id followed by the project id, or the contract id
                    // alone without a project; e.g. contract 12 with project 34 gives "1234".
                    String contAndProKey = contract.getPkValue().toString() + (projectId == null ? "" : String.valueOf(projectId));
                    if (validateContractAmount.compareTo(BigDecimal.ZERO) < 0 && !validatedContractList.contains(contAndProKey)) {
                        // The remaining amount shown is the deductible amount on submit, or
                        // deductible plus this deduction on audit; e.g. audit with -100 deductible
                        // and 600 deducted now shows 500.
                        BigDecimal showContractAmount = isSubmit ? deductibleAmountByContract
                                : deductibleAmountByContract.add(thisDeductionAmountByContract);
                        String contractName = contract.getString("billname");
                        String showContractAmountString = CurrencyFormatUtil.getAfterFormatString(currency, showContractAmount);
                        String thisDeductionAmountByContractString = CurrencyFormatUtil.getAfterFormatString(currency, thisDeductionAmountByContract);
                        // Without a project the message names only the contract; otherwise the
                        // project is loaded from bd_project so the message can name it too.
                        if (projectId == null) {
                            addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("合同：%1$s的“剩余可抵扣金额”为%2$s，“本次预付款抵扣”汇总值%3$s不可大于“剩余可抵扣金额”%2$s。"
                                            , "PayApplyOp_57", "pmgt-pmct-opplugin", new Object[0])
                                    , contractName, showContractAmountString, thisDeductionAmountByContractString));
                        } else {
                            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
                            String projectName = project.getLocaleString("name").getLocaleValue();
                            addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("合同：%1$s，项目：%2$s的“剩余可抵扣金额”为%3$s，“本次预付款抵扣”汇总值%4$s不可大于“剩余可抵扣金额”%3$s。"
                                            , "PayApplyOp_58", "pmgt-pmct-opplugin", new Object[0])
                                    , contractName, projectName, showContractAmountString, thisDeductionAmountByContractString));
                        }
                        // Recorded only after a message, so a pair that passed is checked again
                        // for later entries with the same pair.
                        validatedContractList.add(contAndProKey);
                    }
                    //校验预付款分摊抵扣金额
                    if (!validatedBudgetList.contains(contAndProKey)) {
                        // Budget-level check, run once per contract and project pair whatever the
                        // contract-level result.
                        BudgetPrePayService budgetPrePayService = new BudgetPrePayService();
                        Map<Object, Map<String, Object>> prePaySplitBudgetData =
                                budgetPrePayService.getPrePaySplitBudgetData(contract, projectId, orgId);
                        Map<Object, Map<String, Object>> thisPrePaySplitBudgetData =
                                prePayService.getThisPrePaySplitBudgetData(contract, projectId, contractEntries);
                        // Each budget entry of the prepayment split is compared with this bill's
                        // split deduction under the same key; a missing prepayamount,
                        // prepaydeduction or matching entry in this bill's data counts as zero.
                        for (Map.Entry<Object, Map<String, Object>> budgetData : prePaySplitBudgetData.entrySet()) {
                            BigDecimal prePayAmount = budgetData.getValue().get("prepayamount") == null ?
                                    BigDecimal.ZERO : (BigDecimal) budgetData.getValue().get("prepayamount");
                            BigDecimal prePayDeduction = budgetData.getValue().get("prepaydeduction") == null ?
                                    BigDecimal.ZERO : (BigDecimal) budgetData.getValue().get("prepaydeduction");
                            // Deductible per budget item = prepayamount - prepaydeduction, e.g.
                            // 800 - 300 = 500.
                            BigDecimal deductibleAmount = prePayAmount.subtract(prePayDeduction);
                            Map<String, Object> thisBudgetData = thisPrePaySplitBudgetData.get(budgetData.getKey());
                            BigDecimal thisPrePayDeduction;
                            if (thisBudgetData == null || thisBudgetData.get("prepaydeduction") == null) {
                                thisPrePayDeduction = BigDecimal.ZERO;
                            } else {
                                thisPrePayDeduction = (BigDecimal) thisBudgetData.get("prepaydeduction");
                            }
                            // Same submit and audit rule as at contract level: on submit 500 - 600
                            // = -100 fails, and the message shows 500, or deductible plus this
                            // deduction on audit.
                            BigDecimal validateBudgetAmount = isSubmit ?
                                    deductibleAmount.subtract(thisPrePayDeduction) : deductibleAmount;
                            if (validateBudgetAmount.compareTo(BigDecimal.ZERO) < 0) {
                                BigDecimal showBudgetAmount = isSubmit ? deductibleAmount
                                        : deductibleAmount.add(thisPrePayDeduction);
                                String contractName = contract.getString("billname");
                                // Project and budget item names fall back to an empty string when
                                // the budget data has none.
                                DynamicObject budgetItem = (DynamicObject) budgetData.getValue().get("budgetitem");
                                DynamicObject project = (DynamicObject) budgetData.getValue().get("project");
                                String projectName = project == null ? "" : project.getLocaleString("name").getLocaleValue();
                                String budgetItemName = budgetItem == null ? "" : budgetItem.getString("name");
                                String showBudgetAmountString = CurrencyFormatUtil.getAfterFormatString(currency, showBudgetAmount);
                                String thisPrePayDeductionString = CurrencyFormatUtil.getAfterFormatString(currency, thisPrePayDeduction);
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("合同：%1$s，项目：%2$s，预算项：%3$s的“剩余可抵扣金额”为%4$s，" +
                                                        "“是否为预付款分摊”标识值为“是”的该预算项的“本次付款申请分摊金额”汇总值%5$s不可大于“剩余可抵扣金额”%4$s。"
                                                , "PayApplyOp_59", "pmgt-pmct-opplugin", new Object[0])
                                        , contractName, projectName, budgetItemName, showBudgetAmountString, thisPrePayDeductionString));
                            }
                        }
                        // Recorded after the check whether or not a message was added.
                        validatedBudgetList.add(contAndProKey);
                    }
                }
            }

            /**
             * 合同分类管控校验
             */
            private void contTypeCtlValidate(ExtendedDataEntity dataEntity,
                                             DynamicObjectCollection payApplyInfoEntry, List<DynamicObject> payApplyBills) {
                // Collects the contracts and suppliers of this bill's entries, then per contract
                // checks the accumulated payable amount against its settlement and total amounts
                // as its contract type requires.
                PrePayService prePayService = new PrePayService();
                Map<Object, Map<Object, BigDecimal>> payAbleAmountMap =
                        new HashMap<>(16);
                Map<Object, DynamicObject> contractMap = new HashMap<>(16);
                for (DynamicObject payApplyEntryObj : payApplyInfoEntry) {
                    DynamicObject entryContract = payApplyEntryObj.getDynamicObject("entrycontract");
                    // payAbleAmountMap maps contract id to supplier id to the amount from
                    // PrePayService.getPayAbleAmountBySupplier, computed once per contract and
                    // supplier pair with the whole batch passed in.
                    Map<Object, BigDecimal> amountBySupplerMap = payAbleAmountMap.get(entryContract.getPkValue());
                    DynamicObject supplier = payApplyEntryObj.getDynamicObject("contpartb");
                    if (amountBySupplerMap == null) {
                        amountBySupplerMap = new HashMap<>(16);
                        payAbleAmountMap.put(entryContract.getPkValue(), amountBySupplerMap);
                        // The first supplier of a contract creates the inner map; later suppliers
                        // of that contract are added only when not yet present.
                        BigDecimal payAbleAmountBySupplier = prePayService.getPayAbleAmountBySupplier(entryContract, supplier, payApplyBills);
                        amountBySupplerMap.put(supplier.getPkValue(), payAbleAmountBySupplier);
                    } else if (amountBySupplerMap.get(supplier.getPkValue()) == null) {
                        BigDecimal payAbleAmountBySupplier = prePayService.getPayAbleAmountBySupplier(entryContract, supplier, payApplyBills);
                        amountBySupplerMap.put(supplier.getPkValue(), payAbleAmountBySupplier);
                    }
                    // Keeps one contract object per id for the loop below.
                    contractMap.put(entryContract.getPkValue(), entryContract);
                }
                DynamicObjectType contractTypeDt = EntityMetadataCache.getDataEntityType("pmct_conttype");
                for (Map.Entry<Object, Map<Object, BigDecimal>> payAbleAmountMapEntry : payAbleAmountMap.entrySet()) {
                    Object contractId = payAbleAmountMapEntry.getKey();
                    DynamicObject contract = contractMap.get(contractId);
                    DynamicObject contractType = contract.getDynamicObject("contracttype");
                    // Contracts without a contract type get no settlement or total-amount check.
                    if (contractType == null) {
                        continue;
                    }
                    contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), contractTypeDt);
                    // Contracts with openedcontract set use the contract type's
                    // settlecontrolapplyopen and ammountcontrolapplyopen, the others
                    // settlecontrolapply and ammountcontrolapply.
                    boolean openedContract = contract.getBoolean("openedcontract");
                    String settleControlApply;
                    String amountControlApply;
                    if (openedContract) {
                        settleControlApply = contractType.getString("settlecontrolapplyopen");
                        amountControlApply = contractType.getString("ammountcontrolapplyopen");
                    } else {
                        settleControlApply = contractType.getString("settlecontrolapply");
                        amountControlApply = contractType.getString("ammountcontrolapply");
                    }
                    QFilter finalAuditedFilter = new QFilter("billstatus", "=",
                            StatusEnum.CHECKED.getValue())
                            .and(new QFilter("contract.id", "=", contractId));
                    // An audited final settlement of the contract, when one exists, takes
                    // precedence over the supplier or contract settlement comparison.
                    DynamicObject finalAudited = QueryServiceHelper.queryOne("pmct_outfinalsettle", "apptaxamount", new QFilter[]{finalAuditedFilter});
                    // The contract payable amount starts from PrePayService.getPayAbleAmount and
                    // adds thispayableamount of every batch entry that references this contract,
                    // e.g. 800 + 150 + 100 = 1050.
                    BigDecimal payAbleAmountByContract = prePayService.getPayAbleAmount(contract);
                    for (DynamicObject payApplyBill : payApplyBills) {
                        DynamicObjectCollection contractPayEntries = payApplyBill.getDynamicObjectCollection("entryentity");
                        for (DynamicObject contractEntry : contractPayEntries) {
                            if (contractEntry.getDynamicObject("entrycontract").getPkValue().equals(contract.getPkValue())) {
                                payAbleAmountByContract = payAbleAmountByContract.add(contractEntry.getBigDecimal("thispayableamount"));
                            }
                        }
                    }
                    Map<Object, BigDecimal> amountBySupplerMap = payAbleAmountMapEntry.getValue();
                    // One of three limits is used: the audited final settlement, per-supplier
                    // settlement for contracts flagged ismulticontract, or the contract's own
                    // settlement total.
                    if (finalAudited != null) {
                        BigDecimal appTaxAmount = finalAudited.getBigDecimal("apptaxamount");
                        // Exceeding the final settlement's apptaxamount gives a warning under
                        // remind control or an error under strict control.
                        if (appTaxAmount.compareTo(payAbleAmountByContract) < 0) {
                            if (StringUtils.equals(ContractControlEnum.REMINDCONTROL.getValue(), settleControlApply)) {
                                addWarningMessage(dataEntity,
                                        String.format(ResManager.loadKDString("%s：累计应付金额已超过合同决算金额。",
                                                "PayApplyOp_49", "pmgt-pmct-opplugin", new Object[0]),
                                                contract.getString("billname")));
                            } else if (StringUtils.equals(ContractControlEnum.STRICTCONTROL.getValue(), settleControlApply)) {
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("%s：累计应付金额已超过合同决算金额。",
                                                "PayApplyOp_49", "pmgt-pmct-opplugin", new Object[0]),
                                                contract.getString("billname")));
                            }
                        }
                    } else if (contract.getBoolean("ismulticontract")) {
                        // For contracts flagged ismulticontract, each supplier's payable amount is
                        // compared with that supplier's settlement amount from ContractHelper; the
                        // supplier name is queried from bd_supplier only when a message is added.
                        for (Map.Entry<Object, BigDecimal> payAbleAmountBySupplerMapEntry : amountBySupplerMap.entrySet()) {
                            Object supplierId = payAbleAmountBySupplerMapEntry.getKey();
                            BigDecimal settleAmountBySupplier = ContractHelper.getContractSettleAmountBySupplier(contractId, supplierId);
                            BigDecimal payAbleAmountBySupplier = payAbleAmountBySupplerMapEntry.getValue();
                            // e.g. a supplier settled at 600 with 650 payable is reported.
                            if (settleAmountBySupplier.compareTo(payAbleAmountBySupplier) < 0) {
                                if (StringUtils.equals(ContractControlEnum.REMINDCONTROL.getValue(), settleControlApply)) {
                                    String supplierName = QueryServiceHelper.queryOne("bd_supplier", "name",
                                            new QFilter("id", "=", supplierId).toArray()).getString("name");
                                    addWarningMessage(dataEntity,
                                            String.format(ResManager.loadKDString("%1$s：%2$s的累计应付金额已超过对应的合同结算金额。",
                                                    "PayApplyOp_51", "pmgt-pmct-opplugin", new Object[0])
                                                    , contract.getString("billname"), supplierName));
                                } else if (StringUtils.equals(ContractControlEnum.STRICTCONTROL.getValue(), settleControlApply)) {
                                    String supplierName = QueryServiceHelper.queryOne("bd_supplier", "name",
                                            new QFilter("id", "=", supplierId).toArray()).getString("name");
                                    addErrorMessage(dataEntity,
                                            String.format(ResManager.loadKDString("%1$s：%2$s的累计应付金额已超过对应的合同结算金额。",
                                                    "PayApplyOp_51", "pmgt-pmct-opplugin", new Object[0])
                                                    , contract.getString("billname"), supplierName));
                                }
                            }
                        }
                    } else {
                        // Otherwise the contract's totalsettleoftaxamount is the limit for the
                        // contract payable amount.
                        BigDecimal settleAmountByContract = contract.getBigDecimal("totalsettleoftaxamount");
                        if (settleAmountByContract.compareTo(payAbleAmountByContract) < 0) {
                            if (StringUtils.equals(ContractControlEnum.REMINDCONTROL.getValue(), settleControlApply)) {
                                addWarningMessage(dataEntity,
                                        String.format(ResManager.loadKDString("%s：累计应付金额已超过对应的合同结算金额。",
                                                "PayApplyOp_53", "pmgt-pmct-opplugin", new Object[0]),
                                                contract.getString("billname")));
                            } else if (StringUtils.equals(ContractControlEnum.STRICTCONTROL.getValue(), settleControlApply)) {
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("%s：累计应付金额已超过对应的合同结算金额。",
                                                "PayApplyOp_53", "pmgt-pmct-opplugin", new Object[0]),
                                                contract.getString("billname")));
                            }
                        }
                    }
                    // Independently of the settlement check, the payable amount is compared with
                    // totaloftaxamount under the total-amount control, e.g. 1050 against 1000
                    // triggers it.
                    BigDecimal totalOfTaxAmount = contract.getBigDecimal("totaloftaxamount");
                    if (totalOfTaxAmount.compareTo(payAbleAmountByContract) < 0) {
                        if (StringUtils.equals(ContractControlEnum.REMINDCONTROL.getValue(), amountControlApply)) {
                            addWarningMessage(dataEntity,
                                    String.format(ResManager.loadKDString("%s：累计应付金额已超过合同总金额。",
                                            "PayApplyOp_55", "pmgt-pmct-opplugin", new Object[0]),
                                            contract.getString("billname")));
                        } else if (StringUtils.equals(ContractControlEnum.STRICTCONTROL.getValue(), amountControlApply)) {
                            addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("%s：累计应付金额已超过合同总金额。",
                                            "PayApplyOp_55", "pmgt-pmct-opplugin", new Object[0]),
                                            contract.getString("billname")));
                        }
                    }
                }

            }

            /**
             * 校验发票与本次付款申请供应商
             */
            private void checkInvoiceSeller(ExtendedDataEntity dataEntity, DynamicObjectCollection payApplyInfoEntry) {
                // Runs only when the invoice-seller parameter is remind or strict control; for
                // each entry with invoices and a contpartb supplier, a non-blank tip from
                // InvoiceHelper.checkInvoiceSeller is collected.
                if (!payApplyInfoEntry.isEmpty()) {
                    String invoiceSellerParam = ContractHelper.getInvoiceSellerParam();
                    if (InvoiceSellerParamEnum.REMINDCTRL.getValue().equals(invoiceSellerParam)
                            || InvoiceSellerParamEnum.STRICTCTRL.getValue().equals(invoiceSellerParam)) {
                        StringBuilder errorMsg = new StringBuilder();
                        for (int i = 0; i < payApplyInfoEntry.size(); i++) {
                            DynamicObject entry = payApplyInfoEntry.get(i);
                            DynamicObjectCollection invoices = entry.getDynamicObjectCollection("subentryentity");
                            DynamicObject supplier = entry.getDynamicObject("contpartb");
                            if (invoices.size() > 0 && supplier != null) {
                                Set<Long> invoiceIds = invoices.stream().map(invoice ->
                                        Long.parseLong(invoice.getDynamicObject("invoice").getPkValue().toString())).collect(Collectors.toSet());
                                // Supplier and invoice ids are parsed to long from their primary
                                // keys before the helper is called.
                                String checkTip = InvoiceHelper.checkInvoiceSeller(Long.parseLong(supplier.getPkValue().toString()), invoiceIds);
                                if (StringUtils.isNotBlank(checkTip)) {
                                    if (!errorMsg.toString().isEmpty()) {
                                        errorMsg.append("\r\n");
                                    }
                                    // Each tip is prefixed with the one-based entry row, e.g. the
                                    // third entry is labelled row 3, and tips are separated by
                                    // CRLF.
                                    errorMsg.append(String.format(
                                            ResManager.loadKDString("“合同付款信息”第%1$s行：", "PayApplyOp_56", "pmgt-pmct-opplugin", new Object[0]), i + 1)).append(checkTip);
                                }
                            }
                        }
                        // Remind control turns all collected tips into one warning on this bill.
                        if (!errorMsg.toString().isEmpty()) {
                            if (InvoiceSellerParamEnum.REMINDCTRL.getValue().equals(invoiceSellerParam)) {
                                addWarningMessage(dataEntity, errorMsg.toString());
                            } else if (InvoiceSellerParamEnum.STRICTCTRL.getValue().equals(invoiceSellerParam)) {
                                // Strict control throws a KDBizException carrying all tips rather
                                // than adding an error to this bill.
                                throw new KDBizException(errorMsg.toString());
                            }
                        }
                    }
                }
            }

            /**
             * 校验发票可用金额是否足够
             *
             * @param payApplyInfoEntry 付款信息分录
             */
            private void checkInvoiceAmt(DynamicObjectCollection payApplyInfoEntry) {
                // Checks each sub-entry that has an invoice and a non-zero applyoftaxamtvo against
                // the invoice's stored totals, and throws one KDBizException listing every invoice
                // that would be overdrawn.
                if (!payApplyInfoEntry.isEmpty()) {
                    List<DynamicObject> invoices = new ArrayList<>(16);
                    for (DynamicObject entry : payApplyInfoEntry) {
                        DynamicObjectCollection invoiceEntity = entry.getDynamicObjectCollection("subentryentity");
                        if (invoiceEntity.size() > 0) {
                            // Sub-entries with a zero amount are not checked.
                            List<DynamicObject> checkInvoices = invoiceEntity.stream().filter(invoice ->
                                    invoice.getDynamicObject("invoice") != null && invoice.getBigDecimal("applyoftaxamtvo").compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
                            invoices.addAll(checkInvoices);
                        }
                    }
                    if (invoices.size() > 0) {
                        StringBuilder errorTip = new StringBuilder();
                        for (DynamicObject invoiceEntry : invoices) {
                            DynamicObject invoice = invoiceEntry.getDynamicObject("invoice");
                            // Reloaded from pmct_ininvoice so the stored totaluseamt is used; each
                            // sub-entry is compared on its own against that stored value.
                            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "pmct_ininvoice");
                            BigDecimal totalOfTaxAmount = invoice.getBigDecimal("totaloftaxamount");
                            BigDecimal totalUseAmt = invoice.getBigDecimal("totaluseamt");
                            BigDecimal applyOfTaxAmtVO = invoiceEntry.getBigDecimal("applyoftaxamtvo");
                            // Fails when totaluseamt + applyoftaxamtvo > totaloftaxamount;
                            // equality passes, e.g. 850 + 150 = 1000 is allowed but 900 + 150 =
                            // 1050 is not.
                            if (NumberHelper.add(totalUseAmt, applyOfTaxAmtVO).compareTo(totalOfTaxAmount) > 0) {
                                if (!errorTip.toString().isEmpty()) {
                                    errorTip.append("\r\n");
                                }
                                errorTip.append(String.format(ResManager.loadKDString("发票（发票代码为%1$s，发票号码为%2$s）的累计使用金额和本次申请含税金额之和已超过发票价税合计。","PayApplyOp_25","pmgt-pmct-opplugin",new Object[0]), invoice.getString("invoicecode"), invoice.getString("invoiceno")));
                            }
                        }
                        if (!errorTip.toString().isEmpty()) {
                            // All overdrawn invoices are listed in one message, one per line,
                            // before the exception is thrown.
                            throw new KDBizException(errorTip.toString());
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取本次付款申请事项汇总值 付款事项：本次付款申请金额
     */
    private Map<Object, BigDecimal> getThisPayableAmountByPayItem(DynamicObjectCollection payApplyInfoEntry) {
        // Sums thispayableamount by pay-item primary key and skips entries without a pay item,
        // e.g. two entries of 300 and 100 on one pay item give 400; the map is empty when no entry
        // has a pay item.
        Map<Object, BigDecimal> thisPayableAmountByPayItem = new HashMap<>(16);
        for (DynamicObject entry : payApplyInfoEntry) {
            BigDecimal thisPayableAmount = entry.getBigDecimal("thispayableamount");
            DynamicObject payItem = entry.getDynamicObject("payitem");
            if (payItem != null) {
                // A later entry for a pay item already in the map adds its amount to the stored
                // sum.
                if (thisPayableAmountByPayItem.containsKey(payItem.getPkValue())) {
                    thisPayableAmountByPayItem.put(payItem.getPkValue(), thisPayableAmountByPayItem.get(payItem.getPkValue()).add(thisPayableAmount));
                } else {
                    thisPayableAmountByPayItem.put(payItem.getPkValue(), thisPayableAmount);
                }
            }
        }
        return thisPayableAmountByPayItem;
    }
}
