// Stand-in for the host platform's entry (detail rows) type (kd.bos API); rows have "id" and "seq"; not the real platform.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }

    public IDataEntityProperty getSeqProperty() {
        return getProperty("seq");
    }
}
