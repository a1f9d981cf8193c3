// Stand-in for the host platform's hyperlink click of a list (kd.bos.form.events); not the real platform.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;

    public HyperLinkClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() { return fieldName; }
}
