/*
 * Copies the attachments of one bill's panel to another bill's panel. It loads the source rows,
 * rewrites their key and owner fields in place, and saves them as rows of the target bill.
 */
package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件（bos_attachment）
 * <p>
 * 规则：附件行以 FInterID（单据 id 文本）和 fattachmentpanel（附件面板标识）归属单据，fbilltype 记单据标识；
 * 源附件按 FInterID + fattachmentpanel 查找（单据 id 全局唯一，与 ESignatureContractOp 的查找方式一致），
 * 每行以新 id 复制全部字段，改为目标单据 id、目标面板和目标单据标识后保存。
 */
public class FileAttachmentHelper {

    /**
     * 复制单据 A 附件面板中的附件到单据 B 的附件面板
     */
    public static void copyFileFromAToB(String srcFormId, Object srcPk, String srcPanelKey,
                                        String dstFormId, Object dstPk, String dstPanelKey) {
        // The bill key is compared as text because FInterID holds a string, so a key of 42 is
        // matched as "42".
        QFilter[] filters = new QFilter[]{new QFilter("FInterID", "=", String.valueOf(srcPk)),
                new QFilter("fattachmentpanel", "=", srcPanelKey)};
        DynamicObject[] attachments = BusinessDataServiceHelper.load("bos_attachment", "", filters);
        for (DynamicObject attachment : attachments) {
            // A fresh id per row makes each saved object a separate attachment row from its
            // source.
            attachment.set("id", ORM.create().genLongId("bos_attachment"));
            attachment.set("FInterID", String.valueOf(dstPk));
            attachment.set("fattachmentpanel", dstPanelKey);
            attachment.set("fbilltype", dstFormId);
        }
        // No source attachments means no save call.
        if (attachments.length > 0) {
            SaveServiceHelper.save(attachments);
        }
    }
}
