/*
 * Immutable pair of a failure flag and its prompt text, both fixed once by the constructor.
 */
package kd.pmgt.pmct.business.model;

/**
 * 合同校验结果：error() 为 true 表示校验不通过，getMsg() 为提示信息（校验通过时为空串）
 */
public class ContractValidateResult {

    private final boolean error;

    private final String msg;

    public ContractValidateResult(boolean error, String msg) {
        this.error = error;
        this.msg = msg;
    }

    public boolean error() {
        return error;
    }

    public String getMsg() {
        return msg;
    }
}
