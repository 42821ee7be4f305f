/*
 * Base operation plugin for settlement bills. It asks for the contract and amount fields to be
 * loaded, then on audit or unaudit calls the subclass once per bill inside the operation
 * transaction.
 */
package kd.pmgt.pmct.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 合同结算单操作插件基类：审核、反审核时回写合同累计结算金额
 */
public abstract class AbstractContractSettleOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Keys added here are loaded onto the data entities, so a subclass can read them in
        // reverseWritingToContract without loading the bill again.
        List<String> fields = e.getFieldKeys();
        fields.add("contract");
        fields.add("settleamount");
        fields.add("settleoftaxamount");
        fields.add("calofamt");
        fields.add("caloftaxamt");
        fields.add("notcalofamt");
        fields.add("notcaloftaxamt");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Any other operation key passes through with no write-back.
        if ("audit".equals(operationKey) || "unaudit".equals(operationKey)) {
            for (DynamicObject settle : e.getDataEntities()) {
                // The flag is true for audit and false for unaudit.
                reverseWritingToContract("audit".equals(operationKey), settle);
            }
        }
    }

    public abstract void reverseWritingToContract(boolean isAudit, DynamicObject settle);
}
