/*
 * Runs the operations of an incoming-contract settlement bill (pmct_incontract_settle). It loads
 * extra fields, registers validators and, on audit or unaudit, adds or subtracts the bill's
 * settled amounts to running totals. The invoice validator warns on unaudit when an
 * invoice-application record shares the bill number and org. On submit it requires a tax rate on
 * any payment item that has neither a list entry nor an amount detail. After the transaction,
 * every bill's list entries are reloaded and folded into their listing records with a coefficient
 * of +1 or -1, and reverseWritingToContract applies the same add-or-subtract rule to six contract
 * totals.
 */
package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmct.opplugin.validator.InContractSettleValidator;

/**
 * 合同结算单操作插件
 */
public class InContractSettleOp extends AbstractContractSettleOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The key list is changed in place, so these fields are loaded for the validators and for
        // afterExecuteOperationTransaction as well as for the base class.
        List<String> fields = e.getFieldKeys();
        fields.add("begindate");
        fields.add("billno");
        fields.add("org");
        fields.add("enddate");
        fields.add("billstatus");
        fields.add("contract");
        fields.add("listentry");
        fields.add("itementry");
        fields.add("payitemdetailentry");
        fields.add("itemid");
        fields.add("payitemid");
        fields.add("itemrate");
        fields.add("listmodelentry");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The flag becomes true if any validator already registered reports the operate key
        // "unaudit"; in that case InContractSettleValidator is left out.
        boolean isUnaudit = false;
        List<AbstractValidator> validators = e.getValidators();
        for (AbstractValidator val : validators) {
            if ("unaudit".equals(val.getOperateKey())) {
                isUnaudit = true;
            }
        }
        // The invoice validator is added for every operation and picks its own branch from the
        // operate key; keys other than unaudit and submit do nothing in it.
        e.getValidators().add(new InContractSettleInvoiceValidator());
        if (!isUnaudit) {
            e.getValidators().add(new InContractSettleValidator());
        }
    }

    static class InContractSettleInvoiceValidator extends AbstractValidator {

        @Override
        public void validate() {
            String key = this.getOperateKey();
            // Unaudit branch: it looks in sim_original_bill for a row whose textfield1 equals this
            // bill number within the same org. The bill's org must be set, because its primary key
            // is read directly.
            if (StringUtils.equals("unaudit", key)) {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject settleBill = dataEntity.getDataEntity();
                    String billNo = settleBill.getString("billno");
                    QFilter billNoQFilter = new QFilter("textfield1", "=", billNo);
                    QFilter orgQFilter = new QFilter("orgid", "=", settleBill.getDynamicObject("org").getPkValue());
                    boolean exist = QueryServiceHelper.exists("sim_original_bill", new QFilter[] {billNoQFilter, orgQFilter});
                    if (exist) {
                        // This is a warning, not an error, so the user is told of the invoice
                        // record but the unaudit can still go ahead.
                        addWarningMessage(dataEntity,
                                String.format(ResManager.loadKDString("合同结算已存在开票申请记录，反审核可能会对财务做账产生影响。", "InContractSettleOp_4",
                                        "pmgt-pmct-opplugin")
                                        , billNo));
                    }
                }
            } else if (StringUtils.equals("submit", key)) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject settleBill = dataEntity.getDataEntity();

                    DynamicObjectCollection itemEntry = settleBill.getDynamicObjectCollection("itementry");
                    DynamicObjectCollection modelEntry = settleBill.getDynamicObjectCollection("listmodelentry");
                    DynamicObjectCollection detailEntry = settleBill.getDynamicObjectCollection("payitemdetailentry");
                    // Rows are scanned by index so messages can show a 1-based row number; index 0
                    // is reported as row 1.
                    for (int rowIndex = 0; rowIndex < itemEntry.size(); rowIndex++) {
                        StringBuilder listStringBuilder = new StringBuilder();
                        StringBuilder detailStringBuilder = new StringBuilder();
                        // The payment item row's primary key is what list entries refer to through
                        // payitemid and what amount details refer to through itemid.
                        Object payItemId = itemEntry.get(rowIndex).getPkValue();
                        // 校验清单/模型
                        for (DynamicObject model : modelEntry) {
                            DynamicObjectCollection listEntry = model.getDynamicObjectCollection("listentry");
                            for (DynamicObject list : listEntry) {
                                //如果 存在 清单分录，则跳过校验
                                if (payItemId.equals(list.getLong("payitemid"))) {
                                    // The builder only acts as a found flag here; any content
                                    // means the row is covered by a list entry.
                                    listStringBuilder.append(rowIndex + 1).append("，");
                                    break;
                                }
                            }
                            // Once one model holds a matching list entry, the remaining models are
                            // not scanned.
                            if (listStringBuilder.length() > 0) {
                                break;
                            }
                        }

                        // 校验金额录入
                        for (DynamicObject detail : detailEntry) {
                            if (payItemId.equals(detail.getLong("itemid"))) {
                                detailStringBuilder.append(rowIndex + 1).append("，");
                                break;
                            }
                        }
                        //两种方式都没输入则校验 支付条件明细是否填写了 税率
                        if (listStringBuilder.length() == 0 && detailStringBuilder.length() == 0) {
                            DynamicObject item = itemEntry.get(rowIndex);
                            DynamicObject rate = item.getDynamicObject("itemrate");
                            if (rate == null) {
                                addErrorMessage(dataEntity,
                                        String.format(ResManager.loadKDString("合同支付项第%s行：请填写“税率”", "InContractSettleOp_5",
                                                "pmgt-pmct-opplugin")
                                                , rowIndex + 1));
                                // This break leaves the row loop, so at most one missing-rate
                                // error is added per bill and later rows are not checked.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * 审核、反审核时回写合同累计结算金额
     */
    @Override
    public void reverseWritingToContract(boolean isAudit, DynamicObject settle) {
        // Only the six running-total fields are loaded for the contract that the settlement bill
        // points to; that contract must be set.
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(
                settle.getDynamicObject("contract").getPkValue(),
                "pmct_incontract", Stream.of(
                        "totalcalofamt",
                        "totalcaloftaxamt",
                        "totalnotcalofamt",
                        "totalnotcaloftaxamt",
                        "totalsettleamount",
                        "totalsettleoftaxamount"
                        ).collect(Collectors.joining(","))
        );
        BigDecimal totalSettleAmount = contract.getBigDecimal("totalsettleamount");
        BigDecimal totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");
        BigDecimal settleAmount = settle.getBigDecimal("settleamount");
        BigDecimal settleOfTaxAmount = settle.getBigDecimal("settleoftaxamount");
        // Audit adds each bill amount to the matching contract total and unaudit subtracts the
        // same six amounts, so an audit followed by an unaudit restores the totals. Example:
        // totalsettleamount 1000 with settleamount 200 becomes 1200, then 1000 again.
        if (isAudit) {
            contract.set("totalsettleamount", totalSettleAmount.add(settleAmount));
            contract.set("totalsettleoftaxamount", totalSettleOfTaxAmount.add(settleOfTaxAmount));
            contract.set("totalcalofamt",
                    contract.getBigDecimal("totalcalofamt").add(settle.getBigDecimal("calofamt")));
            contract.set("totalcaloftaxamt",
                    contract.getBigDecimal("totalcaloftaxamt").add(settle.getBigDecimal("caloftaxamt")));
            contract.set("totalnotcalofamt",
                    contract.getBigDecimal("totalnotcalofamt").add(settle.getBigDecimal("notcalofamt")));
            contract.set("totalnotcaloftaxamt",
                    contract.getBigDecimal("totalnotcaloftaxamt").add(settle.getBigDecimal("notcaloftaxamt")));

        } else {
            contract.set("totalsettleamount", totalSettleAmount.subtract(settleAmount));
            contract.set("totalsettleoftaxamount", totalSettleOfTaxAmount.subtract(settleOfTaxAmount));
            contract.set("totalcalofamt",
                    contract.getBigDecimal("totalcalofamt").subtract(settle.getBigDecimal("calofamt")));
            contract.set("totalcaloftaxamt",
                    contract.getBigDecimal("totalcaloftaxamt").subtract(settle.getBigDecimal("caloftaxamt")));
            contract.set("totalnotcalofamt",
                    contract.getBigDecimal("totalnotcalofamt").subtract(settle.getBigDecimal("notcalofamt")));
            contract.set("totalnotcaloftaxamt",
                    contract.getBigDecimal("totalnotcaloftaxamt").subtract(settle.getBigDecimal("notcaloftaxamt")));
        }
        // The contract is saved at once, separately from any listing updates.
        SaveServiceHelper.save(new DynamicObject[] {contract});
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operation = e.getOperationKey();
        DynamicObject[] settleBills = e.getDataEntities();
        List<DynamicObject> settleBillList = Arrays.asList(settleBills);
        // Each bill is reloaded by id with the full settlement entity type, so list entries are
        // read from stored data. The model entries are then flattened into one list holding every
        // list entry of every bill.
        List<DynamicObject> listingEntrys =
                settleBillList.stream().flatMap(settleBill -> {
                    String billId = settleBill.getString("id");
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId,
                            EntityMetadataCache.getDataEntityType("pmct_incontract_settle"));
                    return bill.getDynamicObjectCollection("listmodelentry").stream();
                }).flatMap(modelObj -> modelObj.getDynamicObjectCollection("listentry").stream())
                        .collect(Collectors.toList());
        // Only audit and unaudit update listings; for other operations the collected entries are
        // not used.
        if ("audit".equals(operation)) {
            updateListing(listingEntrys, true);
        } else if ("unaudit".equals(operation)) {
            updateListing(listingEntrys, false);
        }
    }

    /**
     * 更新清单实体
     */
    private void updateListing(List<DynamicObject> listingEntrys, boolean isaudit) {
        // Keyed by listing id in insertion order, so each listing is loaded once. Several entries
        // for the same listing accumulate on one object before the single save.
        Map<String, DynamicObject> listingMap = new LinkedHashMap<>();
        BigDecimal coefficient;
        // The sign of the quantity and of the tax-inclusive amount follows the operation: +1 for
        // audit, -1 for unaudit.
        if (isaudit) {
            coefficient = BigDecimal.ONE;
        } else {
            coefficient = BigDecimal.valueOf(-1L);
        }
        listingEntrys.forEach(obj -> {
            // 本次结算工程量
            BigDecimal thisQty = coefficient.multiply(obj.getBigDecimal("thisqty"));
            BigDecimal thisOfTaxAmount = coefficient.multiply(obj.getBigDecimal("thisoftaxmount"));
            // 该条清单（多条分录同一清单时累加在同一对象上）
            DynamicObject listing = obj.getDynamicObject("listing");
            String listingId = listing.getString("id");
            DynamicObject listingObj = listingMap.computeIfAbsent(listingId, id -> BusinessDataServiceHelper
                    .loadSingle(id, "pmct_contractlist"));
            // 累计结算工程量
            listingObj.set("lstsettleqty", thisQty.add(listingObj.getBigDecimal("lstsettleqty")));
            // 累计结算含税金额
            BigDecimal lstSettleOfTaxAmount = thisOfTaxAmount
                    .add(listingObj.getBigDecimal("lstsettleoftaxamount"));
            listingObj.set("lstsettleoftaxamount", lstSettleOfTaxAmount);
            // 累计结算税额
            if (isaudit) {
                listingObj.set("lstsettletaxamt",
                        listingObj.getBigDecimal("lstsettletaxamt").add(obj.getBigDecimal("thistax")));
            } else {
                BigDecimal lstSettleTaxAmt = listingObj.getBigDecimal("lstsettletaxamt");
                listingObj.set("lstsettletaxamt",
                        lstSettleTaxAmt.subtract(obj.getBigDecimal("thistax")));
            }
        });
        List<DynamicObject> listingArr = new ArrayList<>(listingMap.values());
        // An empty list (no list entries) skips saving. Otherwise all listings are saved in one
        // call using the first one's type, since every object was loaded as pmct_contractlist.
        if (listingArr.size() > 0) {
            SaveServiceHelper.save(listingArr.get(0).getDataEntityType(), listingArr.toArray(new DynamicObject[0]));
        }
    }
}
