/*
 * Amount control modes as the stored codes 0, 1 and 2; getValue gives the code to match against
 * stored settings.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同类型金额控制方式
 */
public enum ContractControlEnum {
    /** 不控制 */
    NOTCONTROL("0"),
    /** 提醒 */
    REMINDCONTROL("1"),
    /** 严格控制 */
    STRICTCONTROL("2");

    private final String value;

    ContractControlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
