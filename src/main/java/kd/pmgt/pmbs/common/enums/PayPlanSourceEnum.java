/*
 * Plan source codes run from 0 to 5, with one code per originating bill kind.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 付款/收款计划来源
 */
public enum PayPlanSourceEnum {
    /** 合同 */
    CONTRACT("0"),
    /** 补充协议 */
    ADDITION("1"),
    /** 索赔单 */
    CLAIM("2"),
    /** 合同变更 */
    MODIFY("3"),
    /** 合同修订 */
    REVISE("4"),
    /** 进度登记 */
    PERFORM("5");

    private final String value;

    PayPlanSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
