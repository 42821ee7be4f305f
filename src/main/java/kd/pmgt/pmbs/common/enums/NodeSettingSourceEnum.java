/*
 * The single source code is an entity key string, not a digit.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 报验节点来源 nodesettingsource
 */
public enum NodeSettingSourceEnum {
    /** 项目任务 */
    PMBS_TASK("pmpt_task");

    private final String value;

    NodeSettingSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
