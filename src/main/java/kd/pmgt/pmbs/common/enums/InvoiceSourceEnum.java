/*
 * Invoice source codes are two-digit strings; only 04 and 05 are defined here.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 发票数据来源 source
 */
public enum InvoiceSourceEnum {
    /** 外部导入 */
    SOURCE_04("04"),
    /** 发票云导入 */
    SOURCE_05("05");

    private final String value;

    InvoiceSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
