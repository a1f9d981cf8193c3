// Stand-in for the host platform's operation message (kd.bos API); not the real platform.
package kd.bos.entity.operate.result;

/** One error or validation message of an operation, for one record. */
public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
