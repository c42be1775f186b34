package kd.bos.exception;

/**
 * Stand-in for the host platform's business exception: its message is the error code's message,
 * formatted with the arguments.
 */
public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final transient ErrorCode errorCode;

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
