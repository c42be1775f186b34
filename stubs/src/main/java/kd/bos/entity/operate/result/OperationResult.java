package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's result of an operation: success, message, the ids it saved, the
 * errors it met and what its validation refused.
 */
public class OperationResult {
    private boolean success = true;
    private String message = "";
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();
    private final List<IOperateInfo> validateInfos = new ArrayList<>();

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

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The errors that the operation met while it ran. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    /** Stand-in: what the operation's validation refused, to add to. */
    public List<IOperateInfo> getValidateInfos() {
        return validateInfos;
    }

    /** The errors, then what the validation refused. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errorInfos);
        all.addAll(validateInfos);
        return all;
    }
}
