/*
 * Returns true when at least one project approval for the given project has the new budget control
 * flag set, using one existence query without loading rows.
 */
package kd.pmgt.pmbs.business.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目预算控制：项目立项 pmas_pro_approval 勾选 newbudgetctrl（新版成本控制）时，由新建立项模块控制预算，合同不再执行本模块的预算控制
 */
public class ProBudgetControlHelper {

    public static boolean checkIsNewProBudgetCtrl(Long projectId) {
        return QueryServiceHelper.exists("pmas_pro_approval",
                new QFilter[]{new QFilter("pro", "=", projectId), new QFilter("newbudgetctrl", "=", Boolean.TRUE)});
    }
}
