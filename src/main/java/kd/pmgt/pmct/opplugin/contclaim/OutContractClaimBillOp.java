/*
 * Runs the operations on outgoing-contract claim bills (pmct_outclaimbill). It registers the
 * fields the operation loads and checks unaudit against payment-apply and settlement totals.
 * Inside the operation transaction it updates project and contract budgets, pay plans and fund
 * plan change records. When a bill that needs settlement is audited, reverseWritingToContract adds
 * the claim amounts to the contract's running totals. It also turns each listing sub-entry into an
 * updated or new pmct_contractlist record, building new non-detail listings before detail ones so
 * that children can find parents created in the same run. Budget amounts are summed per budget
 * item in buildBudgetAmountMap, scaled by getExchangeRate, and passed to the budget helper that
 * matches the operation key.
 */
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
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
import kd.pmgt.pmct.business.helper.FundPlanChangeHelper;
import kd.pmgt.pmct.business.helper.UnAuditHelper;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;
import kd.pmgt.pmct.opplugin.validator.ContractRelationBillUnAuditValidator;

public class OutContractClaimBillOp extends AbstractReverseWritingPmctContractOp {
    /**
     * Comma-joined names of the five contract totals that reverseWritingToContract reads and
     * adjusts. Passing it to loadSingle loads only these properties onto the contract that is
     * later saved back.
     */
    private static String selector = Stream.of("totalclaimamount", "totalclaimoftaxamount", "totalamount",
            "totaloftaxamount", "lstavgtaxrate").collect(Collectors.joining(","));

    /**
     * One helper per plugin instance, used only by generateFundPlanChangeObj to build the fund
     * plan change record on audit.
     */
    protected FundPlanChangeHelper fundPlanChangeHelper = new FundPlanChangeHelper();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Registers the keys read later from the bill header, from the card entries (kapianentry)
        // and their listing sub-entries (entryentity), and from the pay plan entry rows, so the
        // operation loads them onto the data entities it hands over.
        List<String> fields = e.getFieldKeys();
        fields.add("project");
        fields.add("contract");
        fields.add("claimamount");
        fields.add("claimoftaxamount");
        fields.add("period");
        fields.add("issettle");
        fields.add("budgetitem");
        fields.add("paydirection");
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
        fields.add("sysnum");
        fields.add("cmptype");
        fields.add("listingbudgetitem");
        fields.add("primaryoftaxamount");
        // 付款计划
        fields.add("claimpayplanentry");
        fields.add("supplier");
        fields.add("paytype");
        fields.add("payfeq");
        fields.add("payway");
        fields.add("paypercent");
        fields.add("payamountoftax");
        fields.add("planpaytime");
        fields.add("seq");
        fields.add("conplanitemid");
        // 进度计划相关字段 start
        fields.add("nodesetting"); // 报验节点
        fields.add("ctrlstrategy"); // 控制严格度
        fields.add("nodesettingsource"); // 报验节点来源
        fields.add("taskcompletestate"); // 任务完成标识
        // 进度计划相关字段 end
    }

    @Override
    public void reverseWritingToContract(String operationKey, DynamicObject dataEntity) {
        // Reloads the referenced contract with only the selector fields, so the totals below are
        // the stored values rather than whatever the bill's contract reference carries.
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(dataEntity.getDynamicObject("contract").getPkValue(), "pmct_outcontract", selector);
        BigDecimal totalClaimAmount = contract.getBigDecimal("totalclaimamount");
        BigDecimal totalClaimOfTaxAmount = contract.getBigDecimal("totalclaimoftaxamount");
        BigDecimal totalAmount = contract.getBigDecimal("totalamount");
        BigDecimal totalOfTaxAmount = contract.getBigDecimal("totaloftaxamount");
        BigDecimal claimAmount = dataEntity.getBigDecimal("claimamount");
        BigDecimal claimOfTaxAmount = dataEntity.getBigDecimal("claimoftaxamount");
        boolean isNeedSettle = dataEntity.getBoolean("isneedsettle");
        // Only auditing a bill that needs settlement changes anything. For any other operation
        // key, or a bill without settlement, the contract is still saved at the end, but with the
        // values it was loaded with.
        if (operationKey.equals("audit") && isNeedSettle) {
            // Each total grows by this bill's amounts, and the net claim feeds both the claim
            // total and the contract total. E.g. totalclaimamount 10000 with claimamount 1000
            // becomes 11000, and totaloftaxamount 11300 with claimoftaxamount 1130 becomes 12430.
            contract.set("totalclaimamount", totalClaimAmount.add(claimAmount)); // 累计已报验金额
            contract.set("totalclaimoftaxamount", totalClaimOfTaxAmount.add(claimOfTaxAmount)); // 累计已报验含税金额
            contract.set("totalamount", totalAmount.add(claimAmount)); // 累计合同金额
            contract.set("totaloftaxamount", totalOfTaxAmount.add(claimOfTaxAmount)); // 累计合同含税金额
            boolean isMultiRate = dataEntity.getBoolean("ismultirate");
            // With several tax rates on the bill, the bill's average rate replaces the contract's
            // lstavgtaxrate. A single-rate bill leaves it as it was.
            if (isMultiRate) {
                contract.set("lstavgtaxrate", dataEntity.get("avgtaxrate"));
            }
            DynamicObjectCollection cardEntry = dataEntity.getDynamicObjectCollection("kapianentry");
            List<DynamicObject> listUpdateList = new ArrayList<>();
            List<DynamicObject> listAddList = new ArrayList<>();
            // Each card entry is handled on its own with a fresh newListingMap, so a new listing
            // can only find a new parent created from the same card entry. Non-detail listings
            // (type 3) are built first so that new detail rows (type 2) in the second call can
            // look their parent up in the map.
            for (int i = 0; i < cardEntry.size(); i++) {
                DynamicObjectCollection subEntries = cardEntry.get(i).getDynamicObjectCollection("entryentity");
                Map<String, DynamicObject> newListingMap = new HashMap<>(16);
                this.addNotDetailListing(dataEntity, contract, subEntries, listAddList, newListingMap);
                this.addListingByChangeType(dataEntity, contract, subEntries, listUpdateList, listAddList, newListingMap);
            }
            // Existing listings changed by quantity or price, plus any rows the parent helper adds
            // to the shared list, are written in one update batch.
            if (!listUpdateList.isEmpty()) {
                SaveServiceHelper.update(listUpdateList.toArray(new DynamicObject[listUpdateList.size()]));
            }
            // New listings from both calls are saved in one batch, typed by the first element;
            // every element added in this class is built on the pmct_contractlist type.
            if (!listAddList.isEmpty()) {
                SaveServiceHelper.save(listAddList.get(0).getDataEntityType(),listAddList.toArray());
            }
        }
        // Saved for every operation key that reaches this method, holding whatever totals were set
        // above.
        SaveServiceHelper.save(new DynamicObject[]{contract});
    }

    /**
     * 添加合同单据的详细清单（包含数量、单价变更）
     */
    protected void addListingByChangeType(DynamicObject dataEntity, DynamicObject contract, DynamicObjectCollection subentrys, List<DynamicObject> listUpdateList, List<DynamicObject> listaddList, Map<String, DynamicObject> newListingMap) {
        // Dispatches each sub-entry on subclaimtype. Types 0 and 1 apply a quantity or price
        // change to the existing listing referenced by listid, and type 2 builds a new leaf
        // listing. Other values, including type 3 (handled by addNotDetailListing), fall through
        // untouched.
        for (int k = 0; k < subentrys.size(); k++) {
            DynamicObject subEntry = subentrys.get(k);
            int claimType = TypeUtils.nullToInt(subEntry.get("subclaimtype"));
            if (claimType == 0) {
                // A row of type 0 or 1 without a listid reference is skipped silently.
                DynamicObject listing = (DynamicObject) subEntry.get("listid");
                if (listing != null) {
                    // The listing is reloaded in full from pmct_contractlist so the accumulators
                    // read below (changeqty, chgoftaxamount, lstoftaxamount, qty) are stored
                    // values. It is then flagged as changed and enabled.
                    listing = BusinessDataServiceHelper.loadSingle(listing.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                    listing.set("ischanged", Boolean.TRUE);
                    listing.set("enable", 1);
                    // 累计变更数量 = 原累计变更数量 + 本次变更数量
                    double changeqty = TypeUtils.StringToDouble(listing.get("changeqty"));
                    // Quantities accumulate as doubles: stored changeqty 3 plus this row's
                    // changecount 2 gives 5, which is written back and reused for totalqty.
                    changeqty = changeqty + TypeUtils.StringToDouble(subEntry.get("changecount"));
                    listing.set("changeqty", changeqty);
                    // 获取本次变更含税金额
                    BigDecimal curChangedTaxAmount = (BigDecimal) subEntry.get("thisafteroftaxamount");
                    // chgoftaxamount sums the gross change over every audit of this listing, e.g.
                    // 50 already stored plus 113 now gives 163.
                    BigDecimal changedTaxAmount = (BigDecimal) listing.get("chgoftaxamount");
                    // 获取累计变更含税金额 + 本次变更含税金额
                    listing.set("chgoftaxamount", changedTaxAmount.add(curChangedTaxAmount));
                    // 获取税率
                    BigDecimal taxrate = subEntry.getBigDecimal("subtaxrate");
                    // 获取币别
                    DynamicObject currency = dataEntity.getDynamicObject("currency");
                    // The bill currency's price precision, or 10 places when the bill has no
                    // currency, is the scale of the net change derived next. That net change is
                    // the gross change divided by one plus the rate over 100: a gross change of
                    // 113 at rate 13 is divided by 1.13, giving 100. Dividing the rate by 100
                    // always terminates, so that unscaled divide cannot throw.
                    int pricePrecision = currency != null ? currency.getInt("priceprecision") : 10;
                    // 本次变更不含税金额
                    BigDecimal curChangedAmount = NumberHelper.divide(curChangedTaxAmount, BigDecimal.ONE.add(taxrate.divide(new BigDecimal("100"))), pricePrecision, RoundingMode.HALF_UP);
                    // 最新金额 = 初始金额 + 本次变更不含税金额
                    listing.set("latestamount", subEntry.getBigDecimal("amount").add(curChangedAmount));
                    // 累计数量 = 初始数量+累计变更数量
                    double totalQty = TypeUtils.StringToDouble(listing.get("qty")) + changeqty;
                    // Total quantity is the listing's base qty plus the accumulated change, e.g.
                    // qty 10 with changeqty 2 gives 12; the average price below divides by this
                    // value.
                    listing.set("totalqty", totalQty);
                    // 累计含税金额 = 老累计含税金额 + 本次变更含税金额
                    BigDecimal lastTotalChangedTaxAmount = listing.getBigDecimal("lstoftaxamount");
                    BigDecimal totalChangedTaxAmount = lastTotalChangedTaxAmount.add(curChangedTaxAmount);
                    listing.set("lstoftaxamount", totalChangedTaxAmount);
                    // 含税单价 = 累计含税金额/累计数量
                    if (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(totalQty)) != 0) {
                        BigDecimal avgTaxPrice = NumberHelper.divide(totalChangedTaxAmount, BigDecimal.valueOf(totalQty), 10, RoundingMode.HALF_UP);
                        listing.set("avgtaxprice", avgTaxPrice);
                    }
                    // 从清单信息表，获取父清单清单信息对象，并更新父金额信息
                    DynamicObject parentListing = listing.getDynamicObject("parent");
                    // When the listing has a parent, ContractListHelper receives the shared update
                    // list with this change's gross and net amounts. Listings without a parent
                    // skip this step.
                    if (parentListing != null) {
                        ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing, curChangedTaxAmount, curChangedAmount);
                    }
                    // Queued for the single batch update in reverseWritingToContract.
                    listUpdateList.add(listing);
                }
            } else if (claimType == 1) {
                // A price change leaves quantities alone. It adds the affected quantity to
                // chgeffectqty, sets curtaxprice to the new gross price and accumulates the gross
                // change, while totalqty is only read back.
                DynamicObject listing = (DynamicObject) subEntry.get("listid");
                if (listing != null) {
                    listing = BusinessDataServiceHelper.loadSingle(listing.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                    listing.set("ischanged", Boolean.TRUE);
                    listing.set("enable", 1);
                    // 累计影响工程量 = 老累计 + 本次影响工程量
                    BigDecimal effectQty = subEntry.getBigDecimal("beaffectedcount");
                    BigDecimal lastChangedEffectQty = listing.getBigDecimal("chgeffectqty");
                    // E.g. a stored chgeffectqty of 4 plus a beaffectedcount of 1.5 gives 5.5.
                    listing.set("chgeffectqty", effectQty.add(lastChangedEffectQty));
                    // 最新含税单价 = 变更后单价
                    listing.set("curtaxprice", subEntry.getBigDecimal("afterclaimoftaxprice"));
                    // 获取本次变更含税金额
                    BigDecimal curChangedTaxAmount = subEntry.getBigDecimal("thisafteroftaxamount");
                    BigDecimal changedTaxAmount = (BigDecimal) listing.get("chgoftaxamount");
                    // 获取累计变更含税金额 + 本次变更含税金额
                    listing.set("chgoftaxamount", changedTaxAmount.add(curChangedTaxAmount));
                    // 获取税率
                    BigDecimal taxrate = subEntry.getBigDecimal("subtaxrate");
                    // 获取币别
                    DynamicObject currency = dataEntity.getDynamicObject("currency");
                    // Same precision fallback and net-amount derivation as the quantity branch,
                    // e.g. a gross change of 226 at rate 13 gives a net change of 200.
                    int pricePrecision = currency != null ? currency.getInt("priceprecision") : 10;
                    // 本次变更不含税金额
                    BigDecimal curChangedAmount = NumberHelper.divide(curChangedTaxAmount, BigDecimal.ONE.add(taxrate.divide(new BigDecimal("100"))), pricePrecision, RoundingMode.HALF_UP);
                    // 最新金额 = 初始金额 + 本次变更不含税金额
                    listing.set("latestamount", subEntry.getBigDecimal("amount").add(curChangedAmount));
                    // 累计含税金额 = 老累计含税金额 + 本次变更含税金额
                    BigDecimal lastTotalChangedTaxAmount = listing.getBigDecimal("lstoftaxamount");
                    BigDecimal totalChangedTaxAmount = lastTotalChangedTaxAmount.add(curChangedTaxAmount);
                    listing.set("lstoftaxamount", totalChangedTaxAmount);
                    // 含税单价 = 累计含税金额/累计数量
                    double totalQty = TypeUtils.StringToDouble(listing.get("totalqty"));
                    if (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(totalQty)) != 0) {
                        BigDecimal avgTaxPrice = NumberHelper.divide(totalChangedTaxAmount, BigDecimal.valueOf(totalQty), 10, RoundingMode.HALF_UP);
                        listing.set("avgtaxprice", avgTaxPrice);
                    }
                    // 从清单信息表，获取父清单清单信息对象，并更新父金额信息
                    DynamicObject parentListing = listing.getDynamicObject("parent");
                    if (parentListing != null) {
                        // Same parent update as the quantity branch, using this price change's
                        // gross and net amounts.
                        ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing, curChangedTaxAmount, curChangedAmount);
                    }
                    // Queued for the batch update alongside quantity changes.
                    listUpdateList.add(listing);
                }
            } else if (claimType == 2) {
                // Builds a new detail listing from scratch with the id already assigned on the row
                // (newlistingid), marked as added and as a leaf. totalqty, avgtaxprice,
                // curtaxprice, lstoftaxamount and latestamount are seeded from the row's own qty,
                // gross price, gross amount and net amount, so later changes accumulate from them.
                DynamicObject listing = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                listing.set("id", subEntry.get("newlistingid"));
                listing.set("isaddnew", Boolean.TRUE);
                // 上级ID
                listing.set("listparentid", subEntry.getString("superlistingid"));
                listing.set("number", subEntry.get("listnumber"));//编码
                listing.set("name", subEntry.get("listname"));
                // Measure unit and material are set only when the row has them, since their
                // primary keys are read from the references.
                if (subEntry.get("measureunit") != null) {
                    listing.set("measureunit", subEntry.getDynamicObject("measureunit").getPkValue());//计量单位
                }
                listing.set("qty", subEntry.get("qty"));//工程量
                listing.set("totalqty", subEntry.get("qty"));//累计数量
                listing.set("price", subEntry.get("price"));//单价
                listing.set("amount", subEntry.get("amount"));//金额
                listing.set("taxrate", subEntry.get("subtaxrate"));//税率
                listing.set("rateobj", subEntry.get("rateobj"));//税目
                listing.set("tax", subEntry.get("tax"));//税额
                listing.set("taxprice", subEntry.get("oftaxprice"));//含税单价
                listing.set("avgtaxprice", subEntry.get("oftaxprice"));//平均含税单价
                listing.set("curtaxprice", subEntry.get("oftaxprice"));//当前含税单价
                listing.set("oftax", subEntry.get("oftax"));//含税金额
                listing.set("lstoftaxamount", subEntry.get("oftax"));//累计含税金额
                listing.set("latestamount", subEntry.get("amount"));//最新金额（不含税）
                listing.set("desc", subEntry.get("remark"));//备注
                // The card entry that owns this row supplies the listing template id.
                DynamicObject parentnode = (DynamicObject) subEntry.getParent();
                listing.set("listingmodel", parentnode.get("listmodelid"));//清单模板
                listing.set("contractid", contract.getPkValue().toString());//合同ID
                listing.set("enable", 1);//启用状态
                listing.set("status", StatusEnum.CHECKED.getValue());//状态
                listing.set("listingbudgetitem", subEntry.get("listingbudgetitem"));//预算项目
                // The currency's primary key is read directly, so the bill must carry a currency
                // here.
                listing.set("currency", dataEntity.getDynamicObject("currency").getPkValue());//币别
                listing.set("isleaf", Boolean.TRUE);
                if (subEntry.get("materiel") != null) {
                    listing.set("material", subEntry.getDynamicObject("materiel").getPkValue());//物料
                }
                // Level and parent come from one of three sources. An existing parent listing on
                // the row gives its level plus one. A missing or zero superlistingid makes a root
                // at level 1. Otherwise the parent is a listing created earlier in this run by
                // addNotDetailListing for the same card entry, e.g. a new parent at level 2 gives
                // this row level 3.
                if (subEntry.getDynamicObject("parentlisting") != null) {
                    listing.set("level", subEntry.getDynamicObject("parentlisting").getInt("level") + 1); //层级
                    listing.set("parent", subEntry.getDynamicObject("parentlisting").getPkValue());//直接父级
                } else if (subEntry.get("superlistingid") == null || subEntry.getLong("superlistingid") == 0) {
                    listing.set("level", 1);
                    listing.set("parent", null);
                } else {
                    // 父级为本次新增的清单，从新增清单集合中获取
                    DynamicObject superListing = newListingMap.get(String.valueOf(subEntry.getLong("superlistingid")));
                    listing.set("level", superListing.getInt("level") + 1);
                    listing.set("parent", subEntry.getLong("superlistingid"));
                }
                listing.set("sysnumber", subEntry.getString("sysnum"));//序号编码
                // Queued for the batch save; nothing is loaded because the record does not exist
                // yet.
                listaddList.add(listing);
                // 从清单信息表，获取父清单清单信息对象，并更新父金额信息
                DynamicObject parentListing = subEntry.getDynamicObject("parentlisting");
                // Because the listing itself is new, its whole gross oftax and net amount count as
                // the change passed to a parent that already existed. A new leaf under a newly
                // added parent passes nothing to ContractListHelper.
                if (parentListing != null) {
                    // 获取本次变更含税金额
                    BigDecimal curChangedTaxAmount = subEntry.getBigDecimal("oftax");
                    // 获取本次变更不含税金额
                    BigDecimal curChangedAmount = subEntry.getBigDecimal("amount");
                    ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing, curChangedTaxAmount, curChangedAmount);
                }
            }
        }
    }

    /**
     * 添加合同单据的非详细清单
     */
    protected void addNotDetailListing(DynamicObject dataEntity, DynamicObject contract, DynamicObjectCollection subentrys, List<DynamicObject> listaddList, Map<String, DynamicObject> newListingMap) {
        // 父级清单为空的新增清单，稍后根据新增清单集合计算层级
        List<DynamicObject> updateLevelList = new ArrayList<>(10);
        // Only type-3 rows are handled here. Each becomes a new non-leaf listing whose parent is
        // the row's superlistingid, so groups can sit under existing listings or under listings
        // being added now. The level is set at once when the row references an existing parent
        // listing; otherwise the listing waits for the level passes below.
        for (int k = 0; k < subentrys.size(); k++) {
            DynamicObject subEntry = subentrys.get(k);
            int claimType = TypeUtils.nullToInt(subEntry.get("subclaimtype"));
            if (claimType == 3) {
                DynamicObject listing = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_contractlist"));
                listing.set("id", subEntry.get("newlistingid"));
                listing.set("isaddnew", Boolean.TRUE);
                listing.set("isleaf", Boolean.FALSE);
                // 上级ID
                listing.set("listparentid", subEntry.get("superlistingid"));
                // parent is copied straight from superlistingid, which may name a listing being
                // added in this same run.
                listing.set("parent", subEntry.get("superlistingid"));// 直接父级
                if (subEntry.getDynamicObject("parentlisting") != null) {
                    listing.set("level", subEntry.getDynamicObject("parentlisting").getInt("level") + 1); //层级
                } else {
                    // 父项不存在时稍后计算层级
                    updateLevelList.add(listing);
                }
                listing.set("number", subEntry.get("listnumber"));//编码
                listing.set("name", subEntry.get("listname"));
                listing.set("amount", subEntry.get("amount"));//金额
                listing.set("tax", subEntry.get("tax"));//税额
                listing.set("oftax", subEntry.get("oftax"));//含税金额
                // Non-detail listings carry only amounts, tax and gross totals, with
                // lstoftaxamount starting at the row's gross amount.
                listing.set("lstoftaxamount", subEntry.get("oftax"));//累计含税金额
                listing.set("desc", subEntry.get("remark"));//备注
                DynamicObject parentnode = (DynamicObject) subEntry.getParent();
                listing.set("listingmodel", parentnode.get("listmodelid"));//清单模板
                listing.set("contractid", contract.getPkValue().toString());//合同ID
                listing.set("enable", 1);//启用状态
                listing.set("status", StatusEnum.CHECKED.getValue());//状态
                listing.set("currency", dataEntity.getDynamicObject("currency").getPkValue());//币别
                listing.set("sysnumber", subEntry.getString("sysnum"));//序号编码
                // Joins the shared batch of new listings and is recorded in newListingMap under
                // its new id as a string, so deferred levels here and type-2 rows later can find
                // it as a parent.
                listaddList.add(listing);
                // 记录新增清单，供后续新增子项查找父级
                newListingMap.put(subEntry.get("newlistingid").toString(), listing);
            }
        }
        // 根据新增的父级清单计算层级（父级排在其后时，逐轮计算直至各级都已算出）
        for (int pass = 0; pass < updateLevelList.size(); pass++) {
            // Each pass recomputes every deferred listing, taking its parent's level from
            // newListingMap plus one, or level 1 when listparentid is empty or zero. With as many
            // passes as there are deferred listings, a chain listed child before parent settles
            // one more level per pass. E.g. C under B under A, listed C, B, A: pass one fixes A at
            // 1, pass two B at 2, pass three C at 3.
            for (DynamicObject listing : updateLevelList) {
                if (listing.get("listparentid") != null && listing.getLong("listparentid") != 0) {
                    DynamicObject parent = newListingMap.get(String.valueOf(listing.getLong("listparentid")));
                    listing.set("level", parent.getInt("level") + 1);
                } else {
                    listing.set("level", 1);
                }
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Base-class validators are registered first; then the related-bill unaudit validator, the
        // claim validator and an inline unaudit amount check are appended.
        super.onAddValidators(e);
        e.getValidators().add(new ContractRelationBillUnAuditValidator());
        e.addValidator(new ContractClaimValidator());
        // Acts only on the unaudit key. For each bill it compares the gross amounts already
        // requested against the contract, in payment applies and in settlements, with the bill's
        // primaryoftaxamount.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    String key = this.getOperateKey();
                    if (StringUtils.equals("unaudit", key)) {
                        // 校验已申请付款含税金额是否超出原合同含税金额
                        validatePaymentApplyAmount(dataEntity);
                        // 校验已申请结算含税金额是否超出原合同含税金额
                        validateSettleAmount(dataEntity);
                    }
                }
            }

            /**
             * 校验已申请支付金额超过含税合同总金额
             * @param dataEntity dataEntity
             */
            private void validatePaymentApplyAmount(ExtendedDataEntity dataEntity) {
                // Bills that need no settlement are not checked.
                boolean needSettle = dataEntity.getDataEntity().getBoolean("isneedsettle");
                if (!needSettle) {
                    return;
                }
                DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
                DynamicObject contractType = contract.getDynamicObject("contracttype");
                // The contract type is loaded from pmct_conttype to read its payment-apply control
                // level. NOTCONTROL ends the check.
                DynamicObject contType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
                String amountControl = contType.getString("ammountcontrolapply");
                if (ContractControlEnum.NOTCONTROL.getValue().equals(amountControl)) {
                    return;
                }
                QFilter contractFilter = new QFilter("entryentity.entrycontract", "in", contract.getPkValue());
                QFilter statusFilter = new QFilter("billstatus", "in", new String[]{StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()});
                // Sums applyoftaxamount over the payment-apply rows returned for this contract in
                // UNCHECKED or CHECKED status; with no rows the sum is zero.
                DynamicObjectCollection amountList = QueryServiceHelper.query(
                        "pmct_paymentapply",
                        "entryentity.applyoftaxamount",
                        new QFilter[]{contractFilter, statusFilter}
                );
                BigDecimal applyAmount = amountList.stream()
                        .map(dyn -> dyn.getBigDecimal("entryentity.applyoftaxamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal originAmount = dataEntity.getDataEntity().getBigDecimal("primaryoftaxamount");
                // Only a sum strictly above primaryoftaxamount adds a message: 600 + 500 = 1100
                // against 1000 does, exactly 1000 does not. REMINDCONTROL adds a warning that asks
                // whether to continue, STRICTCONTROL adds an error, and any other control value
                // adds nothing.
                int compareResult = applyAmount.compareTo(originAmount);
                if (compareResult > 0) {
                    if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControl)) {
                        this.addWarningMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计应付含税金额超出含税合同总金额，是否继续？", "OutContractClaimBillOp_0", "pmgt-pmct-opplugin"));
                    } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControl)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计应付含税金额超出含税合同总金额。", "OutContractClaimBillOp_1", "pmgt-pmct-opplugin"));
                    }
                }
            }

            /**
             * 校验已申请结算金额超过含税合同总金额
             * @param dataEntity dataEntity
             */
            private void validateSettleAmount(ExtendedDataEntity dataEntity) {
                // Mirrors the payment check, using the type's ammountcontrolsettle level and the
                // settleoftaxamount of pmct_outcontract_settle bills linked to this contract.
                boolean needSettle = dataEntity.getDataEntity().getBoolean("isneedsettle");
                if (!needSettle) {
                    return;
                }
                DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
                DynamicObject contractType = contract.getDynamicObject("contracttype");
                DynamicObject contType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
                String amountControl = contType.getString("ammountcontrolsettle");
                if (ContractControlEnum.NOTCONTROL.getValue().equals(amountControl)) {
                    return;
                }
                QFilter contractFilter = new QFilter("contract", "in", contract.getPkValue());
                QFilter statusFilter = new QFilter("billstatus", "in", new String[]{StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()});
                DynamicObjectCollection amountList = QueryServiceHelper.query(
                        "pmct_outcontract_settle",
                        "settleoftaxamount",
                        new QFilter[]{contractFilter, statusFilter}
                );
                BigDecimal settleAmount = amountList.stream()
                        .map(dyn->dyn.getBigDecimal("settleoftaxamount"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal originAmount = dataEntity.getDataEntity().getBigDecimal("primaryoftaxamount");
                // Same strict comparison and message levels as the payment check, e.g. settlements
                // totalling 1200 against 1000 raise a warning or an error depending on the control
                // level.
                int compareResult = settleAmount.compareTo(originAmount);
                if (compareResult > 0) {
                    if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControl)) {
                        this.addWarningMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计结算含税金额超出含税合同总金额，是否继续？", "OutContractClaimBillOp_2", "pmgt-pmct-opplugin"));
                    } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControl)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计结算含税金额超出含税合同总金额。", "OutContractClaimBillOp_3", "pmgt-pmct-opplugin"));
                    }
                }
            }
        });

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Base transaction work runs first. Budgets follow for submit, unsubmit, audit and
        // unaudit, then pay plan handling for audit and unaudit only.
        super.beginOperationTransaction(e);

        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (StringUtils.equals(operationKey, "submit")
                || StringUtils.equals(operationKey, "unsubmit")
                || StringUtils.equals(operationKey, "audit")
                || StringUtils.equals(operationKey, "unaudit")) {
            // 更新业务预算
            this.updateBudgetData(dataEntities, operationKey);
        }
        if (StringUtils.equals(operationKey, "audit")) {
            for (DynamicObject dataEntity : dataEntities) {
                // The stored bill is loaded in full from pmct_outclaimbill, so the pay plan helper
                // gets all its properties, not only those registered in onPreparePropertys.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "pmct_outclaimbill");
                // The change record is built from the bill's pay plan rows before
                // ContractPayItemHelper saves pay items in the same transaction.
                generateFundPlanChangeObj(dataEntity);
                // With settlement the pay plan comes from the bill alone; without it, the
                // contract's primary key is passed as well.
                if (dynamicObject.getBoolean("isneedsettle")) {
                    // 需要结算：直接生成付款计划
                    ContractPayItemHelper.save(dynamicObject, PayPlanSourceEnum.CLAIM);
                } else {
                    // 无需结算：按合同生成付款计划
                    ContractPayItemHelper.save(dynamicObject, PayPlanSourceEnum.CLAIM, dynamicObject.getDynamicObject("contract").getPkValue());
                }
            }
        } else if (StringUtils.equals(operationKey, "unaudit")) {
            for (DynamicObject dataEntity : dataEntities) {
                // Each bill's pay plan is reverted through returnPayPlan.
                returnPayPlan(dataEntity);
            }
        }
    }

    /**
     * 反审核更新付款计划
     *
     * @param dataEntity dataEntity
     */
    private void returnPayPlan(DynamicObject dataEntity) {
        UnAuditHelper.deleteClaimAutogeneratedItem(dataEntity);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outclaimbill"));
        DynamicObjectCollection payPlanEntry = bill.getDynamicObjectCollection("claimpayplanentry");
        UnAuditHelper.updateLastVersionData(bill, payPlanEntry);
    }

    /**
     * 生成付款计划表变更历史记录
     */
    private void generateFundPlanChangeObj(DynamicObject dynamicObject) {
        // Source and contract ids are taken from the incoming entity before the variable is
        // reassigned to the fully loaded bill, whose claimpayplanentry rows feed the change entry.
        Object sourceId = dynamicObject.getPkValue();
        Object contractId = ((DynamicObject) dynamicObject.get("contract")).getPkValue();
        String changeType = PayPlanSourceEnum.CLAIM.getValue();
        dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(),
                "pmct_outclaimbill");
        DynamicObjectCollection customEntries = dynamicObject.getDynamicObjectCollection(
                "claimpayplanentry");
        // 生成变更记录
        DynamicObject fundPlanChangeObj = fundPlanChangeHelper.buildFundPlanChangeEntry(sourceId,
                contractId, changeType,
                customEntries.toArray(new DynamicObject[0]), "pmct_outclaimbill", true);
        // sourcebillid gets the bill's id, the same value as sourceId, before the record is saved
        // on its own.
        fundPlanChangeObj.set("sourcebillid", dynamicObject.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{fundPlanChangeObj});
    }

    /**
     * 更新业务预算
     *
     * @param entities 操作数据
     * @param operationKey  操作类型
     */
    protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
        for (DynamicObject bill : entities) {
            DynamicObject contract = bill.getDynamicObject("contract");
            DynamicObject project = contract.getDynamicObject("project");
            contract = BusinessDataServiceHelper
                    .loadSingle(contract.getPkValue(), "pmct_outcontract");
            // The project comes from the bill's contract reference, while the open-contract and
            // multi-part settlement flags come from the contract reloaded from pmct_outcontract.
            boolean isOpenedContract = contract.getBoolean("openedcontract");
            boolean multiPartSettlement = contract.getBoolean("multipartsettlement");
            if (project == null || isOpenedContract || multiPartSettlement) {
                // 无关联项目/开口合同/分次结算，不处理业务预算
                continue;
            }
            // 判断项目是否为新版成本控制
            boolean isNew = ProBudgetControlHelper
                    .checkIsNewProBudgetCtrl((Long) project.getPkValue());
            if (isNew) {
                // 新版成本控制不处理业务预算
                continue;
            }
            // 根据项目ID，获取立项信息
            DynamicObject[] proApp = BusinessDataServiceHelper
                    .load("pmas_pro_approval", "org,currencyfield",
                            new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
            // Project amounts stay empty when the project has no approval. Otherwise they are
            // converted with the rate between the bill currency and the first approval's currency.
            // Contract amounts use a rate of 1 and so stay in the bill's currency.
            Map<String, BigDecimal> projectAmountMap = new HashMap<>(16);
            if (proApp != null && proApp.length > 0) {
                // 业务预算---按立项中业务预算科目分别记录报验数据用于项目业务预算
                projectAmountMap = this
                        .buildBudgetAmountMap(bill, this.getExchangeRate(bill, proApp[0]));
            }
            Map<String, BigDecimal> contractAmountMap = this
                    .buildBudgetAmountMap(bill, BigDecimal.ONE);
            // The helper call matches the operation key. Submit records bill number, name,
            // creator, creation date and contract currency; unsubmit passes only the id and
            // contract; audit adds auditor and audit date; unaudit passes the ids directly. Each
            // uses the CONTRACT amount type.
            if (StringUtils.equals(operationKey, "submit")) {
                PerformBillInfo billInfo = new PerformBillInfoBuilder()
                        .formBillId("pmct_outclaimbill")
                        .billNo(bill.getString("billno")).billName(bill.getString("billname"))
                        .creator(bill.getDynamicObject("creator"))
                        .createDate(bill.getDate("createtime")).id(bill.getLong("id"))
                        .contractId((contract.getPkValue()).toString())
                        .contractCurrency(bill.getDynamicObject("currency"))
                        .amountType(PerformAmountTypeEnum.CONTRACT).build();
                BudgetValidateAndUpdateHelper
                        .updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
            } else if (StringUtils.equals(operationKey, "unsubmit")) {
                PerformBillInfo billInfo = new PerformBillInfoBuilder()
                        .formBillId("pmct_outclaimbill")
                        .id(bill.getLong("id"))
                        .contractId((contract.getPkValue()).toString())
                        .amountType(PerformAmountTypeEnum.CONTRACT).build();
                BudgetValidateAndUpdateHelper
                        .updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
            } else if (StringUtils.equals(operationKey, "audit")) {
                PerformBillInfo billInfo = new PerformBillInfoBuilder()
                        .formBillId("pmct_outclaimbill")
                        .billNo(bill.getString("billno")).billName(bill.getString("billname"))
                        .creator(bill.getDynamicObject("creator"))
                        .createDate(bill.getDate("createtime"))
                        .auditor(bill.getDynamicObject("auditor"))
                        .auditDate(bill.getDate("auditdate")).id(bill.getLong("id"))
                        .contractId((contract.getPkValue()).toString())
                        .amountType(PerformAmountTypeEnum.CONTRACT).build();
                BudgetValidateAndUpdateHelper
                        .updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
            } else if (StringUtils.equals(operationKey, "unaudit")) {
                BudgetValidateAndUpdateHelper
                        .updateBudgetOnUnaudit(projectAmountMap, contractAmountMap,
                                "pmct_outclaimbill", bill.getLong("id"),
                                (contract.getPkValue()).toString(),
                                PerformAmountTypeEnum.CONTRACT);
            }
        }
    }


    /**
     * 获取合同与项目的汇率，用于业务预算
     *
     * @param bill    报验/监理账款单
     * @param project 项目立项信息
     * @return BigDecimal
     */
    protected BigDecimal getExchangeRate(DynamicObject bill, DynamicObject project) {
        // 业务预算---合同/监理金额的币别为项目币别，需按合同与项目的汇率换算报验/监理金额
        DynamicObject org = project.getDynamicObject("org");
        DynamicObject proCurrency = project.getDynamicObject("currencyfield");
        DynamicObject contractCurrency = bill.getDynamicObject("currency");
        DynamicObject stdCurrency = bill.getDynamicObject("stdcurrency");
        BigDecimal exchangeRate;
        // Same currency on project and bill gives 1. When the project currency equals the bill's
        // standard currency, the bill's own exchangerate is used, e.g. 7.1. Otherwise the rate
        // from bill currency to project currency on the bill's creation date comes from the org's
        // rate table.
        if (proCurrency != null && contractCurrency != null && proCurrency.getPkValue().equals(contractCurrency.getPkValue())) {
            // 项目和合同币别相同，无需换算
            exchangeRate = BigDecimal.ONE;
        } else if (proCurrency != null && stdCurrency != null && proCurrency.getPkValue().equals(stdCurrency.getPkValue())) {
            exchangeRate = bill.getBigDecimal("exchangerate");
        } else {
            // Stays 1 when the org, either currency or the rate table is missing.
            exchangeRate = BigDecimal.ONE;
            if (org != null && proCurrency != null && contractCurrency != null) {
                DynamicObject exRateTable = CurrencyHelper.getExRateTable(org.getLong("id"));
                if (exRateTable != null) {
                    // 获取两个币别的汇率
                    exchangeRate = CurrencyHelper
                            .getExChangeRate(contractCurrency.getLong("id"),
                                    proCurrency.getLong("id"),
                                    exRateTable.getLong("id"), bill.getDate("createtime"));
                }
            }
        }
        return exchangeRate;
    }


    /**
     * 计算清单报验含税金额---合同报验清单模板的详细清单对应的业务预算科目
     *
     * @param bill              报验/监理账款单
     * @param exchangeRate         汇率
     * @return Map<String, BigDecimal> budgetAmountMap
     */
    protected Map<String, BigDecimal> buildBudgetAmountMap(DynamicObject bill,
                                                           BigDecimal exchangeRate) {
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>(16);
        // isonlist is read from the bill's contract reference, not from a reloaded contract.
        boolean isOnList = bill.getDynamicObject("contract").getBoolean("isonlist");
        boolean isNeedSettle = bill.getBoolean("isneedsettle");
        // 按清单计价且需要结算
        if (isOnList && isNeedSettle) {
            // 清单模板数据
            DynamicObjectCollection listModelEntries = bill
                    .getDynamicObjectCollection("kapianentry");
            // Each card entry's cmptype weights its rows: "(0)" leaves the template out, "(-)"
            // subtracts its rows, and any other value adds them.
            for (DynamicObject listModelEntry : listModelEntries) {
                DynamicObjectCollection listEntry = listModelEntry
                        .getDynamicObjectCollection("entryentity");
                String cmpType = listModelEntry.getString("cmptype");
                BigDecimal coefficient = BigDecimal.ONE;
                if ("(0)".equals(cmpType)) {
                    // 不计算模板内的清单
                    continue;
                }
                if ("(-)".equals(cmpType)) {
                    // 计算模板内的清单金额*-1
                    coefficient = BigDecimal.valueOf(-1L);
                }
                // 清单数据
                for (DynamicObject list : listEntry) {
                    DynamicObject budget = list.getDynamicObject("listingbudgetitem");
                    // 变更类型--数量变更/单价变更--本次变更含税金额
                    String changeType = list.getString("subclaimtype");
                    // Only rows with a budget item count. Types 0 and 1 contribute their gross
                    // change, type 2 its full gross oftax, and type 3 rows add nothing. E.g. a row
                    // with thisafteroftaxamount 200 in a "(-)" template adds -200 to its budget
                    // item.
                    if (budget != null
                            && (StringUtils.equals("0", changeType)
                            || StringUtils.equals("1", changeType))) {
                        BigDecimal amount = list.getBigDecimal("thisafteroftaxamount")
                                .multiply(coefficient);
                        // 金额为0时不记录
                        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                            this.addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    } else if (budget != null && StringUtils.equals("2", changeType)) {
                        // 新增清单--含税金额
                        BigDecimal amount = list.getBigDecimal("oftax").multiply(coefficient);
                        // 金额为0时不记录
                        if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                            this.addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
                        }
                    }
                }
            }
        } else {
            // 无详细清单数据
            // 业务预算---合同/监理金额直接取报验/监理账款单的含税金额
            DynamicObject budget = bill.getDynamicObject("budgetitem");
            // Without listing-priced settlement, the bill's single budget item takes the whole
            // claimoftaxamount. Nothing is recorded when either is missing or the amount is zero.
            BigDecimal amount = bill.getBigDecimal("claimoftaxamount");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                this.addBudgetAmount(exchangeRate, budgetAmountMap, budget, amount);
            }
        }
        return budgetAmountMap;
    }

    /**
     * 添加业务预算集合金额
     * @param exchangeRate 汇率
     * @param budgetAmountMap 业务预算集合
     * @param budget 预算项
     * @param amount 金额
     */
    protected void addBudgetAmount(BigDecimal exchangeRate, Map<String, BigDecimal> budgetAmountMap, DynamicObject budget, BigDecimal amount) {
        // 合同/监理汇率换算为项目金额
        BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
        // Amounts are keyed by the budget item's primary key as a string and accumulate after
        // conversion: rows of 100 and 50 on one item at rate 2 give 300.
        if (budgetAmount == null) {
            budgetAmount = BigDecimal.ZERO;
        }
        budgetAmountMap.put(budget.getPkValue().toString(),
                budgetAmount.add(amount.multiply(exchangeRate)));
    }

}
