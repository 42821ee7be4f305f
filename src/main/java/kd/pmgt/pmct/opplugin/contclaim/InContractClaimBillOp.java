package kd.pmgt.pmct.opplugin.contclaim;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.TypeUtils;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.business.helper.ContractListHelper;
import kd.pmgt.pmct.business.helper.IncomePlanChangeHelper;
import kd.pmgt.pmct.business.helper.UnAuditHelper;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;
import kd.pmgt.pmct.opplugin.validator.ContractRelationBillUnAuditValidator;

public class InContractClaimBillOp extends AbstractReverseWritingPmctContractOp {

    /**
     * Only these contract fields are loaded before reverse writing: the four totals are read and
     * incremented, and lstavgtaxrate is overwritten for multi-rate bills. Any further contract
     * field set in reverseWritingToContract has to be added here, or it is not loaded.
     */
    private static String selector = Stream.of("totalclaimamount", "totalclaimoftaxamount", "totalamount", "totaloftaxamount", "lstavgtaxrate").collect(Collectors.joining(","));

    /**
     * One helper per plugin instance, used by generateFundPlanChangeObj for every audited bill
     * that needs a plan change.
     */
    protected IncomePlanChangeHelper incomePlanChangeHelper = new IncomePlanChangeHelper();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields are added to the event's own list, so the header, card-entry (kapianentry),
        // listing-row (entryentity) and income-plan (claimincomeplanentry) fields read by the
        // later handlers get loaded on the operation's data entities.
        List<String> fields = e.getFieldKeys();
        fields.add("contract");
        fields.add("project");
        fields.add("claimamount");
        fields.add("claimoftaxamount");
        fields.add("period");
        fields.add("issettle");
        fields.add("paydirection");
        fields.add("budgetitem");
        fields.add("isneedsettle");
        fields.add("id");
        fields.add("currency");
        fields.add("stdcurrency");
        fields.add("exchangerate");
        fields.add("creator");
        fields.add("createtime");
        fields.add("auditor");
        fields.add("auditdate");
        fields.add("billno");
        fields.add("billname");
        fields.add("isneedsettle");
        fields.add("afteroftaxamount");
        fields.add("avgtaxrate");
        fields.add("ismultirate");
        // kapianentry holds one row per listing model, each with its entryentity listing rows.
        // reverseWritingToContract and buildBudgetAmountMap walk both levels.
        fields.add("kapianentry");
        fields.add("entryentity");
        fields.add("subclaimtype");
        fields.add("listid");
        fields.add("changecount");
        fields.add("thisafteroftaxamount");
        fields.add("newlistingid");
        fields.add("superlistingid");
        fields.add("parentlisting");
        fields.add("listnumber");
        fields.add("listname");
        fields.add("amount");
        fields.add("tax");
        fields.add("oftax");
        fields.add("remark");
        fields.add("listmodelid");
        fields.add("beaffectedcount");
        fields.add("afterclaimoftaxprice");
        fields.add("measureunit");
        fields.add("qty");
        fields.add("price");
        fields.add("subtaxrate");
        fields.add("rateobj");
        fields.add("oftaxprice");
        fields.add("materiel");
        fields.add("cmptype");
        fields.add("sysnum");
        fields.add("listingbudgetitem");
        fields.add("conplanitemid");
        // The claimincomeplanentry rows are what generateFundPlanChangeObj passes to the
        // income-plan change helper on audit.
        fields.add("claimincomeplanentry");
        fields.add("nodesetting");
        fields.add("nodesettingsource");
        fields.add("ctrlstrategy");
        fields.add("incometype");
        fields.add("taskcompletestate");
        fields.add("planincometime");
        fields.add("incomeitemname");
        fields.add("incomeamountoftax");
        fields.add("incomepercent");
        fields.add("customer");
        fields.add("incomeplansourceid");
        fields.add("remarks");
        fields.add("incomeway");
        fields.add("incomefeq");
        fields.add("seq");
    }

    @Override
    public void reverseWritingToContract(final String operationKey, final DynamicObject dataEntity) {
        // The contract is reloaded by key with just the selector fields, so the totals start from
        // the stored values and not from the reference held by the bill.
        final DynamicObject contract = BusinessDataServiceHelper.loadSingle(
                dataEntity.getDynamicObject("contract").getPkValue(), "pmct_incontract", selector);
        final BigDecimal totalClaimAmount = contract.getBigDecimal("totalclaimamount");
        final BigDecimal totalClaimOfTaxAmount = contract.getBigDecimal("totalclaimoftaxamount");
        final BigDecimal totalAmount = contract.getBigDecimal("totalamount");
        final BigDecimal totalOfTaxAmount = contract.getBigDecimal("totaloftaxamount");
        final BigDecimal claimAmount = dataEntity.getBigDecimal("claimamount");
        final BigDecimal claimOfTaxAmount = dataEntity.getBigDecimal("claimoftaxamount");
        final Boolean isNeedSettle = dataEntity.getBoolean("isneedsettle");

        // Bills that do not need settlement leave the contract unsaved. For settling bills, any
        // operation other than audit skips the increments, but the contract is still saved at the
        // end.
        if (isNeedSettle) {
            if (operationKey.equals("audit")) {

                // The tax-exclusive and tax-inclusive claim amounts are added both to the claim
                // totals and to the overall totals. For example, a totalamount of 1000 and a
                // claimamount of 200 gives 1200.
                contract.set("totalclaimamount", totalClaimAmount.add(claimAmount));
                contract.set("totalclaimoftaxamount", totalClaimOfTaxAmount.add(claimOfTaxAmount));
                contract.set("totalamount", totalAmount.add(claimAmount));
                contract.set("totaloftaxamount", totalOfTaxAmount.add(claimOfTaxAmount));

                final boolean isMultiRate = dataEntity.getBoolean("ismultirate");
                // Single-rate bills leave the contract's lstavgtaxrate as loaded.
                if (isMultiRate) {
                    contract.set("lstavgtaxrate", dataEntity.get("avgtaxrate"));
                }


                DynamicObjectCollection cardEntry = (DynamicObjectCollection) dataEntity.get("kapianentry");
                DynamicObjectCollection subentrys;
                // New and changed listings from all card entries are gathered here, so each group
                // is saved in one call after the loop.
                List<DynamicObject> listUpdateList = new ArrayList(0);
                List<DynamicObject> listaddList = new ArrayList(0);

                for (int i = 0; i < cardEntry.size(); ++i) {
                    subentrys = (DynamicObjectCollection) cardEntry.get(i).get("entryentity");
                    // The map is fresh for each card entry, so a new row can only find a new
                    // parent from the same listing model.
                    final Map<String, DynamicObject> newListingMap = new HashMap(16);

                    // This has to run before addListingByChangeType. New type-2 rows whose parent
                    // is a new type-3 row then find that parent in newListingMap with its level
                    // already set.
                    addNotDetailListing(dataEntity, contract, subentrys, listaddList, newListingMap);

                    addListingByChangeType( dataEntity, contract, subentrys, listUpdateList, listaddList, newListingMap);

                }
                // The changed listings are saved before the new ones and before the contract.
                if (listUpdateList.size() > 0){
                    SaveServiceHelper.save(listUpdateList.toArray(new DynamicObject[0]));
                }
                if (listaddList.size() > 0) {
                    // Both listing builders put only pmct_contractlist objects in this list, so
                    // the first element's type stands for the whole batch. The size check keeps
                    // get(0) from running on an empty list.
                    SaveServiceHelper.save(listaddList.get(0).getDataEntityType(), listaddList.toArray());
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{contract});
        }
    }



    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The superclass validators stay in place, and two more are added.
        super.onAddValidators(e);
        e.addValidator(new ContractRelationBillUnAuditValidator());
        e.addValidator(new ContractClaimValidator());
    }


    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        final String operationKey = e.getOperationKey();
        // Budget figures move for each of these four status operations, and other operation keys
        // skip the budget step entirely.
        if (StringUtils.equals(operationKey, "submit")
                || StringUtils.equals(operationKey, "unsubmit")
                || StringUtils.equals(operationKey, "audit")
                || StringUtils.equals(operationKey, "unaudit")) {
            updateBudgetData(dataEntities, operationKey);
        }

        // Only audit and unaudit have further per-bill work after the budget update.
        if (StringUtils.equals(operationKey, "audit")) {
            for (DynamicObject dataEntity : dataEntities) {
                auditHandleContractIncomeItem(dataEntity);
            }
        } else if (StringUtils.equals(operationKey, "unaudit")) {

            for (final DynamicObject dataEntity : dataEntities) {
                //删除单据关联自动生成的合同收款项数据
                UnAuditHelper.deleteClaimAutogeneratedItem(dataEntity);
                //更新上个版本数据
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_inclaimbill"));
                DynamicObjectCollection planEntry = bill.getDynamicObjectCollection("claimincomeplanentry");
                UnAuditHelper.updateLastVersionData(bill, planEntry);
            }
        }
    }


    protected void auditHandleContractIncomeItem(DynamicObject dataEntity) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "pmct_inclaimbill");
        DynamicObject contract = dynamicObject.getDynamicObject("contract");
        ContractCollectItemHelper contractCollectItemHelper;
        boolean isneedsettle = dynamicObject.getBoolean("isneedsettle");
        if (isneedsettle) {
			QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
			QFilter autogenFilter = new QFilter("autogenerated", "=", DefaultEnum.NO.getValue());
            DynamicObject[] incomeItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem", "", new QFilter[]{contractFilter, autogenFilter});
            if (incomeItems.length > 0) {
                //根据变更情况，产生收款计划变更单
                generateFundPlanChangeObj(dynamicObject);
            }

            contractCollectItemHelper = new ContractCollectItemHelper();
            contractCollectItemHelper.doSave(dataEntity, PayPlanSourceEnum.CLAIM);
        } else {
            contractCollectItemHelper = new ContractCollectItemHelper();
            contractCollectItemHelper.doSave(dataEntity, PayPlanSourceEnum.CLAIM, contract.getPkValue());
        }

    }

    /**
     * Builds an income-plan change object from the bill's claimincomeplanentry rows through the
     * shared helper, passing the bill key as source, the contract key and change type CLAIM. It
     * links the object back to the bill through sourcebillid and saves it straight away.
     */
    protected void generateFundPlanChangeObj(DynamicObject dynamicObject) {
        Object sourceId = dynamicObject.getPkValue();
        Object contractId = dynamicObject.getDynamicObject("contract").getPkValue();
        String changeType = PayPlanSourceEnum.CLAIM.getValue();
        DynamicObjectCollection customEntries = dynamicObject.getDynamicObjectCollection("claimincomeplanentry");
        DynamicObject incomePlanChangeObj = incomePlanChangeHelper.buildFundPlanChangeEntry(sourceId, contractId, changeType,
                customEntries.toArray(new DynamicObject[0]), "pmct_inclaimbill",  true);
        incomePlanChangeObj.set("sourcebillid", dynamicObject.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{incomePlanChangeObj});
    }


    /**
     * Turns each type-3 row into a new, non-leaf pmct_contractlist record whose id is the row's
     * newlistingid. The record is added to listaddList and registered in newListingMap, and rows
     * of other types are ignored. Its level is the parent listing's level plus one when the row
     * names an existing parent; otherwise it is worked out by the pass loop below.
     */
    protected void addNotDetailListing(DynamicObject dataEntity, DynamicObject contract, DynamicObjectCollection subentrys, List<DynamicObject> listaddList, final Map<String, DynamicObject> newListingMap) {
        List<DynamicObject> updateLevelList = new ArrayList(10);
        for (int k = 0; k < subentrys.size(); ++k) {
            DynamicObject subEntry = subentrys.get(k);
            final int claimType = TypeUtils.nullToInt(subEntry.get("subclaimtype"));
            if (claimType == 3) {//非清单项新增的
                DynamicObject listing = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                // Reusing newListingMap's key as the record id lets other rows point at this
                // listing through superlistingid before it is saved.
                listing.set("id", subEntry.get("newlistingid"));
                listing.set("isaddnew", Boolean.TRUE);
                listing.set("isleaf", false);
                listing.set("listparentid", subEntry.get("superlistingid"));
                listing.set("parent", subEntry.get("superlistingid"));
                // A row without an existing parent listing may hang under another new row whose
                // level is not known yet, so it waits for the pass loop.
                if (subEntry.getDynamicObject("parentlisting") != null) {
                    listing.set("level", subEntry.getDynamicObject("parentlisting").getInt("level") + 1);
                } else {
                    updateLevelList.add(listing);
                }
                listing.set("number", subEntry.get("listnumber"));
                listing.set("name", subEntry.get("listname"));

                listing.set("amount", subEntry.get("amount"));
                listing.set("tax", subEntry.get("tax"));
                listing.set("oftax", subEntry.get("oftax"));
                // lstoftaxamount starts equal to oftax, so later quantity and price changes
                // accumulate onto the original tax-inclusive amount.
                listing.set("lstoftaxamount", subEntry.get("oftax"));

                listing.set("desc", subEntry.get("remark"));

                // The row's parent is its card entry, which carries the listing model id.
                DynamicObject parentnode = (DynamicObject) subEntry.getParent();
                listing.set("listingmodel", parentnode.get("listmodelid"));
                listing.set("contractid", contract.getPkValue().toString());

                listing.set("enable", 1);
                listing.set("status", StatusEnum.CHECKED.getValue());

                // The bill's currency must be set here, because its key is read without a null
                // check.
                listing.set("currency", dataEntity.getDynamicObject("currency").getPkValue());
                listing.set("sysnumber", subEntry.getString("sysnum"));
                listing.set("listingbudgetitem", subEntry.getDynamicObject("listingbudgetitem"));
                listaddList.add(listing);
                // The lookups use String.valueOf of the long id, so the keys are the numeric id in
                // string form.
                newListingMap.put(subEntry.get("newlistingid").toString(), listing);
            }
        }

        // 父级排在其后时，逐轮计算直至各级层次都已算出
        for (int pass = 0; pass < updateLevelList.size(); pass++) {
            for (final DynamicObject listing : updateLevelList) {
                // A null or zero listparentid marks a top-level listing.
                if (listing.get("listparentid") == null || listing.getLong("listparentid") == 0L) {
                    listing.set("level", 1);
                } else {
                    // The parent has to be another type-3 listing of the same card entry, found in
                    // the map.
                    final DynamicObject parent = newListingMap.get(String.valueOf(listing.getLong("listparentid")));
                    listing.set("level", parent.getInt("level") + 1);
                }
            }
        }
    }

    /**
     * Handles row types 0 (quantity change) and 1 (price change) by reloading the existing
     * listing, accumulating the change onto it and adding it to listUpdateList. Type 2 (new
     * listing item) builds a new leaf listing for listaddList. Type 0 and 1 rows without a listid
     * are skipped, and type-3 rows were already handled by addNotDetailListing.
     */
    protected void addListingByChangeType(DynamicObject dataEntity, DynamicObject contract, DynamicObjectCollection subentrys, List<DynamicObject> listUpdateList, List<DynamicObject> listaddList, final Map<String, DynamicObject> newListingMap) {
        for (int k = 0; k < subentrys.size(); ++k) {
            DynamicObject subEntry = subentrys.get(k);
            final int claimType = TypeUtils.nullToInt(subEntry.get("subclaimtype"));
            if (claimType == 0) {//清单项工程量变更的
                DynamicObject listing = (DynamicObject) subEntry.get("listid");
                if (listing != null) {
                    // Reloaded in full, so the accumulated fields (changeqty, chgoftaxamount,
                    // lstoftaxamount, qty) start from the stored values.
                    listing = BusinessDataServiceHelper.loadSingle(listing.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                    listing.set("ischanged", Boolean.TRUE);
                    listing.set("enable", 1);
                    double changeqty = TypeUtils.StringToDouble(listing.get("changeqty"));
                    // Quantity changes accumulate as doubles across claims. For example, a stored
                    // changeqty of 2 plus a changecount of 3 gives 5.
                    changeqty += TypeUtils.StringToDouble(subEntry.get("changecount"));
                    listing.set("changeqty", changeqty);
                    //含税变更金额
                    final BigDecimal curChangedTaxAmount = (BigDecimal) subEntry.get("thisafteroftaxamount");
                    final BigDecimal changedTaxAmount = (BigDecimal) listing.get("chgoftaxamount");
                    listing.set("chgoftaxamount", changedTaxAmount.add(curChangedTaxAmount));
                    // The total quantity is the original qty plus all accumulated changes, so qty
                    // 10 with changeqty 5 gives 15.
                    double totalQty = TypeUtils.StringToDouble(listing.get("qty")) + changeqty;

                    listing.set("totalqty", totalQty);
                    final BigDecimal lastTotalChangedTaxAmount = listing.getBigDecimal("lstoftaxamount");
                    // lstoftaxamount is the running tax-inclusive amount after every change so
                    // far.
                    final BigDecimal totalChangedTaxAmount = lastTotalChangedTaxAmount.add(curChangedTaxAmount);
                    listing.set("lstoftaxamount", totalChangedTaxAmount);
                    final BigDecimal taxrate = subEntry.getBigDecimal("subtaxrate");
                    final DynamicObject currency = dataEntity.getDynamicObject("currency");
                    // The currency's price precision sets the scale of the tax-exclusive change,
                    // and a scale of 10 is used when the bill has no currency.
                    final int pricePrecision = (currency != null) ? currency.getInt("priceprecision") : 10;
                    // The tax-exclusive change is the tax-inclusive change divided by (1 +
                    // rate/100), so 113 at a rate of 13 gives 113 / 1.13 = 100. Dividing by 100
                    // always terminates, so the unscaled divide is exact.
                    final BigDecimal curChangedAmount = NumberHelper.divide(curChangedTaxAmount, BigDecimal.ONE.add(taxrate.divide(new BigDecimal("100"))), pricePrecision, RoundingMode.HALF_UP);
                    // latestamount is the row's amount plus this change.
                    listing.set("latestamount", subEntry.getBigDecimal("amount").add(curChangedAmount));
                    // The average price is skipped when the total quantity is zero, so there is no
                    // division by zero. For example, lstoftaxamount 1130 over totalqty 10 gives an
                    // avgtaxprice of 113.
                    if (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(totalQty)) != 0) {
                        final BigDecimal avgTaxPrice = NumberHelper.divide(totalChangedTaxAmount, BigDecimal.valueOf(totalQty), 10, RoundingMode.HALF_UP);
                        listing.set("avgtaxprice", avgTaxPrice);
                    }
                    //更新上级清单单价相关金额
                    DynamicObject parentListing = listing.getDynamicObject("parent");
                    if (parentListing != null) {
                        // The helper receives this row's tax-inclusive and tax-exclusive change
                        // together with the shared update list.
                        ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing, curChangedTaxAmount, curChangedAmount);


                    }
                    listUpdateList.add(listing);
                }
            } else if (claimType == 1) {//单价变更
                DynamicObject listing = (DynamicObject) subEntry.get("listid");
                if (listing != null) {
                    listing = BusinessDataServiceHelper.loadSingle(listing.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                    listing.set("ischanged", Boolean.TRUE);
                    listing.set("enable", 1);
                    // Only beaffectedcount units are repriced, and that count accumulates in
                    // chgeffectqty while qty and totalqty stay as stored.
                    final BigDecimal effectQty = subEntry.getBigDecimal("beaffectedcount");
                    final BigDecimal lastChangedEffectQty = listing.getBigDecimal("chgeffectqty");
                    listing.set("chgeffectqty", effectQty.add(lastChangedEffectQty));
                    // The current tax-inclusive price is replaced, not accumulated.
                    listing.set("curtaxprice", subEntry.getBigDecimal("afterclaimoftaxprice"));
                    //含税变更金额
                    final BigDecimal curChangedTaxAmount = subEntry.getBigDecimal("thisafteroftaxamount");
                    final BigDecimal changedTaxAmount = (BigDecimal) listing.get("chgoftaxamount");
                    listing.set("chgoftaxamount", changedTaxAmount.add(curChangedTaxAmount));
                    final BigDecimal lastTotalChangedTaxAmount = listing.getBigDecimal("lstoftaxamount");
                    final BigDecimal totalChangedTaxAmount = lastTotalChangedTaxAmount.add(curChangedTaxAmount);
                    listing.set("lstoftaxamount", totalChangedTaxAmount);
                    final BigDecimal taxrate = subEntry.getBigDecimal("subtaxrate");
                    final DynamicObject currency = dataEntity.getDynamicObject("currency");
                    final int pricePrecision = (currency != null) ? currency.getInt("priceprecision") : 10;
                    final BigDecimal curChangedAmount = NumberHelper.divide(curChangedTaxAmount, BigDecimal.ONE.add(taxrate.divide(new BigDecimal("100"))), pricePrecision, RoundingMode.HALF_UP);
                    listing.set("latestamount", subEntry.getBigDecimal("amount").add(curChangedAmount));
                    // The average uses the stored totalqty, which this branch does not change.
                    double totalQty = TypeUtils.StringToDouble(listing.get("totalqty"));
                    if (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(totalQty)) != 0) {
                        final BigDecimal avgTaxPrice = NumberHelper.divide(totalChangedTaxAmount, BigDecimal.valueOf(totalQty), 10, RoundingMode.HALF_UP);
                        listing.set("avgtaxprice", avgTaxPrice);
                    }
                    //更新上级清单单价相关金额
                    DynamicObject parentListing = listing.getDynamicObject("parent");
                    if (parentListing != null) {
                        ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing, curChangedTaxAmount, curChangedAmount);
                    }
                    listUpdateList.add(listing);
                }
            } else if (claimType == 2) {//清单项新增
                // Unlike type 3, this leaf listing carries quantity, prices, tax rate, unit and
                // material. The row's tax-inclusive price seeds taxprice, avgtaxprice and
                // curtaxprice alike.
                DynamicObject listing = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                listing.set("id", subEntry.get("newlistingid"));
                listing.set("isaddnew", Boolean.TRUE);
                listing.set("listparentid", subEntry.getString("superlistingid"));
                listing.set("number", subEntry.get("listnumber"));
                listing.set("name", subEntry.get("listname"));

                // Optional references such as unit and material are stored by key only when
                // present.
                if (subEntry.get("measureunit") != null) {
                    listing.set("measureunit", subEntry.getDynamicObject("measureunit").getPkValue());
                }

                listing.set("qty", subEntry.get("qty"));
                listing.set("totalqty", subEntry.get("qty"));

                listing.set("price", subEntry.get("price"));
                listing.set("amount", subEntry.get("amount"));

                listing.set("taxrate", subEntry.get("subtaxrate"));
                listing.set("rateobj", subEntry.get("rateobj"));
                listing.set("tax", subEntry.get("tax"));

                listing.set("taxprice", subEntry.get("oftaxprice"));
                listing.set("avgtaxprice", subEntry.get("oftaxprice"));
                listing.set("curtaxprice", subEntry.get("oftaxprice"));
                listing.set("oftax", subEntry.get("oftax"));
                listing.set("lstoftaxamount", subEntry.get("oftax"));

                listing.set("latestamount", subEntry.get("amount"));

                listing.set("desc", subEntry.get("remark"));

                DynamicObject parentnode = (DynamicObject) subEntry.getParent();
                listing.set("listingmodel", parentnode.get("listmodelid"));
                listing.set("contractid", contract.getPkValue().toString());

                listing.set("enable", 1);
                listing.set("status", StatusEnum.CHECKED.getValue());

                listing.set("listingbudgetitem", subEntry.get("listingbudgetitem"));

                listing.set("currency",dataEntity.getDynamicObject("currency").getPkValue());

                listing.set("isleaf", true);

                if (subEntry.get("materiel") != null) {
                    listing.set("material", subEntry.getDynamicObject("materiel").getPkValue());
                }

                // Parent and level are chosen in this order: an existing parent listing, then a
                // new type-3 listing from newListingMap, which must already hold it, and otherwise
                // a top-level listing at level 1 with no parent. For example, a parent at level 2
                // makes this listing level 3.
                if (subEntry.getDynamicObject("parentlisting") != null) {
                    listing.set("level", subEntry.getDynamicObject("parentlisting").getInt("level") + 1);
                    listing.set("parent", subEntry.getDynamicObject("parentlisting").getPkValue());
                } else if (subEntry.get("superlistingid") != null && subEntry.getLong("superlistingid") != 0L) {
                    final DynamicObject superListing = newListingMap.get(String.valueOf(subEntry.getLong("superlistingid")));
                    listing.set("level", superListing.getInt("level") + 1);
                    listing.set("parent", subEntry.getLong("superlistingid"));
                } else {
                    listing.set("level", 1);
                    listing.set("parent", null);
                }

                listing.set("sysnumber", subEntry.getString("sysnum"));
                listaddList.add(listing);
                //更新上级清单单价相关金额
                DynamicObject parentListing = subEntry.getDynamicObject("parentlisting");
                if (parentListing != null) {
                    final BigDecimal curChangedTaxAmount = subEntry.getBigDecimal("oftax");
                    final BigDecimal curChangedAmount = subEntry.getBigDecimal("amount");
                    ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing, curChangedTaxAmount, curChangedAmount);
                }
            }
        }

    }

    /**
     * Budget amounts move only when the contract has a project and is neither an opened contract
     * nor a multi-part settlement contract. The project-side map uses the rate from the project's
     * first approval record and stays empty when there is none, while the contract-side map uses
     * rate 1. The operation key picks the helper call, and submit and audit pass more bill details
     * than unsubmit.
     */
    protected void updateBudgetData(final DynamicObject[] entities, final String operationKey) {
        for (final DynamicObject bill : entities) {
            DynamicObject contract = bill.getDynamicObject("contract");
            // The project comes from the bill's contract reference before the contract is reloaded
            // in full to read the two flags.
            final DynamicObject project = contract.getDynamicObject("project");
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
            final boolean isOpenedContract = contract.getBoolean("openedcontract");
            final boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
            if (project != null && !isOpenedContract && !multiPartSettlement) {
                // Org and currency are loaded from the approval because getExchangeRate needs
                // them.
                final DynamicObject[] proApp = BusinessDataServiceHelper.load("pmas_pro_approval", "org,currencyfield", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                Map<String, BigDecimal> projectAmountMap = new HashMap(16);
                if (proApp != null && proApp.length > 0) {
                    projectAmountMap = this.buildBudgetAmountMap(bill, this.getExchangeRate(bill, proApp[0]));
                }
                Map<String, BigDecimal> contractAmountMap = this.buildBudgetAmountMap(bill, BigDecimal.ONE);
                if (StringUtils.equals(operationKey, "submit")) {
                    final PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_inclaimbill")
                            .billNo(bill.getString("billno"))
                            .billName(bill.getString("billname"))
                            .creator(bill.getDynamicObject("creator"))
                            .createDate(bill.getDate("createtime"))
                            .id(bill.getLong("id"))
                            .contractId(contract.getPkValue().toString())
                            .contractCurrency(bill.getDynamicObject("currency"))
                            .amountType(PerformAmountTypeEnum.CONTRACT)
                            .build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "unsubmit")) {
                    final PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_inclaimbill")
                            .id(bill.getLong("id"))
                            .contractId(contract.getPkValue().toString())
                            .amountType(PerformAmountTypeEnum.CONTRACT)
                            .build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "audit")) {
                    final PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_inclaimbill")
                            .billNo(bill.getString("billno"))
                            .billName(bill.getString("billname"))
                            .creator(bill.getDynamicObject("creator"))
                            .createDate(bill.getDate("createtime"))
                            .auditor(bill.getDynamicObject("auditor"))
                            .auditDate(bill.getDate("auditdate"))
                            .id(bill.getLong("id"))
                            .contractId(contract.getPkValue().toString())
                            .amountType(PerformAmountTypeEnum.CONTRACT)
                            .build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "unaudit")) {
                    BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap, "pmct_inclaimbill", bill.getLong("id"), contract.getPkValue().toString(), PerformAmountTypeEnum.CONTRACT);
                }
            }
        }
    }

    /**
     * Builds a map from budget item key to tax-inclusive amount times exchangeRate. For a
     * listing-based contract on a settling bill it sums per listing row; otherwise the whole
     * claimoftaxamount goes to the header budget item. Zero amounts and rows without a budget item
     * are left out, so the map can be empty.
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(final DynamicObject bill, final BigDecimal exchangeRate) {
        final Map<String, BigDecimal> budgetAmountMap = new HashMap();
        boolean isOnList = bill.getDynamicObject("contract").getBoolean("isonlist");
        boolean isNeedSettle = bill.getBoolean("isneedsettle");
        if (isOnList && isNeedSettle) {
            DynamicObjectCollection listModelEntries = bill.getDynamicObjectCollection("kapianentry");
            for (DynamicObject listModelEntry : listModelEntries) {
                DynamicObjectCollection listEntry = listModelEntry.getDynamicObjectCollection("entryentity");
                String cmpType = listModelEntry.getString("cmptype");
                BigDecimal coefficient = BigDecimal.ONE;
                // A card entry marked "(0)" adds nothing, a "(-)" entry counts negatively and any
                // other value counts positively.
                if ("(0)" .equals(cmpType)) {
                    continue;
                }
                if ("(-)" .equals(cmpType)) {
                    //减值清单项负数
                    coefficient = BigDecimal.valueOf(-1L);
                }
                for (DynamicObject list : listEntry) {
                    DynamicObject budget = list.getDynamicObject("listingbudgetitem");
                    String changeType = list.getString("subclaimtype");
                    //工程量和单价的发生动因都是清单，所以取thisafteroftaxamount
                    if (budget != null && (StringUtils.equals("0", changeType) || StringUtils.equals("1", changeType))) {
                        // For quantity and price changes only this claim's change counts, so a
                        // "(-)" entry with thisafteroftaxamount 200 contributes -200.
                        BigDecimal amount = list.getBigDecimal("thisafteroftaxamount").multiply(coefficient);
                        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {

                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    } else if (budget != null && StringUtils.equals("2", changeType)) {
                        // A new type-2 row counts its full tax-inclusive amount, while type-3 rows
                        // add no budget amount.
                        BigDecimal amount = list.getBigDecimal("oftax").multiply(coefficient);
                        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {

                            addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    }
                }

            }
        } else {
            DynamicObject budget = bill.getDynamicObject("budgetitem");
            // Without per-row budget items, the header's claimoftaxamount is booked in one piece.
            BigDecimal amount = bill.getBigDecimal("claimoftaxamount");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {

                addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
            }
        }
        return budgetAmountMap;
    }

    /**
     * Converts the amount and adds it to the running entry for the budget item's key. For example,
     * rows of 100 and 50 on one item at rate 0.5 give 75.
     */
    protected void addBudgetAmount(BigDecimal exchangeRate, Map<String, BigDecimal> budgetAmountMap, DynamicObject budget, BigDecimal amount) {
        BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
        if (budgetAmount == null) {
            budgetAmount = BigDecimal.ZERO;
        }
        budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));

    }


    /**
     * The second argument is the project approval record. The rate is 1 when its currency equals
     * the bill currency, and the bill's exchangerate when it equals the bill's standard currency.
     * Otherwise it is looked up from the approval org's exchange-rate table, from bill currency to
     * project currency on the bill's creation date, and stays 1 when any of that data is missing.
     */
    protected BigDecimal getExchangeRate(final DynamicObject bill, final DynamicObject project) {
        final DynamicObject org = project.getDynamicObject("org");
        final DynamicObject proCurrency = project.getDynamicObject("currencyfield");
        final DynamicObject contractCurrency = bill.getDynamicObject("currency");
        final DynamicObject stdCurrency = bill.getDynamicObject("stdcurrency");
        if (proCurrency != null && contractCurrency != null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            return BigDecimal.ONE;
        }
        if (proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            return bill.getBigDecimal("exchangerate");
        }
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (org != null && proCurrency != null && contractCurrency != null) {
            final DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
            if (exRateTable != null) {
                // With no exchange-rate table for the org, the default of 1 is kept.
                exchangeRate = CurrencyHelper.getExChangeRate(contractCurrency.getLong("id"), proCurrency.getLong("id"), exRateTable.getLong("id"), bill.getDate("createtime"));
            }
        }
        return exchangeRate;
    }

}
