/*
 * A single invoice status code, 3, for invoices that have been reversed.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 发票状态 invoicestatus
 */
public enum InvoiceStatusEnum {
    /** 已红冲 */
    REDPUNCHING_3("3");

    private final String value;

    InvoiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
