/*
 * A single source code for pay items; the code is a word rather than a digit.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同付款条目来源 source
 */
public enum ContractPayItemSourceEnum {
    /** 付款计划 */
    PAYPLAN("payplan");

    private final String value;

    ContractPayItemSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
