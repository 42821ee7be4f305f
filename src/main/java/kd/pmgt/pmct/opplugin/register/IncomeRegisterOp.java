/*
 * Server-side operation plugin for the income register bill. Given an audit or unaudit key, it
 * adds or subtracts each entry row's received amounts to the linked income contract's running
 * totals, but returns early for pushed bills whose tracked sources include no income apply bill.
 * Validators check two things: on submit, that split rows of cost-controlled contracts add up to
 * the row's tax-inclusive receipt; on receipt confirmation, that locked and received amounts on
 * the source apply rows stay within the applied amount. Inside the transaction, submit, unsubmit,
 * audit and unaudit build per-contract maps of budget item amounts, one converted by project rate
 * and one unconverted, and pass them to the budget helper. After the transaction, the same four
 * keys reload each bill and write per-income-item tax-inclusive sums back through the collect item
 * helper.
 */
package kd.pmgt.pmct.opplugin.register;

import java.math.BigDecimal;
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
import kd.bos.dataentity.utils.StringUtils;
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
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

/**
 * 收款登记-服务端操作插件
 *
 */
public class IncomeRegisterOp extends AbstractReverseWritingPmctContractOp {

    /** 操作 - 确认收款 */
    private static final String OP_RECCONFIRM = "recconfirm";


    /**
     * Adds every key that the validators and transaction handlers read from the bill, so that the
     * operation's data entities are loaded with those properties before validate or
     * beginOperationTransaction reads them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> fields = args.getFieldKeys();
        fields.add("entryentity");
        fields.add("receiptoftaxamount");
        fields.add("entrycontract");
        fields.add("receiptamount");
        fields.add("sourcetype");
        fields.add("project");
        fields.add("id");
        fields.add("currency");
        fields.add("creator");
        fields.add("createtime");
        fields.add("auditor");
        fields.add("auditdate");
        fields.add("billno");
        fields.add("billname");
        fields.add("entryentity");
        fields.add("contcurrency");
        fields.add("subentryentity");
        fields.add("budgetitem");
        fields.add("contractamount");
        fields.add("receiptshareamount");
        fields.add("pushed");
        fields.add("isbillrec");
    }

    /**
     * 收款登记单据审核/反审核回写合同实际收款金额和实际收款含税金额
     * @param operationKey 操作标识
     * @param source 源单
     */
    @Override
    public void reverseWritingToContract(String operationKey, DynamicObject source) {
        // A pushed bill writes back only when bill tracking finds at least one income apply source
        // for it. Otherwise the method returns before any contract is loaded or saved.
        boolean isPush = source.getBoolean("pushed");
        if (isPush) {
            // 下推生成的单据，如果没有源单收款申请单，则不执行反写合同的逻辑
            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("pmct_incomeregister",
                    new Long[]{(Long) source.getPkValue()});
            // 获取该收款登记的源单收款申请单
            HashSet<Long> sourcePks = sourceBills.getOrDefault("pmct_incomeapply", new HashSet<>());
            if(sourcePks.isEmpty()) {
                return;
            }
        }
        DynamicObjectCollection entryEntity = source.getDynamicObjectCollection("entryentity");
        // An empty entry table skips both the contract loads and the final save.
        if (entryEntity.size() > 0) {
            // Each contract is loaded at most once per call and reused from this map. Several rows
            // on the same contract therefore accumulate on one object, and the final save writes
            // each contract once. Example: two rows on one contract with tax-inclusive amounts of
            // 100 and 50 add 150 to totalrealoftaxamount on audit.
            Map<Long, DynamicObject> contractMap = new HashMap<>(entryEntity.size());
            for (DynamicObject cont : entryEntity) {
                BigDecimal thisReceiptOfTaxAmount = NumberHelper.toBigDecimal(cont.getBigDecimal(
                        "receiptoftaxamount"));
                // Rows without a contract contribute nothing to any total.
                if (null != cont.getDynamicObject("entrycontract")) {
                    Long contractId = cont.getDynamicObject("entrycontract").getLong("id");
                    DynamicObject contract;
                    if(contractMap.containsKey(contractId)) {
                        contract = contractMap.get(contractId);
                    }else {
                        contract = BusinessDataServiceHelper
                                .loadSingle(contractId, "pmct_incontract", Stream.of("totalrealoftaxamount", "totalrealamount", "taxrate").collect(Collectors.joining(",")));
                        contractMap.put(contractId, contract);
                    }
                    BigDecimal totalRealOfTaxAmount = NumberHelper.toBigDecimal(contract.getBigDecimal("totalrealoftaxamount"));
                    BigDecimal totalRealAmount = NumberHelper.toBigDecimal(contract.get("totalrealamount"));
                    BigDecimal thisReceiptAmount = cont.getBigDecimal("receiptamount");

                    // Audit adds this bill's row amounts and unaudit subtracts the same values, so
                    // an audit followed by an unaudit restores the earlier totals. With any other
                    // key the totals are left unchanged, although the loaded contracts are still
                    // saved.
                    if (operationKey.equals("audit")) {
                        contract.set("totalrealoftaxamount", totalRealOfTaxAmount.add(thisReceiptOfTaxAmount));
                        contract.set("totalrealamount", totalRealAmount.add(thisReceiptAmount));
                    } else if (operationKey.equals("unaudit")) {
                        contract.set("totalrealoftaxamount",
                                totalRealOfTaxAmount.subtract(thisReceiptOfTaxAmount));
                        contract.set("totalrealamount", totalRealAmount.subtract(thisReceiptAmount));
                    }
                }
            }
            // Saves every contract referenced by the entry rows in one call.
            SaveServiceHelper.save(contractMap.values().toArray(new DynamicObject[]{}));
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The checks depend on the operation key. Submit runs the split-total check, and the
        // receipt-confirm key checks limits against the source income apply. Any other key adds no
        // message.
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject incomeRegBill = dataEntity.getDataEntity();
                    if (StringUtils.equals(operateKey, OperationEnum.SUBMIT.getValue())) {
                        //由收款申请单下推生成的单据无需校验
                        if (!incomeRegBill.getBoolean("pushed")) {
                            DynamicObjectCollection registInfoEntry = incomeRegBill
                                    .getDynamicObjectCollection("entryentity");
                            if (registInfoEntry == null || registInfoEntry.isEmpty()) {
                                continue;
                            }
                            // Adds at most one message per bill, stopping at the first contract
                            // row whose split total does not match.
                            incomeRegistAmountValidate(dataEntity, incomeRegBill, registInfoEntry);
                        }
                    } else if (operateKey.equals(OP_RECCONFIRM)) {
                        //已锁定及已实收含税金额加上本次实收含税金额均不得超出申请含税金额，确认收款不能逆向
                        DynamicObjectCollection entryEntities = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
                        // Sums the tax-inclusive receipt per source apply entry id. The merge
                        // function adds the amounts of rows that share a source entry, so rows of
                        // 30 and 20 pointing to the same entry become one key holding 50.
                        Map<Object, BigDecimal> entryAmtSumMap = entryEntities.stream().collect(
                                 Collectors.toMap(obj -> obj.getLong("sourceentryid"), val -> val.getBigDecimal("receiptoftaxamount"), BigDecimal::add)
                        );
                        // Loads the single income apply bill holding any of those entry ids. Every
                        // one of its entry rows is then checked, not only the rows this register
                        // refers to.
                        DynamicObject payApply = BusinessDataServiceHelper.loadSingle("pmct_incomeapply",
                                new QFilter[] {new QFilter("entryentity.id", "in", entryAmtSumMap.keySet())});
                        DynamicObjectCollection payItems = payApply.getDynamicObjectCollection("entryentity");
                        boolean isError = false;
                        for (DynamicObject payItem : payItems) {
                            BigDecimal entryPayAmount = payItem.getBigDecimal("entryrecamount");
                            BigDecimal entryLockAmount = payItem.getBigDecimal("entrylockamount");
                            BigDecimal thispayableamount = payItem.getBigDecimal("applyoftaxamount");
                            DynamicObject contract = payItem.getDynamicObject("entrycontract");
                            // 本次实收含税金额
                            BigDecimal thisPayAmount = entryAmtSumMap.get(payItem.getPkValue()) != null ? entryAmtSumMap.get(payItem.getPkValue()) : BigDecimal.ZERO;
                            // The locked limit is tested first, so a row that exceeds both limits
                            // reports only the locked message. Example: applied 100, locked 60 and
                            // this receipt 50 gives 110, which is an error. With locked 40 and
                            // received 70, the locked test passes at 90 and the received test
                            // fails at 120.
                            if (entryLockAmount.add(thisPayAmount).compareTo(thispayableamount) > 0) {
                                addErrorMessage(dataEntity, String.format(ResManager
                                        .loadKDString("%s的“已锁定含税金额”将超出限额。", "IncomeRegisterOp_2",
                                                "pmgt-pmct-opplugin", new Object[0]), contract.getString("billname")));
                                isError = true;
                            } else if (entryPayAmount.add(thisPayAmount).compareTo(thispayableamount) > 0) {
                                addErrorMessage(dataEntity, String.format(ResManager
                                        .loadKDString("%s的“已实收含税金额”将超出限额。", "IncomeRegisterOp_3",
                                                "pmgt-pmct-opplugin", new Object[0]), contract.getString("billname")));
                                isError = true;
                                }
                        }
                        // The warning that the operation cannot be undone is shown only when no
                        // row exceeded a limit.
                        if (!isError) {
                            addWarningMessage(dataEntity, ResManager
                                            .loadKDString("“确认收款”操作不可逆，请检查本次实收含税金额是否正确，是否确认收款？",
                                                          "IncomeRegisterOp_5", "pmgt-pmct-opplugin", new Object[0]));
                        }
                    }
                }
            }

            // Returns true after adding one message for the first contract row whose non-zero
            // split amounts do not sum to the row's tax-inclusive receipt. Rows not under project
            // cost control are never compared. Example: a receipt of 100 with splits of 60 and 30
            // totals 90, so the message is added.
            private boolean incomeRegistAmountValidate(ExtendedDataEntity dataEntity, DynamicObject bill,
                    DynamicObjectCollection infoEntry) {
                for (DynamicObject contractEntryRow : infoEntry) {
                    boolean projectCostControl = this.isProjectCostControl(bill, contractEntryRow);
                    if (projectCostControl) {
                        DynamicObjectCollection incomeSplitEntry =  contractEntryRow.getDynamicObjectCollection("subentryentity");
                        BigDecimal curSplitTotalAmount = BigDecimal.ZERO;
                        for (DynamicObject entry : incomeSplitEntry) {
                            //本次实收分摊金额
                            BigDecimal curSplitAmount = entry.getBigDecimal("receiptshareamount");
                            if (curSplitAmount.compareTo(BigDecimal.ZERO) != 0) {
                                curSplitTotalAmount = curSplitTotalAmount.add(curSplitAmount);
                            }
                        }
                        BigDecimal curReceiptTotal = contractEntryRow.getBigDecimal("receiptoftaxamount");
                        // compareTo ignores scale, so 100.00 and 100 count as equal here, which
                        // BigDecimal.equals would not do.
                        if (curReceiptTotal.compareTo(curSplitTotalAmount) != 0) {
                            this.addMessage(dataEntity, ResManager
                                    .loadKDString("提交失败，“收款分摊”的“本次实收分摊金额”总计应等于“收款信息”的“本次实收含税总金额”。", "IncomeRegisterOp_1",
                                            "pmgt-pmct-opplugin", new Object[0]));
                            return true;
                        }
                    }
                }
                return false;
            }

            // Returns false when the row has no split rows. For a multi-period settlement contract
            // it uses the bill's project; if the bill has none, it uses the projects of the split
            // rows' budget items. Any other contract uses its own project. The result is true when
            // a matching project approval has projectcostcontrol set.
            private boolean isProjectCostControl(DynamicObject bill, DynamicObject contractEntry) {
                DynamicObject contract = contractEntry.getDynamicObject("entrycontract");
                contract = BusinessDataServiceHelper.loadSingle("pmct_incontract",
                        "multipartsettlement,project",
                        new QFilter[]{new QFilter("id",  "=",  contract.getPkValue())});
                DynamicObjectCollection entryEntity = contractEntry.getDynamicObjectCollection("subentryentity");
                if (entryEntity.isEmpty()) {
                    return false;
                }
                boolean multipartSettlement = contract.getBoolean("multipartsettlement");
                if(multipartSettlement) {
                    DynamicObject project = bill.getDynamicObject("project");
                    if (project != null) {
                        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                                "projectcostcontrol", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                        // For a single project, only the first approval returned is consulted.
                        if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                            return true;
                        }
                    }else {
                        // Collects the distinct project ids of the split rows' budget items. Rows
                        // without a budget item add nothing.
                        Set<Object> proIdSet = new HashSet<>(entryEntity.size());
                        for (DynamicObject entry : entryEntity) {
                            //预算项目
                            DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
                            if (budgetItem != null) {
                                DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                                proIdSet.add(budgetProject.getPkValue());
                            }
                        }
                        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                                "projectcostcontrol", new QFilter[]{new QFilter("pro", "in", proIdSet)});
                        // One approval with cost control enabled among those projects is enough to
                        // return true.
                        for (DynamicObject proApp : proApps) {
                            boolean projectCostControl = proApp.getBoolean("projectcostcontrol");
                            if (projectCostControl) {
                                return true;
                            }
                        }
                    }
                }else {
                    DynamicObject contPro = contract.getDynamicObject("project");
                    if (contPro != null) {
                        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                                "projectcostcontrol", new QFilter[]{new QFilter("pro", "=", contPro.getPkValue())});
                        if (proApps != null && proApps.length > 0 && proApps[0].getBoolean("projectcostcontrol")) {
                            return true;
                        }
                    }
                }
                return false;
            }

        });
    }

    /**
     * For submit, unsubmit, audit and unaudit, posts budget execution amounts inside the
     * transaction. On audit it also marks pushed bills as received; other keys run only the parent
     * step.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();
        DynamicObject[] dataEntities = args.getDataEntities();
        if (StringUtils.equals(operationKey, "submit") || StringUtils.equals(operationKey, "unsubmit")
                || StringUtils.equals(operationKey, "audit") || StringUtils.equals(operationKey, "unaudit")) {
            updateBudgetData(dataEntities, operationKey);
            for (DynamicObject dataEntity : dataEntities) {
                boolean isPush = dataEntity.getBoolean("pushed");
                if ("audit".equals(operationKey) && isPush) {
                    // Set on the in-memory entity. endOperationTransaction sets it again on audit
                    // for every bill, pushed or not.
                    dataEntity.set("isbillrec", true);
                }
            }
        }
    }

    /**
     * 更新项目的预算执行额的拆分金额和合同的预算执行额为拆分的预算项目金额
     * @param entities 单据数据包
     * @param operationKey 操作
     */
    protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
        // Each bill gets fresh maps, so amounts from different bills never mix. All map keys are
        // the contract id as a string, which merges the rows of one contract.
        for (DynamicObject incomeBill : entities) {
            DynamicObject project = incomeBill.getDynamicObject("project");
            DynamicObjectCollection contractEntrys = incomeBill.getDynamicObjectCollection("entryentity");
            // 收款登记单下的所有合同及其币别
            Map<String, DynamicObject> contractCurrencyMap = new HashMap<>(16);
            // 根据合同，再按项目维度汇总预算项目的金额
            Map<String, Map<String, BigDecimal>> contractToProAmountMap = new HashMap<>(16);
            // 合同维度的预算项目的金额
            Map<String, Map<String, BigDecimal>> contractToContAmountMap = new HashMap<>(16);
            for (DynamicObject contractEntryRow : contractEntrys) {
                DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
                // Reloads the full contract to obtain its currency and to give the exchange rate
                // helper the whole contract.
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
                // 记录合同及其币别
                contractCurrencyMap.put(contract.getPkValue().toString(), contract.getDynamicObject("currency"));
                // 项目维度补充预算台账
                if (project != null) {
                    // With a bill-level project, one rate taken from that project's first approval
                    // converts all split amounts of the row. If no approval exists, the row adds
                    // nothing to the project-side map.
                    DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                            "projectcostcontrol,org,currencyfield",
                            new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                    if (proApps != null && proApps.length > 0) {
                        BigDecimal exchangeRate = BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApps[0]);
                        this.buildBudgetAmountMap(contractToProAmountMap, contractEntryRow, exchangeRate);
                    }
                } else {
                    // 没有选项目，按合同维度收款时选择的项目
                    Set<Object> proIdSet = getProIdSet(incomeBill, contractEntryRow);
                    this.buildBudgetAmountMap(contractToProAmountMap, contractEntryRow, proIdSet);
                }

                // 合同维度预算台账
                this.buildBudgetAmountMap(contractToContAmountMap, contractEntryRow, BigDecimal.ONE);
            }

            // Calls the budget helper once per distinct contract, passing that contract's two
            // maps. Only the submit and audit builders carry bill number, name and creator, and
            // only audit adds the auditor and audit date.
            for (Map.Entry<String, DynamicObject> entry : contractCurrencyMap.entrySet()) {
                String contractId = entry.getKey();
                DynamicObject contCurrency = entry.getValue();
                Map<String, BigDecimal> projectAmountMap = contractToProAmountMap.get(contractId);
                Map<String, BigDecimal> contractAmountMap = contractToContAmountMap.get(contractId);
                if (StringUtils.equals(operationKey, "submit")) {
                    PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_incomeregister")
                            .billNo(incomeBill.getString("billno"))
                            .billName(incomeBill.getString("billname"))
                            .creator(incomeBill.getDynamicObject("creator"))
                            .createDate(incomeBill.getDate("createtime"))
                            .id(incomeBill.getLong("id"))
                            .contractId(contractId)
                            .amountType(PerformAmountTypeEnum.ACTUAL_INCOME)
                            .contractCurrency(contCurrency)
                            .build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "unsubmit")) {
                    PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_incomeregister")
                            .id(incomeBill.getLong("id"))
                            .contractId(contractId)
                            .amountType(PerformAmountTypeEnum.ACTUAL_INCOME)
                            .build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "audit")) {
                    PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_incomeregister")
                            .billNo(incomeBill.getString("billno"))
                            .billName(incomeBill.getString("billname"))
                            .creator(incomeBill.getDynamicObject("creator"))
                            .createDate(incomeBill.getDate("createtime"))
                            .auditor(incomeBill.getDynamicObject("auditor"))
                            .auditDate(incomeBill.getDate("auditdate"))
                            .id(incomeBill.getLong("id"))
                            .contractId(contractId)
                            .amountType(PerformAmountTypeEnum.ACTUAL_INCOME)
                            .build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "unaudit")) {
                    // Unaudit passes the identifiers directly instead of a built PerformBillInfo.
                    BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap,
                            "pmct_incomeregister", incomeBill.getLong("id"),
                            contractId, PerformAmountTypeEnum.ACTUAL_INCOME);
                }
            }
        }
    }

    /**
     * For a multi-period settlement contract, returns the budget item projects of the split rows,
     * but only when the bill has no project; otherwise the set stays empty. For any other contract
     * it returns the contract's project when one is set.
     */
    private Set<Object> getProIdSet(DynamicObject incomeBill, DynamicObject contractEntryRow) {
        Set<Object> proIdSet = new HashSet<>(1);
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        // 查询合同上是否选中了多期结算和合同上的项目几个字段
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        if(multipartSettlement) {
            DynamicObject project = incomeBill.getDynamicObject("project");
            if (project == null) {
                DynamicObjectCollection entryEntity = contractEntryRow.getDynamicObjectCollection("subentryentity");
                proIdSet = new HashSet<>(entryEntity.size());
                for (DynamicObject entry : entryEntity) {
                    //预算项目
                    DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
                    if (budgetItem != null) {
                        DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                        proIdSet.add(budgetProject.getPkValue());
                    }
                }
            }
        }else {
            DynamicObject contPro = contract.getDynamicObject("project");
            if (contPro != null) {
                proIdSet.add(contPro.getPkValue());
            }
        }
        return proIdSet;
    }

    /**
     * Adds the row's non-zero split amounts into the contract's inner map, keyed by budget item id
     * string, converting each with the rate of its budget item's project. When no approval matches
     * the given projects, every project in the set gets rate 1, and a project missing from the
     * rate map also falls back to 1. Example: a split of 200 at rate 0.5 adds 100.
     */
    protected void buildBudgetAmountMap(Map<String, Map<String, BigDecimal>> contractToAmountMap,
                                        DynamicObject contractEntryRow, Set<Object> proIdSet) {
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                "pro,org,currencyfield", new QFilter[]{new QFilter("pro", "in", proIdSet)});
        // 项目信息ID：汇率
        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(16);
        if (proApps != null && proApps.length > 0) {
            for (DynamicObject proApp : proApps) {
                BigDecimal exchangeRate = BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApp);
                DynamicObject pro = proApp.getDynamicObject("pro");
                exchangeRateMap.put(pro.getPkValue(), exchangeRate);
            }
        } else {
            // 没有立项数据时汇率按1处理
            for (Object proId : proIdSet) {
                exchangeRateMap.put(proId, BigDecimal.ONE);
            }
        }

        DynamicObjectCollection entryentity = contractEntryRow.getDynamicObjectCollection("subentryentity");
        // Existing totals for the contract are reused, so several rows of the same contract
        // accumulate instead of overwriting each other.
        Map<String, BigDecimal> budgetAmountMap = contractToAmountMap.get(contract.getPkValue().toString());
        if (budgetAmountMap == null) {
            budgetAmountMap = new HashMap<>(16);
        }
        for (DynamicObject entry : entryentity) {
            // 本次实收分摊金额
            BigDecimal amount = entry.getBigDecimal("receiptshareamount");
            // 预算项目
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                DynamicObject project = budget.getDynamicObject("project");
                budgetAmountMap.put(budget.getPkValue().toString(),
                        budgetAmount.add(amount.multiply(exchangeRateMap.getOrDefault(project.getPkValue(), BigDecimal.ONE))));
            }
        }
        contractToAmountMap.put(contract.getPkValue().toString(), budgetAmountMap);
    }

    /**
     * Same accumulation as the set-based overload, but one rate applies to every split row.
     * Example: rate 1 with splits of 40 and 60 on one budget item stores 100 under that item.
     */
    protected void buildBudgetAmountMap(Map<String, Map<String, BigDecimal>> contractToAmountMap,
                                        DynamicObject contractEntryRow, BigDecimal exchangeRate) {
        // 此合同
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");

        Map<String, BigDecimal> budgetAmountMap = contractToAmountMap.get(contract.getPkValue().toString());
        if (budgetAmountMap == null) {
            budgetAmountMap = new HashMap<>(16);
        }

        DynamicObjectCollection entryentity = contractEntryRow.getDynamicObjectCollection("subentryentity");
        // 该行汇总值
        for (DynamicObject entry : entryentity) {
            // 本次实收分摊金额
            BigDecimal amount = entry.getBigDecimal("receiptshareamount");
            // 预算项目
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            // 没有预算项目或金额为零时不汇总
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                // Amounts for the same budget item across rows and calls are summed, not replaced.
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }
                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
            }
        }
        contractToAmountMap.put(contract.getPkValue().toString(), budgetAmountMap);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if ("submit".equals(operationKey) || "unsubmit".equals(operationKey) ||
                "audit".equals(operationKey) || "unaudit".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObject incomeRegisterObj = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
                                                                "pmct_incomeregister");
                DynamicObjectCollection entryColl = incomeRegisterObj.getDynamicObjectCollection("entryentity");
                Map<Object, BigDecimal> entryAmtSumMap = getEntryAmtSumMap(entryColl);
                ContractCollectItemHelper.writeBackToCollectItemForIncomeRegister(operationKey, entryAmtSumMap);
                if ("audit".equals(operationKey)) {
                    // Every audited bill is marked as received here, whether or not it was pushed.
                    dataEntity.set("isbillrec", true);
                }
            }
        }
    }

    /**
     * Sums tax-inclusive receipts by income item id. Rows without an income item, or with a
     * receipt of zero or less, are left out. Example: rows of 80 and 20 on one item and -10 on
     * another yield a single entry of 100.
     */
    private Map<Object, BigDecimal> getEntryAmtSumMap(DynamicObjectCollection entryColl) {
        Map<Object, BigDecimal> entryAmtSumMap = new HashMap<>(entryColl.size());
        for (DynamicObject entry : entryColl) {
            DynamicObject incomeItemObj = entry.getDynamicObject("incomeitem");
            BigDecimal receiptOfTaxAmt = entry.getBigDecimal("receiptoftaxamount");
            if (null != incomeItemObj && receiptOfTaxAmt.compareTo(BigDecimal.ZERO) > 0) {
                if (entryAmtSumMap.containsKey(incomeItemObj.getPkValue())) {
                    entryAmtSumMap.put(incomeItemObj.getPkValue(),
                                       entryAmtSumMap.get(incomeItemObj.getPkValue()).add(receiptOfTaxAmt));
                } else {
                    entryAmtSumMap.put(incomeItemObj.getPkValue(), receiptOfTaxAmt);
                }

            }
        }
        return entryAmtSumMap;
    }

}
