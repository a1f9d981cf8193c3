// Stand-in for the host platform's conditional value of a mapped field (kd.bos.entity.botp); not the real platform.
// JSON: {"items":[CRValByCondition...]}; the first item that applies gives the value.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CRValByConditions {
    private List<CRValByCondition> items = new ArrayList<>();

    public List<CRValByCondition> getItems() {
        return items;
    }

    public void setItems(List<CRValByCondition> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }
}
