/*
 * Deletes every pmbs_contractcollectitem row whose contract is the given contract's key, using one
 * filtered delete.
 */
package kd.pmgt.pmbs.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 合同收款条目 pmbs_contractcollectitem 服务
 */
public class ContractCollectItemService {

    /**
     * 删除合同的全部收款条目（计划条目与自动条目）
     */
    public void delete(DynamicObject contract) {
        DeleteServiceHelper.delete("pmbs_contractcollectitem", new QFilter[]{new QFilter("contract", "=", contract.getPkValue())});
    }
}
