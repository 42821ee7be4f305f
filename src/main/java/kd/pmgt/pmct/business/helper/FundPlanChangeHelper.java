/*
 * Builds, without saving, a payment-plan change record for one contract. The header is filled
 * first. Then each qualifying plan row adds a change entry holding the plan row's id and the
 * linked pay item's current payamount. sourceEntity only chooses which plan-row field links to the
 * pay item.
 */
package kd.pmgt.pmct.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 付款计划变更记录（pmct_fundplanchange）
 * <p>
 * 规则：表头记合同 contract、变更类型 changetype（PayPlanSourceEnum 值）、来源单据 sourcebillid；
 * 只为变更已有计划的行（payplansourceid 有值）且关联付款条目存在的行生成变更明细 changeentity：
 * newpayplanid = 计划行 id，oldpayamount = 生成记录时付款条目的 payamount；
 * 关联字段按来源单据取：pmct_contractrevision 为 conpayitemid，其余为 conplanitemid；
 * flag 不参与计算。
 */
public class FundPlanChangeHelper {

    /**
     * 构建付款计划变更记录（未保存）
     */
    public DynamicObject buildFundPlanChangeEntry(Object sourceId, Object contractId, String changeType,
                                                  DynamicObject[] planEntries, String sourceEntity, boolean flag) {
        DynamicObject fundPlanChange = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_fundplanchange"));
        // The contract is loaded as pmct_outcontract, whatever entity sourceEntity names.
        fundPlanChange.set("contract", BusinessDataServiceHelper.loadSingle(contractId, "pmct_outcontract"));
        fundPlanChange.set("changetype", changeType);
        fundPlanChange.set("sourcebillid", sourceId);
        String itemIdKey = "pmct_contractrevision".equals(sourceEntity) ? "conpayitemid" : "conplanitemid";
        DynamicObjectCollection changeEntries = fundPlanChange.getDynamicObjectCollection("changeentity");
        for (DynamicObject planEntry : planEntries) {
            long payItemId = planEntry.getLong(itemIdKey);
            // A row must both change an existing plan, marked by a non-empty payplansourceid, and
            // link to a pay item; a zero link id means no pay item.
            if (planEntry.getString("payplansourceid").isEmpty() || payItemId == 0L) {
                continue;
            }
            DynamicObject payItem = BusinessDataServiceHelper.loadSingle(payItemId, "pmbs_contractpayitem");
            // A link id whose pay item cannot be loaded is skipped rather than failing the build.
            if (payItem == null) {
                continue;
            }
            DynamicObject changeEntry = new DynamicObject(changeEntries.getDynamicObjectType());
            changeEntry.set("newpayplanid", planEntry.getPkValue().toString());
            changeEntry.set("oldpayamount", payItem.getBigDecimal("payamount"));
            changeEntries.add(changeEntry);
        }
        // The caller saves the record; nothing here is persisted.
        return fundPlanChange;
    }
}
