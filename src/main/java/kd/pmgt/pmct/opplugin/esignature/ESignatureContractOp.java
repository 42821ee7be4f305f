/*
 * Guards two contract operations for contracts flagged for electronic signing. The sign check
 * operation rejects a contract before its transaction runs unless both the user and the customer
 * signature flags are set. Submit rejects it after its transaction unless a file exists in the
 * contract's text attachment panel. The signature fields are preloaded so both checks can read
 * them from the operation's data entities.
 */
package kd.pmgt.pmct.opplugin.esignature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ESignatureContractOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Asks for these fields to be loaded with the data entities, so the getBoolean calls below
        // read values that were actually fetched for this operation.
        e.getFieldKeys().add("electronicsign");
        e.getFieldKeys().add("usersign");
        e.getFieldKeys().add("customersign");
        e.getFieldKeys().add("thirdpartysign");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        String operationKey = e.getOperationKey();
        for (DynamicObject contract : e.getDataEntities()) {
            // Only the sign check operation is validated here; any other operation key passes
            // through the loop without effect.
            if ("signcheck".equals(operationKey)) {
                // 电子签章状态
                boolean electronicSign = contract.getBoolean("electronicsign");
                if (electronicSign) {
                    // 用户是否盖章
                    boolean userSign = contract.getBoolean("usersign");
                    // 客户是否签章
                    boolean customerSign = contract.getBoolean("customersign");
                    // Both flags must be true. For example, a contract the user has stamped but
                    // the customer has not still fails. Throwing aborts the whole operation, not
                    // just this contract.
                    if (!userSign || !customerSign) {
                        throw new KDBizException(ResManager.loadKDString("请先完成签章操作。", "ESignatureContractOp_0", "pmgt-pmct-opplugin"));
                    }
                }
            }
        }

    }

    /**
     * 合同提交事务提交后事件，校验电子签章合同是否已上传正文签章附件
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();

        if (StringUtils.equals(operationKey, "submit")){
            DynamicObject[] contracts = e.getDataEntities();
            for (DynamicObject contract : contracts) {
                boolean electronicsign = contract.getBoolean("electronicsign");
                if (electronicsign){
                    // Attachments are matched by the contract's primary key as a string and by the
                    // text attachment panel, so files held in other panels do not satisfy the
                    // check.
                    QFilter[] filters = new QFilter[]{new QFilter("FInterID","=",String.valueOf(contract.getPkValue())),
                            new QFilter("fattachmentpanel","=", "textattachmentpanel")};
                    DynamicObject[] files = BusinessDataServiceHelper.load("bos_attachment", "id", filters);
                    if (files.length == 0) {
                        throw new KDBizException(ResManager.loadKDString("提交失败，请维护正文签章附件。", "ESignatureContractOp_4", "pmgt-pmct-opplugin"));
                    }
                }
            }
        }

    }
}
