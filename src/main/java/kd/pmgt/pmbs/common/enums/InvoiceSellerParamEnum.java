/*
 * The value from ContractHelper.getInvoiceSellerParam is matched against these codes; a null
 * parameter means no check.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 发票销方与合同乙方一致性控制参数
 */
public enum InvoiceSellerParamEnum {
    /** 提醒 */
    REMINDCTRL("1"),
    /** 严格控制 */
    STRICTCTRL("2");

    private final String value;

    InvoiceSellerParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
