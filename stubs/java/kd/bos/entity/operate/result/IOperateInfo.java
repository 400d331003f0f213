package kd.bos.entity.operate.result;

/**
 * Stand-in of the platform: one error of an operation on one record.
 */
public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
