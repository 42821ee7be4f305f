/*
 * Pairs each task completion state with the lowercase string code that getValue returns for
 * storing in or matching against the task field.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 任务完成状态 pmpt_task.completionstatus
 */
public enum CompletionStatusEnum {
    /** 按时完成 */
    ONTIMECOMPLETE("ontimecomplete"),
    /** 逾期完成 */
    OVERDUECOMPLETE("overduecomplete");

    private final String value;

    CompletionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
