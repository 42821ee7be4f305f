/*
 * Operation keys as lowercase strings; ContractHelper's invoice update compares opKey against the
 * same audit and unaudit words.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 操作编码
 */
public enum OperationEnum {
    /** 保存 */
    SAVE("save"),
    /** 提交 */
    SUBMIT("submit"),
    /** 审核 */
    AUDIT("audit"),
    /** 反审核 */
    UNAUDIT("unaudit");

    private final String value;

    OperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
