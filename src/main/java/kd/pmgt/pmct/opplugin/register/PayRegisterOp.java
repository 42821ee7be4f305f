/*
 * Handles the payment register bill's operations and keeps related contract and pay-item figures
 * in step with it. onPreparePropertys adds the fields the other handlers read. At the start of an
 * audit transaction, pushed bills are flagged as bill-paid. After submit, unsubmit, audit or
 * unaudit, each bill is reloaded and its positive tax-inclusive amounts per pay item are passed to
 * ContractPayItemHelper. The reverseWritingToContract override adds per-contract sums to the
 * contracts' paid totals on audit and subtracts them on unaudit. For payconfirm, a validator
 * checks the linked payment apply entries' limits and otherwise shows a warning that the step
 * cannot be undone.
 */
package kd.pmgt.pmct.opplugin.register;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

/**
 * @Description: 付款登记单操作插件
 */
public class PayRegisterOp extends AbstractReverseWritingPmctContractOp {

    /**
     * Only the validator compares against this key; reverseWritingToContract tests the same text
     * as a literal.
     */
    private static final String OP_PAYCONFIRM = "payconfirm";

    /**
     * 预留可用属性
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // beginOperationTransaction reads "pushed" and writes "isbillpay" on the data entities
        // passed to it, so both must be loaded here.
        List<String> fields = e.getFieldKeys();
        fields.add("entryentity.thispaymentoftaxamount");
        fields.add("entryentity.thispaymentamount");
        fields.add("entryentity.entrycontract");
        fields.add("sourcetype");
        fields.add("pushed");

        fields.add("billno");
        fields.add("isbillpay");
    }

    /**
     * 反写到合同
     *
     * @param operationKey 操作编码
     * @param source       实体对象
     */
    @Override
    public void reverseWritingToContract(String operationKey, DynamicObject source) {
        // 提交、确认付款不回写合同；只有审核、反审核会更新实付含税金额和实付金额
        if ("submit".equals(operationKey) || "payconfirm".equals(operationKey)) {
            return;
        }

        // Reloads the whole bill by primary key, so the entries and the pushed flag come from
        // saved data rather than from the prepared field subset.
        DynamicObject payRegister = BusinessDataServiceHelper.loadSingle(source.getPkValue(), "pmct_paymentregister");
        boolean isPush = payRegister.getBoolean("pushed");

        // 下推的单据若已找不到付款申请源单，则不回写
        if (isPush) {
            // 查询付款登记单的源单
            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("pmct_paymentregister", new Long[]{(Long) source.getPkValue()});// 查询源单信息
            // 取付款申请对应的源单号
            HashSet<Long> sourcePks = sourceBills.getOrDefault("pmct_paymentapply", new HashSet<>());
            // A pushed bill with no tracked payment apply source returns here, before any contract
            // is loaded or saved.
            if (sourcePks.isEmpty()) {
                return;
            }

        }

        DynamicObjectCollection entryEntity = payRegister.getDynamicObjectCollection("entryentity");
        // Both maps are keyed by contract id and sum amounts across entries, e.g. two entries of
        // contract 7 with tax amounts 100 and 50 give 7 -> 150.
        Map<Long, BigDecimal> sumContThisPaymentOfTaxAmt = new HashMap<>(entryEntity.size());
        Map<Long, BigDecimal> sumContThisPaymentAmt = new HashMap<>(entryEntity.size());
        for (DynamicObject entry : entryEntity) {
            BigDecimal thisPayOfTaxAmt = entry.getBigDecimal("thispaymentoftaxamount");// 本次付款含税金额
            BigDecimal thisPayAmt = entry.getBigDecimal("thispaymentamount");// 本次付款金额
            // Entries without a contract add to neither map, so the two maps always share one key
            // set and the tax map's keys alone select the contracts.
            if (null != entry.get("entrycontract")) {
                long contId = entry.getDynamicObject("entrycontract").getLong("id");
                if (sumContThisPaymentOfTaxAmt.containsKey(contId)) {
                    sumContThisPaymentOfTaxAmt.put(contId, sumContThisPaymentOfTaxAmt.get(contId).add(thisPayOfTaxAmt));
                } else {
                    sumContThisPaymentOfTaxAmt.put(contId, thisPayOfTaxAmt);
                }

                if (sumContThisPaymentAmt.containsKey(contId)) {
                    sumContThisPaymentAmt.put(contId, sumContThisPaymentAmt.get(contId).add(thisPayAmt));
                } else {
                    sumContThisPaymentAmt.put(contId, thisPayAmt);
                }

            }
        }
        // 查找需要更新的合同
        Set<Long> conIds = sumContThisPaymentOfTaxAmt.keySet();
        final String fields = Stream.of("totalrealoftaxamount", "totalrealamount", "taxrate").collect(Collectors.joining(","));
        // Loads only the three listed fields of matching outgoing contracts; ids with no contract
        // record just produce no element.
        DynamicObject[] contracts = BusinessDataServiceHelper.load("pmct_outcontract", fields, new QFilter[]{new QFilter("id", "in", conIds)}
        );// 获取需要回写的合同对象
        List<DynamicObject> contractList = new ArrayList<>(contracts.length);
        for (DynamicObject contract : contracts) {
            BigDecimal totalRealOfTaxAmount = contract.getBigDecimal("totalrealoftaxamount");// 含税实付金额
            BigDecimal totalRealAmount = contract.getBigDecimal("totalrealamount");// 实付金额
            // Audit adds the sums and unaudit subtracts them, e.g. totalrealoftaxamount 1000 with
            // a sum of 150 becomes 1150 on audit and 850 on unaudit; any other key leaves values
            // as loaded.
            if (operationKey.equals("audit")) {
                contract.set("totalrealoftaxamount", totalRealOfTaxAmount.add(sumContThisPaymentOfTaxAmt.get(contract.getLong("id"))));// 含税实付金额+=付款登记单的本次付款含税金额
                contract.set("totalrealamount", totalRealAmount.add(sumContThisPaymentAmt.get(contract.getLong("id"))));// 实付金额+=付款登记单的本次付款金额
            } else if (operationKey.equals("unaudit")) {
                contract.set("totalrealoftaxamount", totalRealOfTaxAmount.subtract(sumContThisPaymentOfTaxAmt.get(contract.getLong("id"))));// 含税实付金额-=付款登记单的本次付款含税金额
                contract.set("totalrealamount", totalRealAmount.subtract(sumContThisPaymentAmt.get(contract.getLong("id"))));// 实付金额-=付款登记单的本次付款金额
            }
            contractList.add(contract);
        }
        // All loaded contracts are saved together in one call.
        SaveServiceHelper.save(contractList.toArray(new DynamicObject[contractList.size()]));
    }

    /**
     * 按付款项汇总本次付款含税金额（只统计大于0的分录）
     *
     * @param entryColl
     * @return 付款项主键与本次付款含税金额合计的映射
     */
    private Map<Object, BigDecimal> getEntryAmtSumMap(DynamicObjectCollection entryColl) {
        // Keys are pay item primary keys and values are summed tax-inclusive amounts.
        Map<Object, BigDecimal> entryAmtSumMap = new HashMap<>(entryColl.size());
        for (DynamicObject entry : entryColl) {
            DynamicObject payItemObj = entry.getDynamicObject("payitem");
            BigDecimal thisPaymentOfTaxAmt = entry.getBigDecimal("thispaymentoftaxamount");
            // Entries with no pay item, or with an amount of zero or less, are skipped, e.g.
            // amounts 200, -30 and 0 on one pay item give 200.
            if (null == payItemObj || thisPaymentOfTaxAmt.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            if (entryAmtSumMap.containsKey(payItemObj.getPkValue())) {
                entryAmtSumMap.put(payItemObj.getPkValue(), entryAmtSumMap.get(payItemObj.getPkValue()).add(thisPaymentOfTaxAmt));
            } else {
                entryAmtSumMap.put(payItemObj.getPkValue(), thisPaymentOfTaxAmt);
            }
        }
        return entryAmtSumMap;
    }

    /**
     * 操作事务结束事件
     *
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The parent's handling runs before the pay-item write-back.
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // 提交、撤销提交、审核、反审核时回写付款项
        if ("submit".equals(operationKey) || "unsubmit".equals(operationKey) || "audit".equals(operationKey)
                || "unaudit".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {
                //取数据包中的行数据
                DynamicObject payRegisterObj = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "pmct_paymentregister");
                DynamicObjectCollection entryColl = payRegisterObj.getDynamicObjectCollection("entryentity");
                Map<Object, BigDecimal> entryAmtSumMap = this.getEntryAmtSumMap(entryColl);
                // Called once per bill with the operation key; the map is empty when no entry
                // qualifies.
                ContractPayItemHelper.writeBackToPayItemForPayRegister(operationKey, entryAmtSumMap);
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Runs at transaction start, so the flag set below is part of the same save.
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            boolean isPush = dataEntity.getBoolean("pushed");
            // Only audit of a pushed bill sets isbillpay to true; no operation here sets it back.
            if ("audit".equals(operationKey)) {
                if (isPush) {
                    dataEntity.set("isbillpay", true);
                }
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Errors and the warning are attached per bill, so one bill's result does not block the
        // others' messages.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    if (operateKey.equals(OP_PAYCONFIRM)) {
                        DynamicObjectCollection entryEntities = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
                        // A bill with no entries gets neither an error nor the confirmation
                        // warning.
                        if (entryEntities.size() == 0)
                            continue;
                        // Groups entries by the primary key of payapplyno, merging duplicates with
                        // BigDecimal::add; entries without payapplyno are dropped. The keys are
                        // later matched against payment apply entry ids.
                        Map<Object, BigDecimal> entryAmtSumMap = entryEntities.stream().filter(obj -> obj.getDynamicObject("payapplyno") != null).collect(Collectors.toMap(obj -> obj.getDynamicObject("payapplyno").getPkValue(), val -> val.getBigDecimal("thispaymentoftaxamount"), BigDecimal::add));
                        // With no apply references there is nothing to check, and no warning is
                        // shown.
                        if (entryAmtSumMap.size() == 0)
                            continue;
                        // Loads a single payment apply bill having any of the referenced entry
                        // ids, and every entry of that bill is checked; entries not referenced by
                        // this register count as zero.
                        DynamicObject payApply = BusinessDataServiceHelper.loadSingle("pmct_paymentapply", new QFilter[]{new QFilter("entryentity.id", "in", entryAmtSumMap.keySet())});
                        DynamicObjectCollection payItems = payApply.getDynamicObjectCollection("entryentity");
                        boolean isError = false;
                        for (DynamicObject payItem : payItems) {
                            BigDecimal entryPayAmount = payItem.getBigDecimal("entrypaidamount");
                            BigDecimal entryLockAmount = payItem.getBigDecimal("entrylockamount");
                            BigDecimal thispayableamount = payItem.getBigDecimal("thispayableamount");
                            DynamicObject contract = payItem.getDynamicObject("entrycontract");
                            BigDecimal thisPayAmount = entryAmtSumMap.get(payItem.getPkValue()) != null ? entryAmtSumMap.get(payItem.getPkValue()) : BigDecimal.ZERO;
                            // The locked check runs first, and the paid check only when it passes,
                            // e.g. locked 300 plus 250 against payable 500 gives 550 and a locked
                            // error; locked 100, paid 400, this 150 gives 250 and then 550, a paid
                            // error.
                            if (entryLockAmount.add(thisPayAmount).compareTo(thispayableamount) > 0) {
                                // The message names the entry's contract by its billname.
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s的“已锁定含税金额”将超出限额。", "PayRegisterOp_0", "pmgt-pmct-opplugin"), contract.getString("billname")));
                                isError = true;
                            } else if (entryPayAmount.add(thisPayAmount).compareTo(thispayableamount) > 0) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s的“已实付含税金额”将超出限额。", "PayRegisterOp_1", "pmgt-pmct-opplugin"), contract.getString("billname")));
                                isError = true;
                            }
                        }
                        // The warning appears only when no entry exceeded a limit, asking the user
                        // to confirm an irreversible payment.
                        if (!isError) {
                            addWarningMessage(dataEntity, ResManager.loadKDString("“确认付款”操作不可逆，请检查本次实付含税金额是否正确，是否确认付款？", "PayRegisterOp_2", "pmgt-pmct-opplugin"));
                        }
                    }
                }
            }
        });
    }
}
