/*
 * Agreement state codes, the strings 0 to 6 with one per state; callers compare stored
 * agreementstate strings against getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 战略协议状态 agreementstate
 */
public enum AgreementStatusEnum {
    /** 草稿 */
    DRAFT("0"),
    /** 待审核 */
    PENDING("1"),
    /** 审核通过 */
    APPROVAL("2"),
    /** 未生效 */
    UNEFFECT("3"),
    /** 生效中 */
    EFFECTING("4"),
    /** 已过期 */
    EXPIRE("5"),
    /** 作废 */
    CANCEL("6");

    private final String value;

    AgreementStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
