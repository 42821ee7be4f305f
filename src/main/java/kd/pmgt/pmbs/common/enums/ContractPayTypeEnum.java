/*
 * Shared by pay and collect items: code 0 marks prepayment, and code 1 marks claim payment or
 * collection.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同付款/收款条目类型 paytype、collecttype
 */
public enum ContractPayTypeEnum {
    /** 预付款 */
    PREPAYMENT("0"),
    /** 索赔付款/收款 */
    CLAIM_PAYMENT("1");

    private final String value;

    ContractPayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
