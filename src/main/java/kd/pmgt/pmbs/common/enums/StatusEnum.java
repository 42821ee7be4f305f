/*
 * Maps three bill states to the one-letter codes A, B and C that getValue returns; the budget
 * helper stores and compares these codes through getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据状态 billstatus
 */
public enum StatusEnum {
    /** 暂存 */
    TEMPSAVE("A"),
    /** 已提交 */
    UNCHECKED("B"),
    /** 已审核 */
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
