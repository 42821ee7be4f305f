// Stand-in for the platform's operation result: whether the operation went through, and every message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {

    private boolean success = true;
    private String message = "";
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public void addErrorInfo(ValidationErrorInfo info) {
        errors.add(info);
        if (info.getLevel() != ErrorLevel.Warning) {
            success = false;
        }
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
