/*
 * Writes an audited contract supplementary agreement back onto its contract. The contract totals
 * grow by the agreement's added amounts, and the agreement's card entries become updates to
 * existing contract listing rows or new listing rows. reverseWritingToContract drives the work.
 * For each card it calls addNotDetailListing before addListingByChangeType, so new non-detail
 * nodes are registered in a per-card map before new detail rows look up their level there. Both
 * helpers append to one shared update list and one shared insert list. These are saved in two
 * batches, and the contract itself is updated last. ContractAdditionValidator is attached to check
 * the entry tree on submit.
 */
package kd.pmgt.pmct.opplugin.addition;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.TypeUtils;
import kd.pmgt.pmct.business.helper.ContractListHelper;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

/**
 * 合同增补协议反写到合同，操作插件
 *
 */
public class ContractAdditionOp extends AbstractReverseWritingPmctContractOp {
	/**
	 * 标准实体名称
	 */
	public static final String PMCT_CONTRACTLIST = "pmct_contractlist";
	/**
	 * Only these contract fields are loaded in reverseWritingToContract, and they are the only
	 * contract fields it changes before saving.
	 */
	private static String selector = String.join(",", new String[] { "totaladditionamount", // 累计增减合同金额
			"totaladditionoftaxamt", // 累计增减合同金额(含税)
			"totalamount", // 累计金额合计
			"totaloftaxamount", // 累计含税金额合计
			"paydirection", "lstavgtaxrate" });

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Declares the agreement fields the operation needs loaded, including the entry fields
		// read later such as subaddtype, newlistingid, superlistingid, sysnum and
		// listingbudgetitem.
		List<String> fields = e.getFieldKeys();
		fields.add("contract");
		fields.add("creator");
		fields.add("createtime");
		fields.add("billno");
		fields.add("billname");
		fields.add("addamount");
		fields.add("budgetitem");
		fields.add("addamountoftax");
		fields.add("ismultirate");
		fields.add("cardentry");
		fields.add("superlistingid");
		fields.add("newlistingid");
		fields.add("subaddtype");
		fields.add("listnumber");
		fields.add("listname");
		fields.add("qty");
		fields.add("price");
		fields.add("currency");
		fields.add("subtaxrate");
		fields.add("rateobj");
		fields.add("materiel");
		fields.add("measureunit");
		fields.add("qty");
		fields.add("price");
		fields.add("amount");
		fields.add("parentlisting");
		fields.add("sysnum");
		fields.add("listingbudgetitem");
		fields.add("changeamountoftax"); // 变更金额（含税）
		fields.add("oftax"); // 变更后含税金额
		fields.add("cmptype"); //依赖单据类型
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs addvalidatorseventargs) {
		super.onAddValidators(addvalidatorseventargs);
		// Added after the parent class's validators, so the submit-time check of new non-detail
		// nodes runs alongside them.
		addvalidatorseventargs.addValidator(new ContractAdditionValidator());
	}

	@Override
	public void reverseWritingToContract(String operationKey, final DynamicObject dataEntity) {
		// Objects not yet stored in the database are skipped, so the write-back runs only for
		// saved agreements.
		boolean isFromDb = dataEntity.getDataEntityState().getFromDatabase();
		if (!isFromDb) {
			return;
		}
		final DynamicObject contract = BusinessDataServiceHelper
				.loadSingle(dataEntity.getDynamicObject("contract").getPkValue(), "pmct_contracttpl",
						selector);
		String payDirection = contract.getString("paydirection");
		DynamicObject contractAddition = null;
		// The agreement is reloaded in full from the in or out agreement entity that matches the
		// contract's pay direction, so fields not prepared above, such as avgtaxrate and listid,
		// are present.
		if (StringUtils.equals(payDirection, PayDirectionEnum.IN.getValue())) {
			contractAddition = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_inaddagreement"));
		} else {
			contractAddition = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_outaddagreement"));
		}
		BigDecimal totalAdditionAmount = contract.getBigDecimal("totaladditionamount");
		BigDecimal totalAdditionOfTaxAmount = contract.getBigDecimal("totaladditionoftaxamt");
		BigDecimal totalAmount = contract.getBigDecimal("totalamount");
		BigDecimal totalOfTaxAmount = contract.getBigDecimal("totaloftaxamount");
		final BigDecimal additionAmount = contractAddition.getBigDecimal("addamount");
		final BigDecimal additionAmountOfTax = contractAddition.getBigDecimal("addamountoftax");

		// Only audit changes totals and listings; for any other operation key the contract is
		// still saved at the end with its loaded values. Example: totalamount 1000 with addamount
		// 200 becomes 1200, and the taxed totals grow by addamountoftax in the same way.
		if (operationKey.equals("audit")) {
			contract.set("totaladditionamount", totalAdditionAmount.add(additionAmount));
			contract.set("totaladditionoftaxamt", totalAdditionOfTaxAmount.add(additionAmountOfTax));
			contract.set("totalamount", totalAmount.add(additionAmount));
			contract.set("totaloftaxamount", totalOfTaxAmount.add(additionAmountOfTax));
			boolean isMultiRate = contractAddition.getBoolean("ismultirate");
			// The average tax rate is copied only for multi-rate agreements; otherwise the
			// contract keeps its previous value.
			if (isMultiRate) {
				contract.set("lstavgtaxrate", contractAddition.get("avgtaxrate"));
			}
			// 更新清单
			DynamicObjectCollection cardEntry = (DynamicObjectCollection) contractAddition.get("cardentry");
			// 更新清单数据
			List<DynamicObject> listUpdateList = new ArrayList<>();
			// Both lists are shared by all cards, so every changed row goes out in one update call
			// and every new row in one insert call.
			List<DynamicObject> listaddList = new ArrayList<>();
			// Each card gets its own newListingMap, so a new detail row can only find a parent
			// non-detail node created in the same card. Non-detail nodes are added first because
			// addListingByChangeType reads their levels from that map.
			for (int i = 0; i < cardEntry.size(); i++) {
				DynamicObject cardEntryObj = cardEntry.get(i);
				DynamicObjectCollection subentrys = (DynamicObjectCollection) cardEntryObj.get("entryentity");
				// key: 新增节点的原始id， value:新增后保存的节点。
				Map<String, DynamicObject> newListingMap = new HashMap<>(16);
				//添加合同的非明细的清单
				addNotDetailListing(contractAddition, contract, subentrys, listaddList, newListingMap);
				// 根据变更类型进行处理
				addListingByChangeType(contractAddition, contract, subentrys, listUpdateList, listaddList, newListingMap);
			}
			if(!listUpdateList.isEmpty()) {
				SaveServiceHelper.update(listUpdateList.toArray(new DynamicObject[listUpdateList.size()]));
			}
			if(!listaddList.isEmpty()) {
				// Every inserted object is built from PMCT_CONTRACTLIST, so the first element's
				// type serves for the whole batch.
				SaveServiceHelper.save(listaddList.get(0).getDataEntityType(), listaddList.toArray());
			}
		}
		// Saved after both listing batches, whatever the operation key.
		SaveServiceHelper.update(contract);
	}

	/**
	 * 根据变更类型进行处理
	 *
	 * @param dataEntity
	 *            当前增补协议
	 * @param contract
	 *            合同
	 * @param subentrys
	 *            分录节点
	 * @param listUpdateList
	 *            更新工程量清单
	 * @param listaddList
	 *            新增工程量清单
	 */
	protected void addListingByChangeType(final DynamicObject dataEntity, final DynamicObject contract,
			DynamicObjectCollection subentrys, List<DynamicObject> listUpdateList,
			List<DynamicObject> listaddList, Map<String, DynamicObject> newListingMap) {
		// Change type 0 describes a change to an existing listing, 1 is an affected change to an
		// existing listing, and 2 adds a new detail listing. Type 3 is handled by
		// addNotDetailListing, and other values fall through untouched.
		for (int k = 0; k < subentrys.size(); k++) {
			DynamicObject subEntry = subentrys.get(k);
			int changeType = TypeUtils.nullToInt(subEntry.get("subaddtype"));// 变更类型
			// 处理工程量
			// 描述的变更
			if (changeType == 0) {
				DynamicObject listing = (DynamicObject) subEntry.get("listid");// 变更前清单
				// Rows with no source listing have nothing to update and are skipped.
				if (listing == null) {
					continue;
				}
				// 修改变更标记
				listing = BusinessDataServiceHelper.loadSingle(listing.getPkValue(),
						EntityMetadataCache.getDataEntityType(PMCT_CONTRACTLIST));
				// The listing was reloaded above, so the accumulations below build on its stored
				// values rather than on the reference held by the entry.
				listing.set("ischanged", Boolean.TRUE);
				listing.set("enable", 1);
				// 累计变更工程量
				double changeqty = TypeUtils.StringToDouble(listing.get("changeqty"));
				// Quantity changes accumulate, e.g. stored changeqty 2 plus this row's 3 gives 5.
				changeqty += TypeUtils.StringToDouble(subEntry.get("changeqty"));
				listing.set("changeqty", Double.valueOf(changeqty));

				// 累计变更金额（含税）
				BigDecimal curChangedTaxAmount = (BigDecimal) subEntry.get("changeamountoftax");
				BigDecimal changedTaxAmount = (BigDecimal) listing.get("chgoftaxamount");
				listing.set("chgoftaxamount", changedTaxAmount.add(curChangedTaxAmount));

				// 最新的工程量。
				double totalQty = TypeUtils.StringToDouble(listing.get("qty")) + changeqty;
				// totalqty is the original qty plus all accumulated changes, e.g. qty 10 +
				// changeqty 5 = 15.
				listing.set("totalqty", Double.valueOf(totalQty));
				// 累计变更后含税金额
				BigDecimal lastTotalChangedTaxAmount = listing.getBigDecimal("lstoftaxamount");
				BigDecimal totalChangedTaxAmount = lastTotalChangedTaxAmount.add(curChangedTaxAmount);
				listing.set("lstoftaxamount", totalChangedTaxAmount);

				// 含税单价/含税单价/最新金额
				BigDecimal taxrate = subEntry.getBigDecimal("subtaxrate");
				// The tax-exclusive change is the taxed change divided by one plus the rate as a
				// percent. For example, 113 at rate 13 gives 113 / 1.13 = 100.00 at precision 2.
				DynamicObject currency = dataEntity.getDynamicObject("currency");
				// Price precision comes from the agreement currency, falling back to 10 decimal
				// places when no currency is set.
				int pricePrecision = currency != null ? currency.getInt("priceprecision") : 10; // FIXME 看是否需要定义枚举

				// 变更金额（无税）
				BigDecimal curChangedAmount = NumberHelper.divide(curChangedTaxAmount,
						BigDecimal.ONE.add(taxrate.divide(new BigDecimal("100"))), pricePrecision,
						RoundingMode.HALF_UP);

				// 当前金额
				listing.set("latestamount", subEntry.getBigDecimal("amount").add(curChangedAmount));
				// The average taxed price is lstoftaxamount divided by totalqty to 10 places, e.g.
				// 1500 over 15 gives 100. It is skipped when totalqty is zero, which avoids
				// dividing by zero.
				if (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(totalQty)) != 0) {
					BigDecimal avgTaxPrice = NumberHelper.divide(totalChangedTaxAmount, BigDecimal.valueOf(totalQty),
							10, RoundingMode.HALF_UP);
					listing.set("avgtaxprice", avgTaxPrice);
				}
				listUpdateList.add(listing);

				// 更新清单的父节点的值
				DynamicObject parentListing = listing.getDynamicObject("parent");
				// The parent row, the shared update list and both the taxed and untaxed change
				// amounts are handed to ContractListHelper for the parent's values.
				if (parentListing != null) {
					ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing,
							curChangedTaxAmount,curChangedAmount);
				}

			}
			// 影响变更
			else if (changeType == 1) {
				DynamicObject listing = (DynamicObject) subEntry.get("listid");
				if (listing == null) {
					continue;
				}
				listing = BusinessDataServiceHelper.loadSingle(listing.getPkValue(),
						EntityMetadataCache.getDataEntityType(PMCT_CONTRACTLIST));

				listing.set("ischanged", Boolean.TRUE);
				listing.set("enable", 1);
				// 积累受影响工程量
				BigDecimal effectQty = subEntry.getBigDecimal("affectedqty");
				BigDecimal lastChangedEffectQty = listing.getBigDecimal("chgeffectqty");

				// Affected quantity accumulates into chgeffectqty, while curtaxprice is replaced
				// by the agreement's changed taxed price rather than summed.
				listing.set("chgeffectqty", effectQty.add(lastChangedEffectQty));
				listing.set("curtaxprice", subEntry.getBigDecimal("changedpriceoftax"));
				// 累计变更后含税金额
				BigDecimal curChangedTaxAmount = subEntry.getBigDecimal("changeamountoftax");
				BigDecimal changedTaxAmount = (BigDecimal) listing.get("chgoftaxamount");
				listing.set("chgoftaxamount", changedTaxAmount.add(curChangedTaxAmount));
				BigDecimal lastTotalChangedTaxAmount = listing.getBigDecimal("lstoftaxamount");
				BigDecimal totalChangedTaxAmount = lastTotalChangedTaxAmount.add(curChangedTaxAmount);
				listing.set("lstoftaxamount", totalChangedTaxAmount);

				// 含税单价/含税单价/最新金额
				BigDecimal taxrate = subEntry.getBigDecimal("subtaxrate");
				DynamicObject currency = dataEntity.getDynamicObject("currency");
				int pricePrecision = currency != null ? currency.getInt("priceprecision") : 10; // FIXME 看是否需要定义枚举

				// 变更金额（无税）
				BigDecimal curChangedAmount = NumberHelper.divide(curChangedTaxAmount,
						BigDecimal.ONE.add(taxrate.divide(new BigDecimal("100"))), pricePrecision,
						RoundingMode.HALF_UP);

				// 当前金额
				listing.set("latestamount", subEntry.getBigDecimal("amount").add(curChangedAmount));
				
				// Unlike type 0, no quantity is recomputed here; the stored totalqty is used for
				// the average price.
				double totalQty = TypeUtils.StringToDouble(listing.get("totalqty"));
				if (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(totalQty)) != 0) {
					BigDecimal avgTaxPrice = NumberHelper.divide(totalChangedTaxAmount, BigDecimal.valueOf(totalQty),
							10, RoundingMode.HALF_UP);
					listing.set("avgtaxprice", avgTaxPrice);
				}
				
				DynamicObject parentListing = listing.getDynamicObject("parent");
				if (parentListing != null) {
					ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing,
							curChangedTaxAmount,curChangedAmount);
				}
				listUpdateList.add(listing);
			}
			// 新增
			else if (changeType == 2) {
				DynamicObject listing = new DynamicObject(EntityMetadataCache.getDataEntityType(PMCT_CONTRACTLIST));
				// The new row takes the id pre-assigned on the entry rather than a generated one.
				listing.set("id", subEntry.get("newlistingid"));
				listing.set("isaddnew", Boolean.TRUE);

				listing.set("listparentid", subEntry.getString("superlistingid"));
				listing.set("number", subEntry.get("listnumber"));
				listing.set("name", subEntry.get("listname"));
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

				// A new row starts with one taxed price for its base, average and current prices,
				// and its latest taxed and untaxed amounts equal its initial ones.
				listing.set("taxprice", subEntry.get("priceoftax"));
				listing.set("avgtaxprice", subEntry.get("priceoftax"));
				listing.set("curtaxprice", subEntry.get("priceoftax"));
				listing.set("oftax", subEntry.get("oftax"));// 含税金额
				listing.set("lstoftaxamount", subEntry.get("oftax"));
				listing.set("latestamount", subEntry.get("amount"));

				listing.set("desc", subEntry.get("remark")); // 描述
				// The entry's parent is its card, which carries the listing model id.
				DynamicObject parentnode = (DynamicObject) subEntry.getParent();
				listing.set("listingmodel", parentnode.get("listmodelid"));

				listing.set("contractid", contract.getPkValue().toString());
				listing.set("enable", 1);
				listing.set("status", StatusEnum.CHECKED.getValue());
				listing.set("currency", dataEntity.getDynamicObject("currency").getPkValue());
				listing.set("isleaf", Boolean.TRUE);
				if (subEntry.get("materiel") != null) {
					listing.set("material", subEntry.getDynamicObject("materiel").getPkValue());
				}
				// The level is one below an existing parent listing. Failing that, it is one below
				// a non-detail node created in this card and found in newListingMap by
				// superlistingid. Otherwise the row is top level with no parent.
				if (subEntry.getDynamicObject("parentlisting") != null) {
					listing.set("level", subEntry.getDynamicObject("parentlisting").getInt("level") + 1);
					listing.set("parent", subEntry.getDynamicObject("parentlisting").getPkValue());
				} else if (subEntry.get("superlistingid") != null && subEntry.getLong("superlistingid") != 0L) {
						DynamicObject superListing = newListingMap
								.get(String.valueOf(subEntry.getLong("superlistingid")));
						listing.set("level", superListing.getInt("level") + 1);
						listing.set("parent", subEntry.getLong("superlistingid"));
				}else {
					listing.set("level", 1);
					listing.set("parent", null);
				}
				listing.set("sysnumber", subEntry.getString("sysnum"));
				String payDirection = contract.getString("paydirection");
				listing.set("listingbudgetitem", subEntry.getDynamicObject("listingbudgetitem"));
				listing.set("paydirection", payDirection);
				DynamicObject parentListing = subEntry.getDynamicObject("parentlisting");
				listaddList.add(listing);
				//合同增补，更新父节点的未税和含税金额
				if (parentListing != null) {
					// Only rows under an existing parent listing pass their amounts upward; for a
					// new row, its full oftax and amount are the change.
					BigDecimal curChangedTaxAmount = subEntry.getBigDecimal("oftax");
					BigDecimal curChangedAmount = subEntry.getBigDecimal("amount");
					ContractListHelper.updateContractParentDataOnAudit(listUpdateList, parentListing,
							curChangedTaxAmount,curChangedAmount);
				}
			}
		}
	}

	/**
	 * 添加合同的不是明细的清单
	 *
	 * @param dataEntity 当前增补协议
	 * @param contract 合同
	 * @param subentrys 分录信息
	 * @param listaddList 新增列表
	 * @param newListingMap key: 新增节点的原始id， value:新增后节点。
	 */
	protected void addNotDetailListing(final DynamicObject dataEntity, final DynamicObject contract,
			DynamicObjectCollection subentrys, List<DynamicObject> listaddList,
			Map<String, DynamicObject> newListingMap) {
		//从上往下添加
		List<DynamicObject> updateLevelList = new ArrayList<>(10);
		// Type 3 entries become non-leaf listing rows whose parent id is superlistingid. Each is
		// recorded in newListingMap under its newlistingid, so detail rows and deeper non-detail
		// rows can read its level.
		for (int k = 0; k < subentrys.size(); k++) {
			DynamicObject subEntry = subentrys.get(k);
			int changeType = TypeUtils.nullToInt(subEntry.get("subaddtype"));
			// 新建的清单
			if (changeType == 3) {
				DynamicObject listing = new DynamicObject(EntityMetadataCache.getDataEntityType(PMCT_CONTRACTLIST));
				listing.set("id", subEntry.get("newlistingid"));
				listing.set("isaddnew", Boolean.TRUE);
				listing.set("isleaf", Boolean.FALSE);
				listing.set("listparentid", subEntry.get("superlistingid"));
				listing.set("parent", subEntry.get("superlistingid"));
				// Rows under an existing listing get their level now; rows whose parent is another
				// new node, or that have no parent, wait for the passes below.
				if(subEntry.getDynamicObject("parentlisting") != null) {
					listing.set("level", subEntry.getDynamicObject("parentlisting").getInt("level") + 1);
				}else {
					updateLevelList.add(listing); 
				}
				
				listing.set("number", subEntry.get("listnumber"));
				listing.set("name", subEntry.get("listname"));
				listing.set("amount", subEntry.get("amount"));
				listing.set("tax", subEntry.get("tax"));
				listing.set("oftax", subEntry.get("oftax"));
				listing.set("lstoftaxamount", subEntry.get("oftax"));
				listing.set("desc", subEntry.get("remark")); // 描述
				DynamicObject parentnode = (DynamicObject) subEntry.getParent();
				listing.set("listingmodel", parentnode.get("listmodelid"));

				listing.set("contractid", contract.getPkValue().toString());
				listing.set("enable", 1);
				listing.set("status", StatusEnum.CHECKED.getValue());
				listing.set("currency", dataEntity.getDynamicObject("currency").getPkValue());
				listing.set("sysnumber", subEntry.getString("sysnum"));
				String payDirection = contract.getString("paydirection");
				// The budget item is copied only when the contract's pay direction is OUT.
				if (StringUtils.equals(payDirection, PayDirectionEnum.OUT.getValue())) {
					// 付款事项需要预算科目。
					listing.set("listingbudgetitem", subEntry.getDynamicObject("listingbudgetitem"));
				}
				listing.set("paydirection", payDirection);
				listaddList.add(listing);				
				newListingMap.put(subEntry.get("newlistingid").toString(), listing);
			}
		}
		// 父级排在其后时，逐轮计算直至各级层次都已算出
		for (int pass = 0; pass < updateLevelList.size(); pass++) {
			for (DynamicObject listing : updateLevelList) {
				// A null or zero listparentid marks a top-level node.
				if(listing.get("listparentid") != null && listing.getLong("listparentid") != 0) {
					DynamicObject parent = newListingMap.get(String.valueOf(listing.getLong("listparentid")));
					listing.set("level", parent.getInt("level") + 1);
				}else {
					listing.set("level", 1);
				}
			}
		}
	}

	/**
	 * 向上更新父项
	 */
	private void updateParentListingData(DynamicObject[] listings) {
		// Indexes the given listings by parent key and by their own key. It then recomputes each
		// level-1 parent's subtree from its children and marks every listing that has children as
		// non-leaf before saving them all.
		Map<Object, Set<DynamicObject>> sonMap = new HashMap<>();
		Map<Object, DynamicObject> keyObjectMap = new HashMap<>(listings.length);
		for (DynamicObject listing : listings) {
			DynamicObject parent = listing.getDynamicObject("parent");
			if (parent != null) {
				Set<DynamicObject> list = sonMap.get(parent.getPkValue());
				if (list == null) {
					list = new HashSet<>();
					sonMap.put(parent.getPkValue(), list);
				}
				list.add(listing);
			}
			keyObjectMap.put(listing.getPkValue(), listing);
		}

		for (Iterator<Object> iterator = sonMap.keySet().iterator(); iterator.hasNext();) {
			DynamicObject listing = keyObjectMap.get(iterator.next());
			// Recursion starts only from level-1 roots; deeper parents are reached through their
			// ancestors.
			if (listing.getInt("level") == 1) {
				updateListing(listing, sonMap);
			}
			listing.set("isleaf", Boolean.FALSE);
		}
		SaveServiceHelper.save(listings);
	}

	/**
	 * Returns the listing's taxed total: a leaf returns its stored lstoftaxamount, and a parent
	 * returns the sum of its children's recomputed totals. When that sum differs from the stored
	 * value, the parent takes the sum and chgoftaxamount becomes the sum minus amount. For
	 * example, children of 30 and 50, a stored value of 70 and an amount of 60 give lstoftaxamount
	 * 80 and chgoftaxamount 20.
	 */
	private BigDecimal updateListing(DynamicObject listing, Map<Object, Set<DynamicObject>> sonMap) {
		// 更新累计含税金额
		BigDecimal totalOfTaxAmt = listing.getBigDecimal("lstoftaxamount");
		BigDecimal sumOfSonAmt = BigDecimal.ZERO;
		Set<DynamicObject> sonSet = sonMap.get(listing.getPkValue());
		if (sonSet != null) {
			for (DynamicObject sonListing : sonSet) {
				BigDecimal sonTotalOfTaxAmt = updateListing(sonListing, sonMap);
				sumOfSonAmt = sumOfSonAmt.add(sonTotalOfTaxAmt);
			}

			if (totalOfTaxAmt.compareTo(sumOfSonAmt) != 0) {
				totalOfTaxAmt = sumOfSonAmt;
				listing.set("lstoftaxamount", totalOfTaxAmt);
				BigDecimal amount = listing.getBigDecimal("amount");
				listing.set("chgoftaxamount",totalOfTaxAmt.subtract(amount) );
				listing.set("ischanged", Boolean.TRUE);
			}

		}
		return totalOfTaxAmt;
	}
}
