package kd.bos.entity.operate.result;

/**
 * Stand-in for the host platform's message of an operation.
 */
public interface IOperateInfo {

    String getMessage();
}
