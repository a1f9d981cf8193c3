// Stand-in for the host platform's selected list row (kd.bos API); not the real platform.
package kd.bos.entity.datamodel;

/** A selected row of a list: the bill (and entry row) it shows. */
public class ListSelectedRow {
    private Object primaryKeyValue;
    private String billNo;
    private String entryEntityKey;
    private Object entryPrimaryKeyValue;

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public void setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    @Override
    public String toString() {
        return "ListSelectedRow{pk=" + primaryKeyValue + ", billNo=" + billNo + ", entry=" + entryEntityKey + ":"
                + entryPrimaryKeyValue + "}";
    }
}
