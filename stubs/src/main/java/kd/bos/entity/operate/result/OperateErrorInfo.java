package kd.bos.entity.operate.result;

/**
 * Stand-in for the host platform's error of an operation: one message.
 */
public class OperateErrorInfo implements IOperateInfo {
    private final String message;

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
