/*
 * Holds the string codes stored in agreementbillfrom; getValue returns the code for comparing with
 * stored data.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 战略协议来源 agreementbillfrom
 */
public enum AgreementSrouceEnum {
    /** 变更 */
    CHANGED("1"),
    /** 作废 */
    CANCEL("2");

    private final String value;

    AgreementSrouceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
