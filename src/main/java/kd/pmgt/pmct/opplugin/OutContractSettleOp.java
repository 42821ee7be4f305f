/*
 * Operation plugin for settlement bills against pmct_outcontract contracts: it names the bill
 * fields the operation loads, registers OutContractSettleValidator, and keeps running totals in
 * step with audit and unaudit. Before the transaction, an unaudit is refused for any bill whose id
 * is the settleid of a pmco_contractcost entry row; the refusal adds an error to operationResult
 * and cancels the operation. Inside the transaction, audit adds and unaudit subtracts each listing
 * row's quantity, tax-inclusive amount and tax on its pmct_contractlist record.
 * reverseWritingToContract applies the same sign rule to six totals on the contract.
 */
package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmct.opplugin.validator.OutContractSettleValidator;

public class OutContractSettleOp extends AbstractContractSettleOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys added here are loaded with the bill, so every field read later from the settlement
        // bill or its entry rows (thisqty, thisoftaxmount, thistax, listing) has to be listed.
        List<String> fields = e.getFieldKeys();
        fields.add("begindate");
        fields.add("billstatus");
        fields.add("contract");
        fields.add("listentry");
        fields.add("contpartb");
        fields.add("conttotaloftaxamount");
        fields.add("totalsettleoftaxamount");
        fields.add("listmodelentry");
        fields.add("thisqty");
        fields.add("thisoftaxmount");
        fields.add("lstamount");
        fields.add("thistax");
        fields.add("listing");
        fields.add("itementry");
        fields.add("payitemdetailentry");

        //合同分解字段
        fields.add("itemid");
        fields.add("payitemid");
        fields.add("itemrate");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new OutContractSettleValidator());
    }

    @Override
    public void reverseWritingToContract(boolean isAudit, DynamicObject settle) {
        // Only the six total fields are loaded, so the saved contract object carries just these
        // values plus its key.
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(
                settle.getDynamicObject("contract").getPkValue(), "pmct_outcontract",
                Stream.of("totalcalofamt", "totalcaloftaxamt", "totalnotcalofamt", "totalnotcaloftaxamt",
                        "totalsettleamount", "totalsettleoftaxamount").collect(Collectors.joining(",")));
        BigDecimal totalSettleAmount = contract.getBigDecimal("totalsettleamount");
        BigDecimal totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");
        BigDecimal settleAmount = settle.getBigDecimal("settleamount");
        BigDecimal settleOfTaxAmount = settle.getBigDecimal("settleoftaxamount");
        // Audit adds the bill's amounts and unaudit subtracts them, so an audit followed by an
        // unaudit leaves each total unchanged: for example, totalsettleamount 1000 with
        // settleamount 200 becomes 1200, then 1000 again.
        if (isAudit) {
            // 审核
            contract.set("totalsettleamount", totalSettleAmount.add(settleAmount));
            contract.set("totalsettleoftaxamount", totalSettleOfTaxAmount.add(settleOfTaxAmount));

            contract.set("totalcalofamt", contract.getBigDecimal("totalcalofamt").add(settle.getBigDecimal("calofamt")));
            contract.set("totalcaloftaxamt", contract.getBigDecimal("totalcaloftaxamt").add(settle.getBigDecimal("caloftaxamt")));
            contract.set("totalnotcalofamt", contract.getBigDecimal("totalnotcalofamt").add(settle.getBigDecimal("notcalofamt")));
            contract.set("totalnotcaloftaxamt", contract.getBigDecimal("totalnotcaloftaxamt").add(settle.getBigDecimal("notcaloftaxamt")));
        } else {
            // 反审核
            contract.set("totalsettleamount", totalSettleAmount.subtract(settleAmount));
            contract.set("totalsettleoftaxamount", totalSettleOfTaxAmount.subtract(settleOfTaxAmount));
            contract.set("totalcalofamt", contract.getBigDecimal("totalcalofamt").subtract(settle.getBigDecimal("calofamt")));
            contract.set("totalcaloftaxamt", contract.getBigDecimal("totalcaloftaxamt").subtract(settle.getBigDecimal("caloftaxamt")));
            contract.set("totalnotcalofamt", contract.getBigDecimal("totalnotcalofamt").subtract(settle.getBigDecimal("notcalofamt")));
            contract.set("totalnotcaloftaxamt", contract.getBigDecimal("totalnotcaloftaxamt").subtract(settle.getBigDecimal("notcaloftaxamt")));
        }
        // The contract is saved at once, separately from any listing saves made in
        // beginOperationTransaction.
        SaveServiceHelper.save(new DynamicObject[]{contract});
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //添加合同成本分摊至合同成本限制
        contractCostLimit(e);
    }

    /**
     * 合同成本分摊至合同存在，不能反审核
     */
    private void contractCostLimit(BeforeOperationArgs e) {
        String operateKey = e.getOperationKey();
        if (operateKey.equals("unaudit")) {
            List<ExtendedDataEntity> settleBills = e.getValidExtDataEntities();
            for (ExtendedDataEntity entity : settleBills) {
                DynamicObject dataEntity = entity.getDataEntity();
                // The cast requires the bill's primary key to be a Long, matching the boxed value
                // of getLong below so equals can compare them.
                Long pkValue = (Long) dataEntity.getPkValue();
                //获取合同成本单
                DynamicObject[] contractCosts = BusinessDataServiceHelper.load(
                        "pmco_contractcost", "billname,billno,entryentity.settleid", null);
                if (contractCosts.length > 0) {
                    for (DynamicObject bill : contractCosts) {
                        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
                        for (DynamicObject row : entryEntity) {
                            Long settleId = row.getLong("settleid");
                            // One error is added for each matching cost row, so a bill referenced
                            // by several cost bills reports each of them.
                            if (settleId.equals(pkValue)) {
                                //被合同成本分摊单引用，不能反审核
                                String formatText = String.format(ResManager.loadKDString("%1$s：当前单据已被合同成本分摊“%2$s”引用，不能反审核。", "OutContractSettleOp_3", "pmgt-pmct-opplugin", new Object[0]),
                                        dataEntity.getString("billno"), bill.getString("billno"));
                                addErrMessage(entity, formatText);
                                // Setting cancel stops the operation for all bills in the batch,
                                // not only the referenced one.
                                e.cancel = true;
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operation = e.getOperationKey();
        DynamicObject[] settleBills = e.getDataEntities();
        for (DynamicObject settleBill : settleBills) {

            // Only audit and unaudit touch the listings; other operation keys pass through after
            // the parent's handling.
            if ("audit".equals(operation) || "unaudit".equals(operation)) {
                // Listing rows sit one level down, under each listmodelentry row, so they are
                // flattened into one list per bill before updating.
                List<DynamicObject> listingEntries = settleBill.getDynamicObjectCollection("listmodelentry")
                        .stream().flatMap(modelObj -> modelObj.getDynamicObjectCollection("listentry").stream())
                        .collect(Collectors.toList());
                boolean isAudit = "audit".equals(operation);
                updateListing(listingEntries, isAudit);
            }
        }
    }

    /**
     * Each row must point to a listing; rows that share a listing are accumulated onto one loaded
     * record before a single batch save.
     */
    private void updateListing(List<DynamicObject> listingEntries, boolean isaudit) {
        Map<String, DynamicObject> listingMap = new LinkedHashMap<>();
        BigDecimal coefficient;
        // The coefficient flips the sign of quantity and tax-inclusive amount: unaudit of a row
        // with thisqty 5 turns a listing's lstsettleqty of 12 into 7.
        if (isaudit) {
            coefficient = BigDecimal.ONE;
        } else {
            coefficient = BigDecimal.valueOf(-1);
        }
        listingEntries.forEach(obj -> {
            BigDecimal thisQty = coefficient.multiply(obj.getBigDecimal("thisqty"));
            BigDecimal thisOfTaxAmount = coefficient.multiply(obj.getBigDecimal("thisoftaxmount"));
            DynamicObject listing = obj.getDynamicObject("listing");
            String listingId = listing.getString("id");
            // The map loads each listing once per call, so a second row for the same listing adds
            // to the already-updated value instead of reloading the stored one and losing the
            // first change.
            DynamicObject listingObj = listingMap.computeIfAbsent(listingId, id -> BusinessDataServiceHelper.loadSingle(id, "pmct_contractlist"));
            listingObj.set("lstsettleqty", thisQty.add(listingObj.getBigDecimal("lstsettleqty")));
            BigDecimal settleOfTaxAmount = thisOfTaxAmount.add(listingObj.getBigDecimal("lstsettleoftaxamount"));
            listingObj.set("lstsettleoftaxamount", settleOfTaxAmount);
            // Tax is added or subtracted directly rather than through the coefficient; the result
            // is the same sign rule.
            if (isaudit) {
                listingObj.set("lstsettletaxamt", listingObj.getBigDecimal("lstsettletaxamt").add(obj.getBigDecimal("thistax")));//累计结算税额 += 本次结算税额
            } else {
                BigDecimal lstSettleTaxAmt = listingObj.getBigDecimal("lstsettletaxamt");
                listingObj.set("lstsettletaxamt", lstSettleTaxAmt.subtract(obj.getBigDecimal("thistax")));
            }
        });
        List<DynamicObject> listingArr = new ArrayList<>(listingMap.values());
        // An empty list skips the save; otherwise the first record's entity type is used for all,
        // as every record here was loaded as pmct_contractlist.
        if (listingArr.size() > 0) {
            SaveServiceHelper.save(listingArr.get(0).getDataEntityType(), listingArr.toArray(new DynamicObject[0]));
        }
    }

    private void addErrMessage(ExtendedDataEntity dataEntity, String errMsg) {
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        // Row index 0 ties the message to the bill itself rather than to a specific entry row.
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "OutContractSettleCheckBeforeOp", ResManager.loadKDString("合同结算单操作前校验。", "OutContractSettleOp_2", "pmgt-pmct-opplugin", new Object[0]), errMsg, errorLevel);
        // operationResult is inherited, so the message is reported with the operation's other
        // errors for this bill.
        operationResult.addErrorInfo(errInfo);
    }
}
