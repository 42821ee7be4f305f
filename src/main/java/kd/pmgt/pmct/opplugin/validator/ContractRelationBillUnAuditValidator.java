/*
 * Checks the unaudit operation on audited contract-related bills: contract revisions, change
 * bills, claim bills and add agreements, on either the payment or the income side. It adds an
 * error to each bill whose reversal would conflict with business that already happened. validate
 * reloads each checked bill and calls checkExistNewData first, and goes on to checkPlanItemList
 * only when no newer bill on the same contract turned up. checkPlanItemList chooses the entry
 * collections and field keys from the contract's pay direction and the bill's form id, then passes
 * them to the listing check against contract settlements and to the plan-item checks on amounts,
 * references and downstream bills. The class has no fields, and every result is reported through
 * addErrorMessage on the entity being checked.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class ContractRelationBillUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The whole check is tied to the unaudit operate key; under any other operation key
        // validate adds no errors.
        String key = this.getOperateKey();
        if (StringUtils.equals(key, OperationEnum.UNAUDIT.getValue())) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                // Only bills whose billstatus equals the checked value are examined; bills in any
                // other status pass this validator untouched.
                if (StatusEnum.CHECKED.getValue().equals(bill.getString("billstatus"))) {
                    String curFormId = bill.getDataEntityType().getName();
                    // Reloads the full bill by primary key and form id so that entry collections
                    // outside the operation's field set can be read. Only the local variable is
                    // replaced: dataEntity still holds the operation's copy, which later checks
                    // read for isneedsettle and auditdate.
                    bill = BusinessDataServiceHelper.loadSingle(Long.parseLong(bill.getPkValue().toString()), curFormId);
                    // 1.判断是否存在新单据
                    if (checkExistNewData(dataEntity, bill)) {
                        // A newer bill has already produced its own error, so the plan and listing
                        // checks are skipped for this bill and it gets no further messages.
                        continue;
                    }
                    // 2.判断计划条目是否有业务发生
                    checkPlanItemList(dataEntity, bill, curFormId);
                }
            }
        }
    }

    /**
     * @param dataEntity 当前单据
     * @param bill       当前单据
     * @Description 2.判断计划条目是否有业务发生
     * @return: void
     */
    private void checkPlanItemList(ExtendedDataEntity dataEntity, DynamicObject bill, String curFormId) {
        // Starts empty so that a form id matching none of the branches below leaves no plan rows.
        // The plan checks then take their no-plan path, which queries items by contract instead.
        DynamicObjectCollection planEntry = new DynamicObjectCollection();
        // 获取收付方向
        DynamicObject contract = bill.getDynamicObject("contract");
        // The bill must carry a contract, because its primary key is read without a null check;
        // the contract template is reloaded only to read paydirection.
        contract = BusinessDataServiceHelper.loadSingle(Long.parseLong(contract.getPkValue().toString()), "pmct_contracttpl");
        String payDirection = contract.getString("paydirection");
        List<DynamicObject> newInventoryList = new ArrayList<>(16); //新增清单
        List<DynamicObject> priceChangeList = new ArrayList<>(16); //单价变更清单
        List<DynamicObject> numberChangeList = new ArrayList<>(16); //数量变更清单
        // cardEntry stays null for contract revisions, which have no card entries, so the listing
        // check below is skipped for them; subBillType stays empty for the same forms.
        DynamicObjectCollection cardEntry = null;
        String subBillType = "";
        String planSourceIdKey = null;
        boolean isSettle = false;

        // Choose the entry keys by direction and form. For example, an outward contract with form
        // pmct_outclaimbill reads kapianentry cards, classifies rows by subclaimtype, takes plans
        // from claimpayplanentry and also reads issettle.
        if (StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)) {
            if (StringUtils.equals("pmct_contractrevision", curFormId)) {
                planEntry = bill.getDynamicObjectCollection("outcontpayplanentry");
                planSourceIdKey = "payplansourceid";
            } else if (StringUtils.equals("pmct_outcontractrevision", curFormId)) {
                cardEntry = bill.getDynamicObjectCollection("kapianentry");
                subBillType = "subchangetype";
                planEntry = bill.getDynamicObjectCollection("changepayplanentry");
                planSourceIdKey = "payplansourceid";
            } else if (StringUtils.equals("pmct_outclaimbill", curFormId)) {
                cardEntry = bill.getDynamicObjectCollection("kapianentry");
                subBillType = "subclaimtype";
                planEntry = bill.getDynamicObjectCollection("claimpayplanentry");
                planSourceIdKey = "payplansourceid";
                isSettle = bill.getBoolean("issettle");
            } else if (StringUtils.equals("pmct_outaddagreement", curFormId)) {
                cardEntry = bill.getDynamicObjectCollection("cardentry");
                subBillType = "subaddtype";
                planEntry = bill.getDynamicObjectCollection("payplanentry");
                planSourceIdKey = "payplansourceid";
            }
        } else {
            if (StringUtils.equals("pmct_contractrevision", curFormId)) {
                planEntry = bill.getDynamicObjectCollection("incontpayplanentry");
                planSourceIdKey = "incomeplansourceid";
            } else if (StringUtils.equals("pmct_incontractrevision", curFormId)) {
                cardEntry = bill.getDynamicObjectCollection("kapianentry");
                subBillType = "subchangetype";
                planEntry = bill.getDynamicObjectCollection("incomeplanentry");
                planSourceIdKey = "incomeplansourceid";
            } else if (StringUtils.equals("pmct_inclaimbill", curFormId)) {
                cardEntry = bill.getDynamicObjectCollection("kapianentry");
                subBillType = "subclaimtype";
                planEntry = bill.getDynamicObjectCollection("claimincomeplanentry");
                isSettle = bill.getBoolean("issettle");
                planSourceIdKey = "incomeplansourceid";
            } else if (StringUtils.equals("pmct_inaddagreement", curFormId)) {
                cardEntry = bill.getDynamicObjectCollection("cardentry");
                subBillType = "subaddtype";
                planEntry = bill.getDynamicObjectCollection("incomeplanentry");
                planSourceIdKey = "incomeplansourceid";
            }
        }

        if (isSettle) {
            // 已结算的索赔单无法反审核
            String msg = ResManager.loadKDString("已结算的索赔单无法反审核。", "ContractRelationBillUnAuditValidator_21", "pmgt-pmct-opplugin");
            // The error is added but the method keeps going, so a settled claim bill still
            // collects any listing and plan errors as well.
            addErrorMessage(dataEntity, msg);
        }

        if (cardEntry != null && cardEntry.size() > 0) {
            // Copied to a local so the stream lambdas below can capture it.
            String billType = subBillType;
            boolean contractListingFlag = false; // 清单分录是否存在数据标记
            for (DynamicObject cardObject : cardEntry) {
                DynamicObjectCollection inventoryEntry = cardObject.getDynamicObjectCollection("entryentity");  // 新增清单分录
                // One row can land in more than one list: a row with newlistingid above zero and a
                // type of 0 or 1 goes both into newInventoryList and into a change list.
                if (inventoryEntry != null && inventoryEntry.size() > 0) {
                    // 过滤出存在关联清单的新增分录
                    newInventoryList.addAll(inventoryEntry.stream().filter(o -> o.getLong("newlistingid") > 0).collect(Collectors.toList()));
                    // 过滤出数量变更类型分录
                    numberChangeList.addAll(inventoryEntry.stream().filter(o -> o.getString(billType).equals("0")).collect(Collectors.toList()));
                    // 过滤出单价变更类型分录
                    priceChangeList.addAll(inventoryEntry.stream().filter(o -> o.getString(billType).equals("1")).collect(Collectors.toList()));
                    // Set as soon as any card has rows, even when all three lists stay empty; the
                    // settlement query in checkContractListing then still runs.
                    contractListingFlag = true;
                }
            }
            if (contractListingFlag) {
                checkContractListing(dataEntity, contract, newInventoryList, priceChangeList, numberChangeList);
            }
        }

        // 合同付款条目集合
        if (StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)) {
            // Amounts and references are checked first, then downstream bills; both methods add
            // errors independently, so a bill can receive messages from both.
            checkPayPlanItem(dataEntity, bill, planEntry, curFormId);
            checkPayPlanItemTargetBill(dataEntity, planEntry, curFormId, planSourceIdKey);
        }
        // 合同收款条目集合
        else {
            checkCollectionPlanItem(dataEntity, bill, planEntry, curFormId);
            checkCollectionPlanItemTargetBill(dataEntity, planEntry, curFormId, planSourceIdKey);
        }
    }

    /**
     * Blocks unaudit when a contract pay item behind this bill's plan rows has already been
     * referenced or pushed to downstream bills, as tracked by the BOTP tracker on
     * pmbs_contractpayitembook.
     */
    private void checkPayPlanItemTargetBill(ExtendedDataEntity dataEntity, DynamicObjectCollection planEntry, String curFormId, String planSourceIdKey) {
        if (StringUtils.equals("pmct_outclaimbill", curFormId) && !dataEntity.getDataEntity().getBoolean("isneedsettle")) {
            QFilter filter = new QFilter("payplanentryid", "=", dataEntity.getDataEntity().getPkValue())
                    .and("autogenerated", "=", Boolean.TRUE);
            DynamicObject payItem = BusinessDataServiceHelper.loadSingle("pmbs_contractpayitem", "", new QFilter[]{filter});
            if (payItem != null) {
                String payItemName = payItem.getString("name");
                Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills("pmbs_contractpayitembook", new Long[]{payItem.getLong("id")});
                if (!targetBillIds.isEmpty()) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("条目名称：%s已引用或下推，无法反审核。", "ContractRelationBillUnAuditValidator_22", "pmgt-pmct-opplugin"), payItemName));
                }
            }
        } else {
            // Other forms take item ids from conpayitemid for contract revisions and from
            // conplanitemid for the rest. Long.parseLong throws on an empty value, so every plan
            // row must carry an item id here.
            List<Long> itemIds = new ArrayList<>(16);
            for (DynamicObject plan : planEntry) {
                Long itemId = Long.parseLong(StringUtils.equals("pmct_contractrevision", curFormId) ? plan.getString("conpayitemid") : plan.getString("conplanitemid"));
                itemIds.add(itemId);
            }
            // Sized to the id count so that, with no plan rows, the length stays zero and the
            // per-row loop below adds nothing.
            DynamicObject[] contractPayItems = new DynamicObject[itemIds.size()];
            if (itemIds.size() > 0) {
                contractPayItems = BusinessDataServiceHelper.load(itemIds.toArray(), EntityMetadataCache.getDataEntityType("pmbs_contractpayitem"));
            }
            for (DynamicObject plan : planEntry) {
                long itemId = Long.parseLong(StringUtils.equals("pmct_contractrevision", curFormId) ? plan.getString("conpayitemid") : plan.getString("conplanitemid")); //合同付款条目id
                if (contractPayItems.length > 0) {
                    // Linear search by primary key; a plan row whose item did not load is skipped
                    // without error.
                    Optional<DynamicObject> first = Arrays.stream(contractPayItems).filter(o -> itemId == Long.parseLong(o.getPkValue().toString())).findFirst();
                    if (!first.isPresent()) {
                        continue;
                    }
                    DynamicObject item = first.get();
                    String itemName = item.getString("name");
                    String planSourceId = plan.getString(planSourceIdKey);
                    Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills("pmbs_contractpayitembook", new Long[]{item.getLong("id")});
                    if (!targetBillIds.isEmpty()) {
                        // A row without a source id is a plan added by this bill, so any
                        // downstream bill blocks unaudit. A row with a source id was carried over
                        // from an earlier plan and blocks only when a downstream bill was created
                        // after this bill's audit time.
                        if (StringUtils.isEmpty(planSourceId)) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("条目名称：%s 该计划已经被引用或下推，不能反审核。", "ContractRelationBillUnAuditValidator_19", "pmgt-pmct-opplugin"), itemName));
                        } else {
                            // 当前单据审核日期
                            Date auditDate = dataEntity.getDataEntity().getDate("auditdate");
                            for (Map.Entry<String, HashSet<Long>> targetBillId : targetBillIds.entrySet()) {
                                String billKey = targetBillId.getKey();
                                HashSet<Long> targetIdsByBill = targetBillId.getValue();
                                for (Long billId : targetIdsByBill) {
                                    // Each target bill is loaded one by one using the form key
                                    // from the tracker map.
                                    DynamicObject targetBill = BusinessDataServiceHelper.loadSingle(billId, billKey);
                                    // 获取创建时间
                                    Date targetCreateTime = targetBill.getDate("createtime");

                                    // 下游单据在当前单据审核之后创建时，阻止反审核
                                    if (auditDate.getTime() < targetCreateTime.getTime()) {
                                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("条目名称：%s 该计划已经被引用或下推，不能反审核。",
                                                        "ContractRelationBillUnAuditValidator_19", "pmgt-pmct-opplugin"), itemName));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Income-side counterpart of checkPayPlanItemTargetBill, using collect items and the
     * pmbs_contractcolitembook tracker.
     */
    private void checkCollectionPlanItemTargetBill(ExtendedDataEntity dataEntity, DynamicObjectCollection planEntry, String curFormId, String planSourceIdKey) {
        if (StringUtils.equals("pmct_inclaimbill", curFormId) && !dataEntity.getDataEntity().getBoolean("isneedsettle")) {
            QFilter filter = new QFilter("sourcebill", "=", dataEntity.getDataEntity().getPkValue())
                    .and("autogenerated", "=", Boolean.TRUE);
            DynamicObject collectionItem = BusinessDataServiceHelper.loadSingle("pmbs_contractcollectitem", "", new QFilter[]{filter});
            if (collectionItem != null) {
                String payItemName = collectionItem.getString("name");
                Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills("pmbs_contractcolitembook", new Long[]{collectionItem.getLong("id")});
                if (!targetBillIds.isEmpty()) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("条目名称：%s 该计划已经被引用或下推，不能反审核。", "ContractRelationBillUnAuditValidator_19", "pmgt-pmct-opplugin"), payItemName));
                }
            }
        } else {
            List<Long> itemIds = new ArrayList<>(16);
            for (DynamicObject plan : planEntry) {
                // Contract revisions take the id from conincomeitemid and other forms from
                // conplanitemid; an empty value throws in parseLong.
                Long itemId = Long.parseLong(StringUtils.equals("pmct_contractrevision", curFormId) ? plan.getString("conincomeitemid") : plan.getString("conplanitemid"));
                itemIds.add(itemId);
            }
            DynamicObject[] collectItems = new DynamicObject[itemIds.size()];
            if (itemIds.size() > 0) {
                collectItems = BusinessDataServiceHelper.load(itemIds.toArray(), EntityMetadataCache.getDataEntityType("pmbs_contractcollectitem"));
            }
            for (DynamicObject plan : planEntry) {
                Long itemId = Long.parseLong(StringUtils.equals("pmct_contractrevision", curFormId) ? plan.getString("conincomeitemid") : plan.getString("conplanitemid"));
                if (collectItems != null && collectItems.length > 0) {
                    // itemId is a boxed Long and the parsed key is boxed too, so equals compares
                    // the numeric values.
                    Optional<DynamicObject> first = Arrays.stream(collectItems).filter(o -> itemId.equals(Long.parseLong(o.getPkValue().toString()))).findFirst();
                    if (!first.isPresent()) {
                        continue;
                    }
                    DynamicObject item = first.get();
                    String itemName = item.getString("name");
                    String planSourceId = plan.getString(planSourceIdKey);
                    Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills("pmbs_contractcolitembook", new Long[]{item.getLong("id")});
                    if (!targetBillIds.isEmpty()) {
                        // Same rule as the pay side: rows added by this bill are blocked by any
                        // downstream bill, while carried-over rows are blocked only by downstream
                        // bills created after the audit time.
                        if (StringUtils.isEmpty(planSourceId)) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("条目名称：%s 该计划已经被引用或下推，不能反审核。", "ContractRelationBillUnAuditValidator_19", "pmgt-pmct-opplugin"), itemName));
                        } else {
                            // 当前单据审核日期
                            Date auditDate = dataEntity.getDataEntity().getDate("auditdate");
                            for (Map.Entry<String, HashSet<Long>> targetBillId : targetBillIds.entrySet()) {
                                String billKey = targetBillId.getKey();
                                HashSet<Long> targetIdsByBill = targetBillId.getValue();
                                for (Long billId : targetIdsByBill) {
                                    DynamicObject targetBill = BusinessDataServiceHelper.loadSingle(billId, billKey);
                                    // 获取创建时间
                                    Date targetCreateTime = targetBill.getDate("createtime");

                                    // 下游单据在当前单据审核之后创建时，阻止反审核
                                    if (auditDate.getTime() < targetCreateTime.getTime()) {
                                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("条目名称：%s 该计划已经被引用或下推，不能反审核。",
                                                        "ContractRelationBillUnAuditValidator_19", "pmgt-pmct-opplugin"), itemName));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Blocks unaudit when listings that this bill added or changed have already been settled under
     * the contract. Every settlement listing row is gathered into one map keyed by listing primary
     * key and then compared with the three lists.
     */
    private void checkContractListing(ExtendedDataEntity dataEntity, DynamicObject contract, List<DynamicObject> newInventoryList, List<DynamicObject> priceChangeList, List<DynamicObject> numberChangeList) {
        QFilter onListFilter = new QFilter("isonlist", "=", Boolean.TRUE);
        // Only settlements of this contract with isonlist set are considered; the settlement form
        // is chosen from the contract's pay direction.
        QFilter contractFilter = new QFilter("contract", "=", Long.parseLong(contract.getPkValue().toString()));
        String contractSettleFormId = "pmct_incontract_settle";
        if (PayDirectionEnum.OUT.getValue().equals(contract.get("paydirection"))) {
            contractSettleFormId = "pmct_outcontract_settle";
        }
        // Loads ids only; the full settlements are loaded again below by id to reach their nested
        // entries.
        DynamicObject[] contractSettles = BusinessDataServiceHelper.load(contractSettleFormId,
                "id", new QFilter[]{contractFilter, onListFilter});
        // With no listing-based settlement nothing can have been settled, so no listing error is
        // possible.
        if (contractSettles.length == 0) {
            return;
        }
        Map<Object, DynamicObject> contractListingMap = new HashMap<>(16);
        //获取合同结算id集合
        Object[] contractSettleIds = Arrays.stream(contractSettles).map(DataEntityBase::getPkValue).collect(Collectors.toList()).toArray();
        if (contractSettleIds.length == 0) {
            return;
        }
        // Full load gives access to listmodelentry and its nested listentry rows.
        contractSettles = BusinessDataServiceHelper.load(contractSettleIds, EntityMetadataCache.getDataEntityType(contractSettleFormId));
        // 根据数据获取合同结算单的全部清单
        for (DynamicObject contractSettle : contractSettles) {
            DynamicObjectCollection listModelCollection = contractSettle.getDynamicObjectCollection("listmodelentry");
            if (listModelCollection == null || listModelCollection.size() == 0) {
                continue;
            }
            for (DynamicObject listModel : listModelCollection) {
                DynamicObjectCollection listEntry = listModel.getDynamicObjectCollection("listentry");
                if (listEntry == null || listEntry.size() == 0) {
                    continue;
                }
                for (DynamicObject listObject : listEntry) {
                    // Rows without a listing are skipped, and for a listing that appears more than
                    // once the first row found in load order is kept.
                    if (listObject.getDynamicObject("listing") == null || contractListingMap.containsKey(listObject.getDynamicObject("listing").getPkValue())) {
                        continue;
                    }
                    contractListingMap.put(listObject.getDynamicObject("listing").getPkValue(), listObject);
                }
            }
        }
        if (contractListingMap.size() == 0) {
            return;
        }
        // 新增清单的情况
        if (newInventoryList.size() > 0) {
            for (DynamicObject cardObject : newInventoryList) {
                // A new listing that appears in any settlement row means settlement has already
                // started on it.
                Object inventoryId = cardObject.getLong("newlistingid");
                DynamicObject contractListingSettle = contractListingMap.get(inventoryId);
                if (contractListingSettle != null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("反审核失败，明细清单%s已经开始结算。", "ContractRelationBillUnAuditValidator_1", "pmgt-pmct-opplugin"), cardObject.getString("listnumber")));
                }
            }
        }
        // 数量变更的情况
        if (numberChangeList.size() > 0) {
            for (DynamicObject inventory : numberChangeList) {
                DynamicObject contractList = inventory.getDynamicObject("listid");
                if (contractList == null) {
                    continue;
                }
                DynamicObject contractListingSettle = contractListingMap.get(contractList.getPkValue());
                if (contractListingSettle == null) {
                    continue;
                }
                // 当前清单变动后的数量
                BigDecimal currentNumber = inventory.getBigDecimal("qty");
                // 上次合同结算 的当前数量
                BigDecimal lastQty = contractListingSettle.getBigDecimal("lstqty");
                // Blocks when the settled quantity exceeds the quantity this bill sets. Example:
                // lstqty 8 and qty 5 gives an error; a qty of 8 or more passes.
                if (lastQty.compareTo(currentNumber) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("反审核失败，明细清单%1$s当前结算数为%2$s，已超过该清单的当前数量。", "ContractRelationBillUnAuditValidator_20", "pmgt-pmct-opplugin"), inventory.getString("listname"), lastQty.stripTrailingZeros().toPlainString()));
                }
            }
        }
        // 按当前单据类型取变更后含税单价字段，与结算清单中的最新含税单价比较
        DynamicObject bill = dataEntity.getDataEntity();
        // The form id is read from the operation's copy of the bill to choose the price field used
        // on its listing rows.
        String curFormId = bill.getDataEntityType().getName();
        String changedTaxPrice = "biangenghouhsdj"; //变更后含税单价
        // Claim bills use afterclaimoftaxprice, add agreements use changedpriceoftax, and every
        // other form, such as change bills, keeps biangenghouhsdj.
        if ("pmct_inclaimbill".equals(curFormId) || "pmct_outclaimbill".equals(curFormId)) {
            changedTaxPrice = "afterclaimoftaxprice";
        } else if ("pmct_inaddagreement".equals(curFormId) || "pmct_outaddagreement".equals(curFormId)) {
            changedTaxPrice = "changedpriceoftax";
        }
        if (priceChangeList.size() > 0) {
            for (DynamicObject inventory : priceChangeList) {
                DynamicObject contractList = inventory.getDynamicObject("listid");
                if (contractList == null) {
                    continue;
                }
                DynamicObject contractListingSettle = contractListingMap.get(contractList.getPkValue());
                if (contractListingSettle == null) {
                    continue;
                }
                // 最新含税单价
                BigDecimal currentTaxPrice = contractListingSettle.getBigDecimal("curtaxprice");
                // 变更后含税单价
                BigDecimal newTaxPrice = inventory.getBigDecimal(changedTaxPrice);
                // 当前含税单价=最新含税单价
                if (newTaxPrice.compareTo(currentTaxPrice) == 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("反审核失败，明细清单%s已经开始基于新的单价进行结算。", "ContractRelationBillUnAuditValidator_3", "pmgt-pmct-opplugin"), inventory.getString("listname")));
                }
            }
        }
    }

    /**
     * Checks the contract pay items behind the plan rows. New items must have no reimbursement,
     * payment or reference, and changed items must not be reimbursed or paid beyond their old
     * amount in the fund plan change bill created from this bill.
     */
    private void checkPayPlanItem(ExtendedDataEntity dataEntity, DynamicObject bill, DynamicObjectCollection planEntry, String curFormId) {
        ArrayList<DynamicObject> changePayPlanList = new ArrayList<>(16);  // 合同基本修或合同变更单修改的付款计划
        ArrayList<Object> newPayPlanIdList = new ArrayList<>(16);  // 合同新增的付款条目id
        // Maps an item id to its 1-based row number, used only in error messages.
        Map<Object, Integer> payPlanMap = new HashMap<>(16);
        // Contract revisions keep the item id in conpayitemid; other forms keep it in
        // conplanitemid.
        String conPlanItemId = "pmct_contractrevision".equals(curFormId) ? "conpayitemid" : "conplanitemid";
        if (planEntry != null && planEntry.size() > 0) {
            int index = 1;
            for (DynamicObject plan : planEntry) {
                // A row counts as new only when payplansourceid is empty and an item id is
                // present. Every other row goes to the change list, including one with neither
                // value.
                if (plan.getString("payplansourceid").isEmpty() && !plan.getString(conPlanItemId).isEmpty()) {
                    newPayPlanIdList.add(Long.parseLong(plan.getString(conPlanItemId)));
                } else {
                    changePayPlanList.add(plan);
                }
                if (!plan.getString(conPlanItemId).isEmpty()) {
                    // Example: rows holding items 101 and 102 map 101 to 1 and 102 to 2; a row
                    // without an item id still advances index.
                    payPlanMap.put(Long.parseLong(plan.getString(conPlanItemId)), index);
                }
                index++;
            }
        } else {
            // 单据无付款计划时，按合同查询付款条目
            DynamicObject contract = bill.getDynamicObject("contract");
            // With no plan rows, every pay item of the contract is checked, narrowed to
            // claim-payment items for outward claim bills.
            QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
            if ("pmct_outclaimbill".equals(curFormId)) {
                // 合同索赔单只查询索赔付款条目
                contractFilter.and(new QFilter("paytype", "=", ContractPayTypeEnum.CLAIM_PAYMENT.getValue()));
            }
            DynamicObject[] contractPayItems = BusinessDataServiceHelper.load("pmbs_contractpayitem",
                    String.join(",", "reimbursedcomamt", "paidcomamt"),
                    new QFilter[]{contractFilter});
            if (contractPayItems != null && contractPayItems.length > 0) {
                // Reducing with max from zero yields the largest amount. Example: 0, 300, 0 gives
                // 300, which is above zero, so the error is added; all zeros add nothing.
                BigDecimal reimbursedComAmt = Arrays.stream(contractPayItems).map(o -> o.getBigDecimal("reimbursedcomamt")).reduce(BigDecimal.ZERO, BigDecimal::max);
                BigDecimal paidComAmt = Arrays.stream(contractPayItems).map(o -> o.getBigDecimal("paidcomamt")).reduce(BigDecimal.ZERO, BigDecimal::max);
                if (BigDecimal.ZERO.compareTo(reimbursedComAmt) < 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("反审核失败，合同付款条目已经发生报销。", "ContractRelationBillUnAuditValidator_4", "pmgt-pmct-opplugin"));
                }
                if (BigDecimal.ZERO.compareTo(paidComAmt) < 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("反审核失败，合同付款条目已经发生付款。", "ContractRelationBillUnAuditValidator_5", "pmgt-pmct-opplugin"));
                }
            }
        }

        // 合同单下新增了付款计划或合同索赔单新增了索赔付款条目
        if (newPayPlanIdList.size() > 0) {
            // Only the two amount fields are needed, so the load is limited to them.
            DynamicObject[] contractPayItems = BusinessDataServiceHelper.load("pmbs_contractpayitem",
                    String.join(",", "reimbursedcomamt", "paidcomamt"),
                    new QFilter[]{new QFilter("id", "in", newPayPlanIdList.toArray())});
            for (DynamicObject contractPayItem : contractPayItems) {
                BigDecimal reimbursedComAmt = contractPayItem.getBigDecimal("reimbursedcomamt");
                BigDecimal paidComAmt = contractPayItem.getBigDecimal("paidcomamt");
                // Row number for the message, found by the item's primary key in payPlanMap.
                Integer index = payPlanMap.get(contractPayItem.getPkValue());

                if (BigDecimal.ZERO.compareTo(reimbursedComAmt) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("反审核失败，第%s行付款计划已经发生报销。", "ContractRelationBillUnAuditValidator_6", "pmgt-pmct-opplugin"), index));
                }
                if (BigDecimal.ZERO.compareTo(paidComAmt) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("反审核失败，第%s行付款计划已经发生付款。", "ContractRelationBillUnAuditValidator_7", "pmgt-pmct-opplugin"), index));
                }
                // 判断新增计划是否被引用  被引用 不允许反审核
                BaseDataCheckRefrence baseDataCheckRefrence = new BaseDataCheckRefrence();
                // Draft references count as references too.
                baseDataCheckRefrence.setDraftValidReference(true);
                // 忽略当前单据自身对付款条目的引用
                baseDataCheckRefrence.getIgnoreRefEntityIds().add(bill.getDynamicObjectType().getName());
                boolean referenced = baseDataCheckRefrence.isRefrenced((BasedataEntityType) EntityMetadataCache.getDataEntityType("pmbs_contractpayitem"), contractPayItem.getPkValue());
                if (referenced) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("反审核失败，付款条目%s被引用，无法撤回。", "ContractRelationBillUnAuditValidator_8", "pmgt-pmct-opplugin"), index));
                }
            }
        }

        // Without changed rows there is nothing to compare against a fund plan change.
        if (changePayPlanList.size() == 0) {
            return;
        }
        // 当前合同存在已经存在合同付款条目变更业务
        QFilter sourceBillIdFilter = new QFilter("sourcebillid", "=", Long.parseLong(bill.getPkValue().toString()));
        // Looks for the fund plan change bill created from this bill, loading only its id; when
        // none exists, changed rows are not checked.
        DynamicObject fundPlanChangeBill = BusinessDataServiceHelper.loadSingle("pmct_fundplanchange", "id", new QFilter[]{sourceBillIdFilter});
        if (fundPlanChangeBill == null) {
            return;
        }
        // Reloaded in full to read its changeentity rows.
        fundPlanChangeBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(fundPlanChangeBill.getPkValue().toString()), "pmct_fundplanchange");
        DynamicObjectCollection changeEntry = fundPlanChangeBill.getDynamicObjectCollection("changeentity");   // 变更计划明细
        // Each changed row's item id is parsed without a check, so every row in the change list
        // must carry an item id here.
        Object[] contractPayItemIds = changePayPlanList.stream().map(o -> Long.parseLong(o.getString(conPlanItemId))).collect(Collectors.toList()).toArray();
        DynamicObject[] contractPayItems = BusinessDataServiceHelper.load(contractPayItemIds, EntityMetadataCache.getDataEntityType("pmbs_contractpayitem"));
        for (DynamicObject changePayPlan : changePayPlanList) {
            long contractPayItemId = Long.parseLong(changePayPlan.getString(conPlanItemId));
            Optional<DynamicObject> first = Arrays.stream(contractPayItems).filter(o -> contractPayItemId == Long.parseLong(o.getPkValue().toString())).findFirst();
            if (!first.isPresent()) {
                continue;
            }
            DynamicObject contractItem = first.get();
            Integer index = payPlanMap.get(contractPayItemId);
            for (DynamicObject changeObject : changeEntry) {
                String currentPayPlanId = changeObject.getString("newpayplanid");
                // Only change rows whose newpayplanid matches this plan row's primary key are
                // compared.
                if (StringUtils.isEmpty(currentPayPlanId) || !StringUtils.equals(currentPayPlanId, changePayPlan.getPkValue().toString())) {
                    continue;
                }
                BigDecimal reimbursedComAmt = contractItem.getBigDecimal("reimbursedcomamt");
                BigDecimal paidComAmt = contractItem.getBigDecimal("paidcomamt");
                BigDecimal oldPayAmount = changeObject.getBigDecimal("oldpayamount");
                // Example: reimbursed 600, paid 400, old 500 gives the reimbursed error.
                // Reimbursed 300, paid 550, old 500 fails the first test and gives the paid error.
                // At most one of the two messages is added per matching change row.
                if (reimbursedComAmt.compareTo(paidComAmt) > 0 && reimbursedComAmt.compareTo(oldPayAmount) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款计划第%s项，已报销金额（含在途）大于 该项原含税金额。", "ContractRelationBillUnAuditValidator_9", "pmgt-pmct-opplugin"), index));
                } else if (paidComAmt.compareTo(oldPayAmount) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款计划第%s项，已付款金额（含在途）大于 该项原含税金额。", "ContractRelationBillUnAuditValidator_10", "pmgt-pmct-opplugin"), index));
                }
            }
        }
    }

    /**
     * Income-side counterpart of checkPayPlanItem. It checks collect items for collections,
     * references and collected amounts above the old amount in the income plan change bill created
     * from this bill.
     */
    private void checkCollectionPlanItem(ExtendedDataEntity dataEntity, DynamicObject bill, DynamicObjectCollection planEntry, String curFormId) {
        ArrayList<DynamicObject> changePayList = new ArrayList<>(16);  // 合同基本修或合同变更单修改的收款计划
        ArrayList<Object> newPayPlanIdList = new ArrayList<>(16);  // 合同新增的收款条目id
        Map<Object, Integer> payPlanMap = new HashMap<>(16);
        // Contract revisions keep the item id in conincomeitemid; other forms keep it in
        // conplanitemid.
        String conPlanItemId = "pmct_contractrevision".equals(curFormId)? "conincomeitemid" : "conplanitemid";
        if (planEntry != null && planEntry.size() > 0) {
            int index = 1;
            for (DynamicObject plan : planEntry) {
                // Here a row counts as new when incomeplansourceid reads as zero and an item id is
                // present; every other row is treated as changed.
                if (plan.getLong("incomeplansourceid") == 0L && !plan.getString(conPlanItemId).isEmpty()) {
                    newPayPlanIdList.add(Long.parseLong(plan.getString(conPlanItemId)));
                } else {
                    changePayList.add(plan);
                }
                if (!plan.getString(conPlanItemId).isEmpty()) {
                    payPlanMap.put(Long.parseLong(plan.getString(conPlanItemId)), index);
                }
                index++;
            }
        } else {
            // 单据无收款计划时，按合同查询收款条目
            DynamicObject contract = bill.getDynamicObject("contract");
            // With no plan rows, every collect item of the contract is checked, narrowed to claim
            // collections for income claim bills.
            QFilter contractFilter = new QFilter("contract", "=", Long.parseLong(contract.getPkValue().toString()));
            if ("pmct_inclaimbill".equals(curFormId)) {
                // 合同索赔单只查询索赔收款条目
                contractFilter.and(new QFilter("collecttype", "=", ContractPayTypeEnum.CLAIM_PAYMENT.getValue()));
            }
            DynamicObject[] contractCollectItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem",
                    String.join(",", "collectedcomamt", "collectedamt"),
                    new QFilter[]{contractFilter});
            if (contractCollectItems != null && contractCollectItems.length > 0) {
                BigDecimal collectComAmt = Arrays.stream(contractCollectItems).map(o -> o.getBigDecimal("collectedcomamt")).reduce(BigDecimal.ZERO, BigDecimal::max);
                BigDecimal collectAmt = Arrays.stream(contractCollectItems).map(o -> o.getBigDecimal("collectedamt")).reduce(BigDecimal.ZERO, BigDecimal::max);
                // Either collected field above zero, taken as the maximum over all items, blocks
                // unaudit with one message.
                if (BigDecimal.ZERO.compareTo(collectComAmt) < 0 || BigDecimal.ZERO.compareTo(collectAmt) < 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("反审核失败，合同收款条目已经发生收款。", "ContractRelationBillUnAuditValidator_11", "pmgt-pmct-opplugin"));
                }
            }
        }

        // 合同单下新增了收款计划或合同索赔单新增了索赔收款条目
        if (newPayPlanIdList.size() > 0) {
            DynamicObject[] contractCollectItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem",
                    String.join(",", "collectedcomamt","collectedamt"),
                    new QFilter[]{new QFilter("id", "in", newPayPlanIdList.toArray())});
            for (DynamicObject contractCollectItem : contractCollectItems) {
                BigDecimal collectComAmt = contractCollectItem.getBigDecimal("collectedcomamt");
                BigDecimal collectAmt = contractCollectItem.getBigDecimal("collectedamt");
                Integer index = payPlanMap.get(contractCollectItem.getPkValue());

                // A new item that has collected any amount, in either field, blocks unaudit.
                if (BigDecimal.ZERO.compareTo(collectComAmt) < 0 || BigDecimal.ZERO.compareTo(collectAmt) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("反审核失败，第%s行收款计划已经发生收款。", "ContractRelationBillUnAuditValidator_12", "pmgt-pmct-opplugin"), index));
                }
                // 判断新增计划是否被引用  被引用 不允许反审核
                BaseDataCheckRefrence baseDataCheckRefrence = new BaseDataCheckRefrence();
                // Draft references count, and no entity type is excluded here, so any reference to
                // the new item blocks unaudit.
                baseDataCheckRefrence.setDraftValidReference(true);
                boolean referenced = baseDataCheckRefrence.isRefrenced((BasedataEntityType) EntityMetadataCache.getDataEntityType("pmbs_contractcollectitem"), contractCollectItem.getPkValue());
                if (referenced) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("反审核失败，第%s行收款计划已引用。", "ContractRelationBillUnAuditValidator_23", "pmgt-pmct-opplugin"), index));
                }
            }
        }

        if (changePayList.size() == 0) {
            return;
        }
        // 当前合同存在已经存在合同收款条目变更业务
        Object[] changePayIds = changePayList.stream().map(o -> o.getLong(conPlanItemId)).collect(Collectors.toList()).toArray();
        if (changePayIds.length == 0) {
            return;
        }
        // Collect items are loaded before the change bill is searched; if none load, no comparison
        // is possible.
        DynamicObject[] contractItems = BusinessDataServiceHelper.load(changePayIds, EntityMetadataCache.getDataEntityType("pmbs_contractcollectitem"));
        if (contractItems.length == 0) {
            return;
        }
        QFilter sourceBillIdFilter = new QFilter("sourcebillid", "=", Long.parseLong(bill.getPkValue().toString()));
        // The income plan change bill created from this bill; when none exists, changed rows are
        // not checked.
        DynamicObject incomePlanChangeBill = BusinessDataServiceHelper.loadSingle("pmct_incomeplanchange", "id", new QFilter[]{sourceBillIdFilter});
        if (incomePlanChangeBill == null) {
            return;
        }
        // Reloaded in full to read its changeentity rows.
        incomePlanChangeBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(incomePlanChangeBill.getPkValue().toString()), "pmct_incomeplanchange");
        DynamicObjectCollection changeEntry = incomePlanChangeBill.getDynamicObjectCollection("changeentity");
        for (DynamicObject changePay : changePayList) {
            long conCollectPlanItemId = changePay.getLong(conPlanItemId);  // 合同收款条目
            Optional<DynamicObject> first = Arrays.stream(contractItems).filter(o -> conCollectPlanItemId == Long.parseLong(o.getPkValue().toString())).findFirst();
            if (!first.isPresent()) {
                continue;
            }
            DynamicObject contractItem = first.get();
            Integer index = payPlanMap.get(conCollectPlanItemId);
            for (DynamicObject changeObject : changeEntry) {
                String curCollectPlanId = changeObject.getString("newsourcebillid");
                // Only change rows whose newsourcebillid matches this plan row's primary key are
                // compared.
                if (curCollectPlanId.isEmpty() || !StringUtils.equals(curCollectPlanId, changePay.getPkValue().toString())) {
                    continue;
                }
                BigDecimal collectComAmt = contractItem.getBigDecimal("collectedcomamt");
                BigDecimal oldCollectAmt = changeObject.getBigDecimal("oldcollectamount");
                // Only collectedcomamt is compared with the old amount. Example: 800 collected
                // against an old 700 adds the error, while 700 or less passes.
                if (collectComAmt.compareTo(oldCollectAmt) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("收款计划第%s项，已收款金额（含在途）大于 该项原含税金额，不能反审核。", "ContractRelationBillUnAuditValidator_14", "pmgt-pmct-opplugin"), index));
                }
            }
        }
    }

    /**
     * @param dataEntity 当前数据
     * @param bill       当前单据
     * @Description 1.判断是否存在新单据
     *             在本单据审核后，同一合同下存在新的合同修订单、合同变更单、合同补充协议或需要结算的合同索赔单时，
     *             反审核本单据会影响数据的正确性，请勿反审核。
     *             不需结算的索赔单不做此校验。
     * @Return: 存在新单据时返回 true
     */
    private boolean checkExistNewData(ExtendedDataEntity dataEntity, DynamicObject bill) {
        boolean result = false;
        String curFormId = bill.getDataEntityType().getName();
        // Claim bills that need no settlement skip this check and return false, so validate still
        // runs the plan checks for them.
        if (("pmct_outclaimbill".equals(curFormId) || "pmct_inclaimbill".equals(curFormId)) && !bill.getBoolean("isneedsettle")) {
            return false;
        }
        // 当前单据审核时间之后
        Date auditDate = bill.getDate("auditdate");
        // 默认为付款方向
        String payDirection = PayDirectionEnum.OUT.getValue();
        // 业务对象过滤合同
        QFilter billFilter = new QFilter("createtime", ">", auditDate);
        DynamicObject contract = bill.getDynamicObject("contract");
        // Without a contract the filter keeps only the time condition and the direction stays
        // outward, so the queries below are not limited to one contract.
        if (contract != null) {
            contract = BusinessDataServiceHelper.loadSingle(Long.parseLong(contract.getPkValue().toString()), "pmct_contracttpl");
            payDirection = contract.getString("paydirection");
            billFilter.and(new QFilter("contract", "=", Long.parseLong(contract.getPkValue().toString())));
        }
        // The revision form is the same for both directions. Only the number of hits is used, so
        // the createtime ordering has no effect on the result.
        DynamicObject[] contractRevisions = BusinessDataServiceHelper.load("pmct_contractrevision",
                "createtime", new QFilter[]{billFilter}, "createtime desc");
        if (contractRevisions.length > 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("反审核失败。在本单据审核后，存在新的合同修订单，反审核本单据会影响数据的正确性，请勿反审核。", "ContractRelationBillUnAuditValidator_24", "pmgt-pmct-opplugin"));
            result = true;
        }
        // 合同变更单
        String revisionFormId = PayDirectionEnum.OUT.getValue().equals(payDirection) ? "pmct_outcontractrevision" : "pmct_incontractrevision";
        DynamicObject[] revisions = BusinessDataServiceHelper.load(revisionFormId,
                "createtime", new QFilter[]{billFilter}, "createtime desc");
        if (revisions.length > 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("反审核失败。在本单据审核后，存在新的合同变更单，反审核本单据会影响数据的正确性，请勿反审核。", "ContractRelationBillUnAuditValidator_25", "pmgt-pmct-opplugin"));
            result = true;
        }
        // 补充协议
        String contAddAgreementFormId = PayDirectionEnum.OUT.getValue().equals(payDirection) ? "pmct_outaddagreement" : "pmct_inaddagreement";
        DynamicObject[] contAddAgreements = BusinessDataServiceHelper.load(contAddAgreementFormId,
                "createtime", new QFilter[]{billFilter}, "createtime desc");
        if (contAddAgreements.length > 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("反审核失败。本单据审核后，发现有新的合同补充协议。反审核会影响数据准确性，请勿反审核。", "ContractRelationBillUnAuditValidator_26", "pmgt-pmct-opplugin"));
            result = true;
        }
        // 需要结算的索赔单
        QFilter isNeedSettleFilter = new QFilter("isneedsettle", "=", Boolean.TRUE);
        String claimFormId = PayDirectionEnum.OUT.getValue().equals(payDirection) ? "pmct_outclaimbill" : "pmct_inclaimbill";
        DynamicObject[] claims = BusinessDataServiceHelper.load(claimFormId,
                "createtime", new QFilter[]{isNeedSettleFilter, billFilter}, "createtime desc");
        if (claims.length > 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("反审核失败。在本单据审核后，存在新的合同索赔单，反审核本单据会影响数据的正确性，请勿反审核。", "ContractRelationBillUnAuditValidator_27", "pmgt-pmct-opplugin"));
            result = true;
        }
        // True when any of the four queries found a newer bill; validate then skips the plan
        // checks.
        return result;
    }
}
