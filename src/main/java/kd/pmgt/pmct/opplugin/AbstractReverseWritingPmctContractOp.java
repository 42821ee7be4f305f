/*
 * Base operation plugin that, inside the operation transaction, hands every bill and the raw
 * operation key to the subclass, which decides which keys to act on.
 */
package kd.pmgt.pmct.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 回写合同的操作插件基类：事务开始时，逐单据按操作回写合同，由子类判断需要处理的操作
 */
public abstract class AbstractReverseWritingPmctContractOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Unlike the settlement base, no operation key is filtered here.
            reverseWritingToContract(e.getOperationKey(), dataEntity);
        }
    }

    public abstract void reverseWritingToContract(String operationKey, DynamicObject dataEntity);
}
