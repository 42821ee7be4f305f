/*
 * Maps the two amount directions, add and subtract, to their stored two-character codes.
 */
package kd.pmgt.pmct.common.enums;

/**
 * 合同条目金额方向 direction
 */
public enum DirectionEnum {
    /** 增加 */
    ADD("00"),
    /** 减少 */
    SUB("01");

    private final String value;

    DirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
