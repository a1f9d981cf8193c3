// Stand-in for the host platform's multi-select base data property (kd.bos API): rows with "fbasedataid" in their own
// table (FPKID, FID = owner id, FBASEDATAID); not the real platform.
package kd.bos.entity.property;

public class MulBasedataProp extends EntryProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
