// Stand-in for the host platform's operation result (kd.bos API); not the real platform.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of an operation: success when every record passed; the ids that did; the bill numbers of
 * the records keyed by the id as a string; the messages of the records that failed.
 */
public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new HashMap<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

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

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Stand-in: records a failure message of one record. */
    public void addError(Object pkValue, String msg) {
        errors.add(new IOperateInfo() {
            public Object getPkValue() {
                return pkValue;
            }

            public String getMessage() {
                return msg;
            }

            public String toString() {
                return pkValue + ": " + msg;
            }
        });
        success = false;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", message=" + message + ", successPkIds=" + successPkIds
                + ", billNos=" + billNos + ", errors=" + errors + "}";
    }
}
