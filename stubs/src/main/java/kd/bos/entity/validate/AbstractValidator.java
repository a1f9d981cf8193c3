// Stand-in for the host platform's validator base (kd.bos API); not the real platform.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Validator of an operation. The operation service sets the records and the operation key, calls
 * validate(), then reads the messages; a record with an error message fails the operation.
 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private final List<Object[]> messages = new ArrayList<>();

    public abstract void validate();

    /** Fields this validator needs loaded (the stand-in loads whole records). */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new Object[] { dataEntity, message, level });
    }

    /** Stand-in: prepares a run. */
    public void init(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
        messages.clear();
    }

    /** Stand-in: the messages of the last run, each {ExtendedDataEntity, String, ErrorLevel}. */
    public List<Object[]> getMessages() {
        return messages;
    }
}
