/*
 * Builds, without saving, an income-plan change record for one contract. The header is filled
 * first. Then each qualifying plan row adds a change entry carrying the plan row's id and the
 * linked collect item's current collectamount. sourceEntity only chooses which plan-row field
 * links to the collect item.
 */
package kd.pmgt.pmct.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收款计划变更记录（pmct_incomeplanchange）
 * <p>
 * 规则：表头记合同 contract、变更类型 changetype（PayPlanSourceEnum 值）、来源单据 sourcebillid；
 * 只为变更已有计划的行（incomeplansourceid 非 0）且关联收款条目存在的行生成变更明细 changeentity：
 * newsourcebillid = 计划行 id，oldcollectamount = 生成记录时收款条目的 collectamount；
 * 关联字段按来源单据取：pmct_contractrevision 为 conincomeitemid，其余为 conplanitemid；
 * flag 不参与计算。
 */
public class IncomePlanChangeHelper {

    /**
     * 构建收款计划变更记录（未保存）
     */
    public DynamicObject buildFundPlanChangeEntry(Object sourceId, Object contractId, String changeType,
                                                  DynamicObject[] planEntries, String sourceEntity, boolean flag) {
        DynamicObject incomePlanChange = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_incomeplanchange"));
        // The contract is loaded as pmct_incontract, whatever entity sourceEntity names.
        incomePlanChange.set("contract", BusinessDataServiceHelper.loadSingle(contractId, "pmct_incontract"));
        incomePlanChange.set("changetype", changeType);
        incomePlanChange.set("sourcebillid", sourceId);
        String itemIdKey = "pmct_contractrevision".equals(sourceEntity) ? "conincomeitemid" : "conplanitemid";
        DynamicObjectCollection changeEntries = incomePlanChange.getDynamicObjectCollection("changeentity");
        for (DynamicObject planEntry : planEntries) {
            long collectItemId = planEntry.getLong(itemIdKey);
            // Here the source-plan link is read as a long, so zero marks a row that adds a plan;
            // rows with no collect item link are skipped as well.
            if (planEntry.getLong("incomeplansourceid") == 0L || collectItemId == 0L) {
                continue;
            }
            DynamicObject collectItem = BusinessDataServiceHelper.loadSingle(collectItemId, "pmbs_contractcollectitem");
            // A linked collect item that cannot be loaded is skipped rather than failing the
            // build.
            if (collectItem == null) {
                continue;
            }
            DynamicObject changeEntry = new DynamicObject(changeEntries.getDynamicObjectType());
            changeEntry.set("newsourcebillid", planEntry.getPkValue().toString());
            changeEntry.set("oldcollectamount", collectItem.getBigDecimal("collectamount"));
            changeEntries.add(changeEntry);
        }
        // The caller saves the record; nothing here is persisted.
        return incomePlanChange;
    }
}
