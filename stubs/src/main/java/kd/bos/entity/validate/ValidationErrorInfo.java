// Stand-in for the platform class kd.bos.entity.validate.ValidationErrorInfo: one message about one bill.
package kd.bos.entity.validate;

public class ValidationErrorInfo {

    private final Object pkValue;
    private final int dataEntityIndex;
    private final String message;
    private final ErrorLevel level;

    /**
     * This stub drops key, rowIndex, errorCode and title; the platform class keeps them.
     */
    public ValidationErrorInfo(String key, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
                               String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
