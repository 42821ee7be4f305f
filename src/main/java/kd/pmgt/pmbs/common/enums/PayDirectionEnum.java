/*
 * Direction codes are words; ContractRelationBillValidateHelper treats any value other than out as
 * income.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同收支方向 paydirection
 */
public enum PayDirectionEnum {
    /** 收入 */
    IN("in"),
    /** 支出 */
    OUT("out");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
