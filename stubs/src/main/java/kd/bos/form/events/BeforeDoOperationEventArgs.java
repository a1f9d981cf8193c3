// Stand-in for the host platform's event before a form operation (kd.bos.form.events); not the real platform.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    /** source: the operation (a FormOperate). */
    public BeforeDoOperationEventArgs(Object source) { super(source); }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
