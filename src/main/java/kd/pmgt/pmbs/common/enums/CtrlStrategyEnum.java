/*
 * Control strictness codes: weak is 1 and strong is 2, with no zero code.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 控制严格度 ctrlstrategy
 */
public enum CtrlStrategyEnum {
    /** 弱控 */
    WEAK("1"),
    /** 强控 */
    STRONG("2");

    private final String value;

    CtrlStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
