// Stand-in for the host platform's event after a record was imported into a form's model (kd.bos.entity.datamodel.events); not the real platform.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class ImportDataEventArgs extends EventObject {
    public ImportDataEventArgs(Object source) { super(source); }
}
