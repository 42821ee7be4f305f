/*
 * Each value is prefixed to amount field names; ACTUAL_PAY and ACTUAL_INCOME share the prefix
 * actual, so both map to the same fields.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算执行金额类型，值为合同预算 pmbs_contractbudget 金额字段的前缀
 */
public enum PerformAmountTypeEnum {
    /** 合同 */
    CONTRACT("contract"),
    /** 结算 */
    SETTLE("settle"),
    /** 付款申请 */
    PAY("payapply"),
    /** 实际付款 */
    ACTUAL_PAY("actual"),
    /** 实际收款 */
    ACTUAL_INCOME("actual");

    private final String value;

    PerformAmountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
