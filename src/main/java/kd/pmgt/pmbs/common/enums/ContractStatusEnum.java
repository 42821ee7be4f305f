/*
 * Two-digit string codes matching the contract status number; ContractHelper compares INAUDIT
 * against it to pick the listing status.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同状态，即合同状态基础资料 pmct_contractstatus 的编码
 */
public enum ContractStatusEnum {
    /** 草稿 */
    INDRAFT("00"),
    /** 审批中 */
    INAUDIT("01"),
    /** 已审批 */
    APPROVED("02"),
    /** 执行中 */
    RUNNING("03"),
    /** 已关闭 */
    CLOSED("04");

    private final String value;

    ContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
