/*
 * Yes and no as the string codes 1 and 0.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 是/否
 */
public enum DefaultEnum {
    /** 是 */
    YES("1"),
    /** 否 */
    NO("0");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
