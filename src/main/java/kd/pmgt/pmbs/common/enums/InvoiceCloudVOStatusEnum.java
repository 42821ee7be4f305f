/*
 * Invoice usage states as the string codes 1 and 2.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 发票云发票业务单据状态
 */
public enum InvoiceCloudVOStatusEnum {
    /** 发票使用中 */
    INUSE("1"),
    /** 发票已用完 */
    USED("2");

    private final String value;

    InvoiceCloudVOStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
