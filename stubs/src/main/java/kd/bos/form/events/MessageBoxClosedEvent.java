// Stand-in for the host platform's event when a confirm box is answered (kd.bos.form.events); not the real platform.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final MessageBoxResult result;
    private final String customValue;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String customValue) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.customValue = customValue;
    }

    public String getCallBackId() { return callBackId; }

    public MessageBoxResult getResult() { return result; }

    /** (sic, as the platform spells it) */
    public String getCustomVaule() { return customValue; }
}
