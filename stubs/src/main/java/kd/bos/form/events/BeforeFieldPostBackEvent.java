// Stand-in for the host platform's event before a user's field edit reaches the model (kd.bos.form.events); not the real platform.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {
    private final String key;
    private final int rowIndex;
    private final Object value;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, String key, int rowIndex, Object value) {
        super(source);
        this.key = key;
        this.rowIndex = rowIndex;
        this.value = value;
    }

    public String getKey() { return key; }

    public int getRowIndex() { return rowIndex; }

    public Object getValue() { return value; }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
