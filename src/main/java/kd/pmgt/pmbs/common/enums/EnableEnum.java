/*
 * Only the enabled code exists; ContractHelper writes it on every listing it saves.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 启用状态 enable
 */
public enum EnableEnum {
    /** 启用 */
    ENABLE("1");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
