/*
 * Walks the parent chain of a changed listing on audit and adds the change amounts to each
 * ancestor. The caller's list is both input and output: it is searched for an ancestor already
 * loaded and extended with newly loaded ones. Nothing is saved here; the caller saves the list.
 */
package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同清单（pmct_contractlist）
 * <p>
 * 规则：审核时从父级清单起沿 parent 逐级向上，每级的变更含税金额 chgoftaxamount、最新含税金额 lstoftaxamount
 * 加本次变更含税金额，最新金额 latestamount 加本次变更未税金额，并标记 ischanged；
 * 更新列表中已有同 id 的清单时直接累加在该对象上，否则按 id 完整加载后加入列表，由调用方统一保存；
 * 父级清单在库中不存在时停止向上。
 */
public class ContractListHelper {

    /**
     * 审核时逐级更新父级清单的变更金额
     */
    public static void updateContractParentDataOnAudit(List<DynamicObject> listUpdateList, DynamicObject parentListing,
                                                       BigDecimal curChangedTaxAmount, BigDecimal curChangedAmount) {
        DynamicObject parent = parentListing;
        while (parent != null) {
            DynamicObject listing = null;
            // A linear search by key, so a second call in the same audit adds to the same object
            // instead of to a stale reload.
            for (DynamicObject updateListing : listUpdateList) {
                if (parent.getPkValue().equals(updateListing.getPkValue())) {
                    listing = updateListing;
                    break;
                }
            }
            if (listing == null) {
                listing = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "pmct_contractlist");
                if (listing == null) {
                    // Stops without touching the higher levels.
                    return;
                }
                listUpdateList.add(listing);
            }
            // Example: a change of 100 tax-inclusive and 88 untaxed on a parent holding 0, 1000
            // and 880 gives 100, 1100 and 968; the grandparent gets the same additions.
            listing.set("chgoftaxamount", listing.getBigDecimal("chgoftaxamount").add(curChangedTaxAmount));
            listing.set("lstoftaxamount", listing.getBigDecimal("lstoftaxamount").add(curChangedTaxAmount));
            listing.set("latestamount", listing.getBigDecimal("latestamount").add(curChangedAmount));
            listing.set("ischanged", Boolean.TRUE);
            // The next level comes from the list object, which may carry a parent set earlier in
            // this audit.
            parent = listing.getDynamicObject("parent");
        }
    }
}
