/*
 * Change listing type codes, the strings 0 to 4, stored in subchangetype.
 */
package kd.pmgt.pmbs.common.enums.pmct;

/**
 * 变更清单类型 subchangetype
 */
public enum ChangeTypeEnum {
    /** 工程量变更 */
    NUMBERCHANGE("0"),
    /** 价格变更 */
    PRICECHANGE("1"),
    /** 清单项新增 */
    DETAILLISTING("2"),
    /** 非明细清单新增 */
    NOTDETAILLISTING("3"),
    /** 税率变更 */
    TAXRATECHGANGE("4");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
