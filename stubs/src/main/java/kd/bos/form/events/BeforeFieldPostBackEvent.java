// Stand-in for the host platform's event before a user's field edit reaches the model (kd.bos.form.events); not the real platform.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {
    private final String key;
    private final int rowIndex;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object source, String key, int rowIndex) {
        super(source);
        this.key = key;
        this.rowIndex = rowIndex;
    }

    public String getKey() { return key; }

    public int getRowIndex() { return rowIndex; }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
