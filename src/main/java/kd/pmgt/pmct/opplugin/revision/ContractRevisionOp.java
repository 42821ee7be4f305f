/*
 * On audit of a contract supplementary agreement, the agreement's amounts and tax rates are
 * written back to its pmct_outcontract contract, and its card-entry sub-rows become new or updated
 * pmct_contractlist listing rows. reverseWritingToContract reloads both records and adds the
 * agreement's totals to the contract. For each card entry, addNotDetailListing runs first and
 * fills a map of newly created summary listings. addListingByChangeType then uses that map to
 * attach new detail rows to those parents. Changed listings and new listings are gathered in two
 * lists and saved in batch after all card entries. The contract is saved last.
 */
package kd.pmgt.pmct.opplugin.revision;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.pmct.ChangeTypeEnum;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.TypeUtils;
import kd.pmgt.pmct.business.helper.ContractListHelper;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

/**
 * @description: 合同补充协议操作插件，审核时反写合同及合同清单
 */
public class ContractRevisionOp extends AbstractReverseWritingPmctContractOp {
    /**
     * Comma-joined field list for loading the contract, so only these six fields come back. Any
     * contract field this class reads or sets must appear here. The pay direction is read through
     * the agreement's own contract reference instead.
     */
    private static String selector = Stream.of("totalrevisionamount", "totalrevisionoftaxamount", "totalamount", "totaloftaxamount", "lsttaxrate", "lstavgtaxrate").collect(Collectors.joining(","));

    private static final String Entryentity_Listingbudgetitem = "listingbudgetitem";
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys appended here are the agreement fields requested for the operation. Most are header
        // fields or sub-row fields of the card entry that the listing methods read.
        List<String> fields = e.getFieldKeys();

        fields.add("contract");

        fields.add("revisionamount");
        fields.add("revisionoftaxamount");

        // kapianentry is the card entry. Each of its rows holds an entryentity collection of
        // sub-rows, and the keys that follow are read from those sub-rows.
        fields.add("kapianentry");
        fields.add("superlistingid");
        fields.add("newlistingid");
        fields.add("subchangetype");
        fields.add("listnumber");
        fields.add("listname");
        fields.add("qty");
        fields.add("price");
        fields.add("currency");
        fields.add("taxrate1");
        fields.add("rateobj");


        fields.add("materiel");
        fields.add("measureunit");
        fields.add("qty");
        fields.add("price");
        fields.add("amount");
        fields.add("parentlisting");
        fields.add("latestprice");
        fields.add("curbgbhsje");

        fields.add("listingbudgetitem");
        fields.add("sysnum");

        fields.add("ismultirate");
        fields.add("taxratechange");
        fields.add("taxrate");
        fields.add("avgtaxrate");
        fields.add("changedtaxrate");
        fields.add("changedavgtaxrate");
        fields.add("currency");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs addvalidatorseventargs) {
        // The parent class's validators are kept, and ContractRevisionValidator is added after
        // them.
        super.onAddValidators(addvalidatorseventargs);
        addvalidatorseventargs.addValidator(new ContractRevisionValidator());
    }

    @Override
    public void reverseWritingToContract(String operationKey, DynamicObject dataEntity) {
        // 非数据库中已有的单据则直接跳过
        boolean isFromDb = dataEntity.getDataEntityState().getFromDatabase();
        // Records not loaded from the database are skipped, so nothing reaches the contract.
        if (!isFromDb) {
            return;
        }
        // The agreement is reloaded by primary key and its own entity type. The steps below then
        // read stored values such as listid, hsbgje or biangengsl rather than the copy passed in.
        dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), dataEntity.getDynamicObjectType().getName());
        // 获取合同
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(dataEntity.getDynamicObject("contract").getPkValue(),
                "pmct_outcontract",selector);

        // All four totals are read before the operation key is checked. Only the audit branch
        // changes them.
        BigDecimal totalRevisionAmount = contract.getBigDecimal("totalrevisionamount");
        BigDecimal totalRevisionOfTaxAmount = contract.getBigDecimal("totalrevisionoftaxamount");
        BigDecimal totalAmount = contract.getBigDecimal("totalamount");
        BigDecimal totalOfTaxAmount = contract.getBigDecimal("totaloftaxamount");

        BigDecimal revisionAmount = dataEntity.getBigDecimal("revisionamount");
        BigDecimal revisionOfTaxAmount = dataEntity.getBigDecimal("revisionoftaxamount");

        // Only the audit key writes amounts and listings. Any other key still reaches the final
        // save with the contract unchanged.
        if (operationKey.equals("audit")) {

            // Both the revision total and the overall total grow by the same agreement amount,
            // untaxed and taxed kept apart. Example: totalrevisionamount 1000 and revisionamount
            // 200 give 1200, and totalamount 50000 becomes 50200.
            contract.set("totalrevisionamount", totalRevisionAmount.add(revisionAmount));
            contract.set("totalrevisionoftaxamount", totalRevisionOfTaxAmount.add(revisionOfTaxAmount));

            contract.set("totalamount", totalAmount.add(revisionAmount));
            contract.set("totaloftaxamount", totalOfTaxAmount.add(revisionOfTaxAmount));


            // With a tax-rate change, a multi-rate agreement copies changedavgtaxrate and a
            // single-rate one copies changedtaxrate. Without a change, only multi-rate agreements
            // refresh lstavgtaxrate from avgtaxrate, and lsttaxrate is left as it is.
            boolean taxRateChange = dataEntity.getBoolean("taxratechange");
            if(taxRateChange){
                boolean isMultiRate = dataEntity.getBoolean("ismultirate");
                if(isMultiRate){
                    contract.set("lstavgtaxrate",dataEntity.get("changedavgtaxrate"));
                }else{
                    contract.set("lsttaxrate",dataEntity.get("changedtaxrate"));
                }
            }else{
                // 如果是多税率 更新四竖列的税率
                boolean isMultiRate = dataEntity.getBoolean("ismultirate");
                if(isMultiRate){
                    contract.set("lstavgtaxrate",dataEntity.get("avgtaxrate"));
                }
            }

            DynamicObjectCollection cardEntry = (DynamicObjectCollection) dataEntity.get("kapianentry");
            List<DynamicObject> listUpdateList = new ArrayList<>();
            List<DynamicObject> listaddList = new ArrayList<>();
            for (int i = 0; i < cardEntry.size(); ++i) {
                DynamicObjectCollection subentrys = (DynamicObjectCollection) cardEntry.get(i).get("entryentity");
                // The map is rebuilt for each card entry. A detail row can therefore only find a
                // new parent created from the same card entry. Non-detail rows are processed first
                // so the map is filled before detail rows look into it.
                Map<String, DynamicObject> newListingMap = new HashMap<>(16);
                // 新增非明细清单
                addNotDetailListing(dataEntity, contract, subentrys, listaddList, newListingMap);
                // 其它情况的分别处理
                addListingByChangeType(dataEntity, contract, subentrys, listUpdateList, listaddList,newListingMap);
            }
            // Changed listings are written with update and new ones with save, using the entity
            // type of the first new row. Each call is skipped when its list is empty, and updates
            // run before additions.
            if (listUpdateList.size() > 0) {
                SaveServiceHelper.update(listUpdateList.toArray(new DynamicObject[listUpdateList.size()]));
            }
            if (listaddList.size() > 0) {
                SaveServiceHelper.save(listaddList.get(0).getDataEntityType(), listaddList.toArray());
            }
        }

        // The contract is saved after its listings, and this save also runs for non-audit keys.
        SaveServiceHelper.update(contract);
    }

    /**
     * Each sub-row is dispatched on subchangetype: quantity change, price change, new detail
     * listing, or tax-rate change. NOTDETAILLISTING rows and any other value fall through every
     * branch here. Existing listings are reloaded from pmct_contractlist, so accumulated fields
     * start from stored values. All results go into the shared update and add lists.
     */
    protected void addListingByChangeType(DynamicObject dataEntity, DynamicObject contract, DynamicObjectCollection subentrys, List<DynamicObject> listUpdateList, List<DynamicObject> listaddList,Map<String, DynamicObject> newListingMap) {
        for (int k = 0; k < subentrys.size(); ++k) {
            DynamicObject subEntry = subentrys.get(k);
            String changeType = subEntry.getString("subchangetype");
            if (StringUtils.equals(changeType, ChangeTypeEnum.NUMBERCHANGE.getValue())) {
                // 工程量变更 ==> 更新对应明细清单的相应信息
                // 获取关联的清单
                DynamicObject listing = (DynamicObject) subEntry.get("listid");
                // Sub-rows with no linked listing are left out entirely.
                if (listing != null) { // 有关联的清单才更新
                    listing = BusinessDataServiceHelper.loadSingle(listing.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                    listing.set("ischanged", Boolean.TRUE);
                    listing.set("enable", 1);
                    // Changed quantity accumulates across agreements, and the total is the
                    // contract quantity plus that sum. Example: stored changeqty 5 and biangengsl
                    // 3 give 8, so qty 100 gives totalqty 108.
                    double changeqty = TypeUtils.StringToDouble(listing.get("changeqty"));
                    changeqty += TypeUtils.StringToDouble(subEntry.get("biangengsl"));
                    listing.set("changeqty", changeqty);
                    // 更新变更含税金额
                    BigDecimal curChangedTaxAmount = (BigDecimal) subEntry.get("hsbgje");
                    BigDecimal changedTaxAmount = (BigDecimal) listing.get("chgoftaxamount");
                    listing.set("chgoftaxamount", changedTaxAmount.add(curChangedTaxAmount));
                    // 最新数量 = 合同数量 + 变更数量
                    double totalQty = TypeUtils.StringToDouble(listing.get("qty")) + changeqty;
                    listing.set("totalqty", totalQty);
                    // 	最新含税金额= 合同含税金额  + 累计变更金额( 含税)
                    BigDecimal lastTotalChangedTaxAmount = listing.getBigDecimal("lstoftaxamount");
                    BigDecimal totalChangedTaxAmount = lastTotalChangedTaxAmount.add(curChangedTaxAmount);
                    listing.set("lstoftaxamount", totalChangedTaxAmount);
                    // 税率
                    BigDecimal taxrate = subEntry.getBigDecimal("taxrate1");
                    // 最新未税金额
                    DynamicObject currency = dataEntity.getDynamicObject("currency");
                    // The untaxed change is taxed change / (1 + rate/100), rounded half-up to the
                    // agreement currency's price precision, or 10 places with no currency.
                    // Example: 113 at rate 13 gives 113 / 1.13 = 100.00. latestamount becomes the
                    // sub-row amount plus 100.
                    int pricePrecision = currency != null ? currency.getInt("priceprecision") : 10;
                    BigDecimal curChangedAmount = NumberHelper.divide(curChangedTaxAmount, BigDecimal.ONE.add(taxrate.divide(new BigDecimal("100"))), pricePrecision, RoundingMode.HALF_UP);
                    listing.set("latestamount", subEntry.getBigDecimal("amount").add(curChangedAmount));
                    // 	最新平均含税价=最新含税金额/最新数量
                    if (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(totalQty)) != 0) {
                        BigDecimal avgTaxPrice = NumberHelper.divide(totalChangedTaxAmount, BigDecimal.valueOf(totalQty), 10, RoundingMode.HALF_UP);
                        listing.set("avgtaxprice", avgTaxPrice);
                    }
                    // The listing joins the update list before its parent is handled. The parent,
                    // both change amounts and the shared update list are then passed to
                    // ContractListHelper.updateContractParentDataOnAudit.
                    listUpdateList.add(listing);

                    // 有父级清单则递归修改父级的变更含税金额
                    DynamicObject parentListing = listing.getDynamicObject("parent");
                    if (parentListing != null) {
                        ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing, curChangedTaxAmount, curChangedAmount);
                    }
                }
            } else if (StringUtils.equals(changeType, ChangeTypeEnum.PRICECHANGE.getValue())) {
                // 价格变更 ==> 更新对应明细清单的相应信息
                // 获取关联的清单
                DynamicObject listing = (DynamicObject) subEntry.get("listid");
                // In a price change, the quantity is not touched. The effective changed quantity
                // accumulates shouyingxsl, while current taxed price and latest price are
                // overwritten by the sub-row's values.
                if (listing != null) { // 有关联的清单才更新
                    listing = BusinessDataServiceHelper.loadSingle(listing.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                    listing.set("ischanged", Boolean.TRUE);
                    listing.set("enable", 1);
                    // 更新信息
                    // 累计变更后有效量=累计变更后有效量+受影响工程量
                    BigDecimal effectQty = subEntry.getBigDecimal("shouyingxsl");
                    BigDecimal lastChangedEffectQty = listing.getBigDecimal("chgeffectqty");
                    listing.set("chgeffectqty", effectQty.add(lastChangedEffectQty));
                    // 当前含税单价
                    listing.set("curtaxprice", subEntry.getBigDecimal("biangenghouhsdj"));
                    // 	最新合同价
                    listing.set("latestprice", subEntry.getBigDecimal("latestprice"));
                    // 更新变更含税金额
                    BigDecimal curChangedTaxAmount = subEntry.getBigDecimal("hsbgje");
                    BigDecimal changedTaxAmount = (BigDecimal) listing.get("chgoftaxamount");
                    listing.set("chgoftaxamount", changedTaxAmount.add(curChangedTaxAmount));
                    // 	最新含税金额= 合同含税金额  + 累计变更金额( 含税)
                    BigDecimal lastTotalChangedTaxAmount = listing.getBigDecimal("lstoftaxamount");
                    BigDecimal totalChangedTaxAmount = lastTotalChangedTaxAmount.add(curChangedTaxAmount);
                    listing.set("lstoftaxamount", totalChangedTaxAmount);
                    // 	最新未税金额=未税金额+变更未税金额
                    BigDecimal taxrate = subEntry.getBigDecimal("taxrate1");
                    // 最新未税金额
                    DynamicObject currency = dataEntity.getDynamicObject("currency");
                    int pricePrecision = currency != null ? currency.getInt("priceprecision") : 10;
                    BigDecimal curChangedAmount = NumberHelper.divide(curChangedTaxAmount, BigDecimal.ONE.add(taxrate.divide(new BigDecimal("100"))), pricePrecision, RoundingMode.HALF_UP);
                    listing.set("latestamount", subEntry.getBigDecimal("amount").add(curChangedAmount));
                    //  最新平均含税价=最新含税金额/最新数量
                    double totalQty = TypeUtils.StringToDouble(listing.get("totalqty"));
                    if (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(totalQty)) != 0) {
                        BigDecimal avgTaxPrice = NumberHelper.divide(totalChangedTaxAmount, BigDecimal.valueOf(totalQty), 10, RoundingMode.HALF_UP);
                        listing.set("avgtaxprice", avgTaxPrice);
                    }
                    listUpdateList.add(listing);

                    // 有父级清单则递归修改父级的变更含税金额
                    DynamicObject parentListing = listing.getDynamicObject("parent");
                    if (parentListing != null) {
                        ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing, curChangedTaxAmount, curChangedAmount);
                    }
                }
            } else if (StringUtils.equals(changeType, ChangeTypeEnum.DETAILLISTING.getValue())) {
                // 明细清单 => 就是简单的新增清单
                DynamicObject listing = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                listing.set("id", subEntry.get("newlistingid"));
                listing.set("isaddnew", Boolean.TRUE);
                listing.set("listparentid", subEntry.getString("superlistingid"));
                listing.set("number", subEntry.get("listnumber"));
                listing.set("name", subEntry.get("listname"));
                if (subEntry.get("measureunit") != null) {
                    listing.set("measureunit", subEntry.getDynamicObject("measureunit").getPkValue());
                }
                listing.set("sequence", subEntry.get("seq"));
                listing.set("qty", subEntry.get("qty"));
                listing.set("totalqty", subEntry.get("qty"));
                // Pay direction comes from the agreement's contract reference, because the loaded
                // contract carries only the selector fields.
                listing.set("paydirection", dataEntity.getDynamicObject("contract").get("paydirection"));
                listing.set("price", subEntry.get("price"));
                listing.set("amount", subEntry.get("amount"));
                listing.set("taxrate", subEntry.get("taxrate1"));
                listing.set("rateobj", subEntry.get("rateobj"));
                listing.set("tax", subEntry.get("tax"));
                listing.set("taxprice", subEntry.get("hanshuidanj"));
                listing.set("avgtaxprice", subEntry.get("hanshuidanj"));
                listing.set("curtaxprice", subEntry.get("hanshuidanj"));
                listing.set("oftax", subEntry.get("oftax"));
                listing.set("lstoftaxamount", subEntry.get("oftax"));
                listing.set("latestamount", subEntry.get("amount"));
                listing.set("desc", subEntry.get("remark"));
                // 获取结构层次
                DynamicObject parentnode = (DynamicObject) subEntry.getParent();
                listing.set("listingmodel", parentnode.get("listmodelid"));
                listing.set("contractid", contract.getPkValue().toString());
                listing.set("enable", EnableEnum.ENABLE.getValue());
                listing.set("status", StatusEnum.CHECKED.getValue());
                listing.set("currency", dataEntity.getDynamicObject("currency").getPkValue());
                if (subEntry.get("listingbudgetitem") != null) {
                    listing.set("listingbudgetitem", subEntry.get("listingbudgetitem"));
                }
                listing.set("isleaf", Boolean.TRUE);
                if (subEntry.get("materiel") != null) {
                    listing.set("material", subEntry.getDynamicObject("materiel").getPkValue());
                }
                // 父级为已有清单、本次新增的非明细清单或无父级时分别确定层次和父级
                if (subEntry.getDynamicObject("parentlisting") != null) {
                    listing.set("level", subEntry.getDynamicObject("parentlisting").getInt("level") + 1);
                    listing.set("parent", subEntry.getDynamicObject("parentlisting").getPkValue());
                } else if (subEntry.get("superlistingid") != null && subEntry.getLong("superlistingid") != 0L) {
                    DynamicObject superListing = newListingMap.get(String.valueOf(subEntry.getLong("superlistingid")));
                    listing.set("level", superListing.getInt("level") + 1);
                    listing.set("parent", subEntry.getLong("superlistingid"));
                } else {
                    listing.set("level", 1);
                    listing.set("parent", null);
                }
                listing.set("sysnumber", subEntry.getString("sysnum"));
                DynamicObject parentListing = subEntry.getDynamicObject("parentlisting");
                listaddList.add(listing);
                // Only an existing parent gets the row's whole taxed and untaxed amounts passed on
                // as change. A parent created in this same agreement is not passed to the helper.
                if (parentListing != null) {
                    BigDecimal curChangedTaxAmount = subEntry.getBigDecimal("oftax");
                    BigDecimal curChangedAmount = subEntry.getBigDecimal("amount");
                    ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing, curChangedTaxAmount, curChangedAmount);
                }
            } else if (StringUtils.equals(changeType, ChangeTypeEnum.TAXRATECHGANGE.getValue())) {
                // 税率变更 ==> 更新对应明细清单的相应信息
                // 获取关联的清单
                DynamicObject listing = (DynamicObject) subEntry.get("listid");
                // In a tax-rate change, the tax object and rate are replaced. The latest untaxed
                // amount is amount plus the sub-row's curbgbhsje rather than derived from the
                // rate. The parent receives the taxed change with a zero untaxed change, and the
                // listing joins the update list only after that call.
                if (listing != null) { // 有关联的清单才更新
                    listing = BusinessDataServiceHelper.loadSingle(listing.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                    listing.set("ischanged", Boolean.TRUE);
                    listing.set("enable", EnableEnum.ENABLE.getValue());
                    // 更新信息
                    // 更新后税费对象、税率
                    listing.set("rateobj", subEntry.getDynamicObject("changedrateobj"));
                    listing.set("taxrate", subEntry.getBigDecimal("changedtaxrate1"));
                    // 累计变更后有效量=累计变更后有效量+受影响工程量
                    BigDecimal effectQty = subEntry.getBigDecimal("shouyingxsl");
                    BigDecimal lastChangedEffectQty = listing.getBigDecimal("chgeffectqty");
                    listing.set("chgeffectqty", effectQty.add(lastChangedEffectQty));
                    // 当前含税单价
                    listing.set("curtaxprice", subEntry.getBigDecimal("biangenghouhsdj"));
                    // 最新合同价
                    listing.set("latestprice", subEntry.getBigDecimal("latestprice"));
                    // 更新变更含税金额
                    BigDecimal curChangedTaxAmount = subEntry.getBigDecimal("hsbgje");
                    BigDecimal changedTaxAmount = (BigDecimal) listing.get("chgoftaxamount");
                    listing.set("chgoftaxamount", changedTaxAmount.add(curChangedTaxAmount));
                    // 最新含税金额= 合同含税金额  + 累计变更金额( 含税)
                    BigDecimal lastTotalChangedTaxAmount = listing.getBigDecimal("lstoftaxamount");
                    BigDecimal totalChangedTaxAmount = lastTotalChangedTaxAmount.add(curChangedTaxAmount);
                    listing.set("lstoftaxamount", totalChangedTaxAmount);
                    // 	最新未税金额=未税金额+变更未税金额
                    listing.set("latestamount", subEntry.getBigDecimal("amount").add(subEntry.getBigDecimal("curbgbhsje")));
                    //  最新平均含税价=最新含税金额/最新数量
                    double totalQty = TypeUtils.StringToDouble(listing.get("totalqty"));
                    if (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(totalQty)) != 0) {
                        BigDecimal avgTaxPrice = NumberHelper.divide(totalChangedTaxAmount, BigDecimal.valueOf(totalQty), 10, RoundingMode.HALF_UP);
                        listing.set("avgtaxprice", avgTaxPrice);
                    }
                    // 有父级清单则递归修改父级的变更含税金额
                    DynamicObject parentListing = listing.getDynamicObject("parent");
                    if (parentListing != null) {
                        ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing, curChangedTaxAmount, BigDecimal.ZERO);
                    }
                    listUpdateList.add(listing);
                }
            }
        }
    }

    /**
     * Summary sub-rows become non-leaf listings that are enabled and checked. Each is registered
     * in newListingMap under the text of its newlistingid. A row under an existing listing gets
     * its level at once. A row whose parent is new or absent waits in updateLevelList until the
     * level passes below.
     */
    protected void addNotDetailListing(DynamicObject dataEntity, DynamicObject contract, DynamicObjectCollection subentrys, List<DynamicObject> listaddList, Map<String, DynamicObject> newListingMap) {
        List<DynamicObject> updateLevelList = new ArrayList<>(10);
        for (int k = 0; k < subentrys.size(); ++k) {
            DynamicObject subEntry = subentrys.get(k);
            String changeType = subEntry.getString("subchangetype");
            if (StringUtils.equals(changeType, ChangeTypeEnum.NOTDETAILLISTING.getValue())) {
                DynamicObject listing = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                // 转换这些属性
                listing.set("id", subEntry.get("newlistingid"));
                listing.set("isaddnew", Boolean.TRUE);
                listing.set("isleaf", Boolean.FALSE);

                listing.set("listparentid", subEntry.get("superlistingid"));
                // Both parent fields take superlistingid, which may be the key of another summary
                // row created in this loop.
                listing.set("parent", subEntry.get("superlistingid"));

                if (subEntry.getDynamicObject("parentlisting")!=null) {
                    listing.set("level", subEntry.getDynamicObject("parentlisting").getInt("level") + 1);
                }else{
                    updateLevelList.add(listing);
                }

                listing.set("number", subEntry.get("listnumber"));
                listing.set("name", subEntry.get("listname"));
                listing.set("amount", subEntry.get("amount"));
                listing.set("tax", subEntry.get("tax"));
                listing.set("oftax", subEntry.get("oftax"));
                listing.set("lstoftaxamount", subEntry.get("oftax"));
                listing.set("desc", subEntry.get("remark"));
                // 获取结构层次
                DynamicObject parentnode = (DynamicObject) subEntry.getParent();
                listing.set("listingmodel", parentnode.get("listmodelid"));
                listing.set("contractid", contract.getPkValue().toString());
                listing.set("enable", 1);
                listing.set("status", StatusEnum.CHECKED.getValue());
                listing.set("currency", dataEntity.getDynamicObject("currency").getPkValue());
                if (subEntry.get("listingbudgetitem")!=null) {
                    listing.set("listingbudgetitem", subEntry.get("listingbudgetitem"));
                }
                listing.set("sysnumber", subEntry.getString("sysnum"));
                listaddList.add(listing);
                // The key is newlistingid's toString. Detail rows look it up with String.valueOf
                // of a long, so both forms must produce the same decimal text.
                newListingMap.put(subEntry.get("newlistingid").toString(), listing);
            }
        }

        // 更新所有新增非明细的层次（父级排在其后时，逐轮计算直至各级都已算出）
        for (int pass = 0; pass < updateLevelList.size(); pass++) {
            for (DynamicObject listing : updateLevelList) {
                if (listing.get("listparentid") != null &&
                        listing.getLong("listparentid") != 0) {
                    // 查询出父级
                    DynamicObject parent = newListingMap.get(String.valueOf(listing.getLong("listparentid")));
                    listing.set("level", parent.getInt("level") + 1);
                }else{
                    listing.set("level", 1);
                }
            }
        }
    }
    /**
     * 据需要批量更新关联清单的含税金额以及更新清单的叶子节点字段
     *
     * @param listings 清单信息
     */
    private void updateParentListingData(DynamicObject[] listings) {
        // Listings are grouped by parent key and indexed by their own key. Every parent key must
        // therefore belong to a listing in the array.
        HashMap<Object, Set<DynamicObject>> sonMap = new HashMap<>();
        HashMap<Object, DynamicObject> idToListingMap = new HashMap<>(listings.length);
        for (DynamicObject listing : listings) {
            DynamicObject parent = listing.getDynamicObject("parent");
            if (parent != null) {
                Set<DynamicObject> sonSet = sonMap.get(parent.getPkValue());
                if (sonSet == null) {
                    sonSet = new HashSet<>();
                    sonMap.put(parent.getPkValue(), sonSet);
                }
                sonSet.add(listing);
            }
            idToListingMap.put(listing.getPkValue(), listing);
        }
        // 遍历所有有子级的清单，从一级清单开始递归汇总含税金额，并设为非叶子节点
        Iterator<Object> iterator = sonMap.keySet().iterator();
        while (iterator.hasNext()) {
            DynamicObject listing = idToListingMap.get(iterator.next());
            // Recursion starts only at level-1 parents, because each such call already walks all
            // of its descendants. Every parent is then marked non-leaf before the whole array is
            // saved.
            if (listing.getInt("level") == 1) {
                updateListing(listing, sonMap);
            }
            listing.set("isleaf", Boolean.FALSE);
        }
        SaveServiceHelper.save(listings);
    }

    /**
     * 根据子节点更新父节点含税金额
     *
     * @param listing 清单信息
     * @param sonMap  父级清单id到子级清单集合的映射
     * @return 递归父级后的含税金额
     */
    private BigDecimal updateListing(DynamicObject listing, HashMap<Object, Set<DynamicObject>> sonMap) {
        // 	父级最新含税金额 =  sum(所有子级)
        BigDecimal totalOfTaxAmt = listing.getBigDecimal("lstoftaxamount");
        // A leaf returns its own latest taxed amount unchanged. A parent whose amount differs from
        // the sum of its children takes that sum, and its taxed change becomes that sum minus its
        // original taxed amount. Example: children 300 and 200, own 450 and oftax 400 give 500 and
        // 100, marked changed.
        BigDecimal sumOfSonAmt = BigDecimal.ZERO;
        // 获取下级
        Set<DynamicObject> sonSet = sonMap.get(listing.getPkValue());
        if (sonSet != null) {
            for (DynamicObject sonListing : sonSet) {
                BigDecimal sonTotalOfTaxAmt = updateListing(sonListing, sonMap);
                sumOfSonAmt = sumOfSonAmt.add(sonTotalOfTaxAmt);
            }
            if (totalOfTaxAmt.compareTo(sumOfSonAmt) != 0) {
                totalOfTaxAmt = sumOfSonAmt;
                listing.set("lstoftaxamount", totalOfTaxAmt);
                BigDecimal oftax = listing.getBigDecimal("oftax");
                listing.set("chgoftaxamount", totalOfTaxAmt.subtract(oftax));
                listing.set("ischanged", Boolean.TRUE);
            }
        }
        return totalOfTaxAmt;
    }
}
