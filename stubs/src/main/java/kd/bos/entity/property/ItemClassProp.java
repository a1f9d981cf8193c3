// Stand-in for the host platform's field type ItemClassProp (kd.bos API): a base data reference whose entity is the
// value of another field of the record (metadata "typeField"); not the real platform.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    /** The key of the field that holds the referenced entity's number. */
    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
