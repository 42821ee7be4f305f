/*
 * Holds one budget check outcome as two flags and a map. The package-private constructor means
 * only code in the budget package creates it.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预算控制校验结果：超出控制限额或达到提醒额度的预算项（键）及超出的预算项本身或其上级（值）
 */
public class BudgetValidateInfo {

    private final boolean outOfControl;
    private final boolean outOfRemind;
    /**
     * Returned as held, not copied, so changes made through getResultMap are seen by every holder
     * of this object.
     */
    private final Map<DynamicObject, DynamicObject> resultMap;

    BudgetValidateInfo(boolean outOfControl, boolean outOfRemind, Map<DynamicObject, DynamicObject> resultMap) {
        this.outOfControl = outOfControl;
        this.outOfRemind = outOfRemind;
        this.resultMap = resultMap;
    }

    public boolean isOutOfControl() {
        return outOfControl;
    }

    public boolean isOutOfRemind() {
        return outOfRemind;
    }

    public Map<DynamicObject, DynamicObject> getResultMap() {
        return resultMap;
    }
}
