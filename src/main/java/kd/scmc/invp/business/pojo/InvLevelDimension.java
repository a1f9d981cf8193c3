/*
 * Holds a dimension definition's id and the field names taken from each entry's associationobject
 * id, in entry order; InvLevel appends these names to its query.
 */
package kd.scmc.invp.business.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 存货水位维度
 *
 */
public class InvLevelDimension {

    private List<String> dimensions;
    private Long id;

    public InvLevelDimension(DynamicObject invLevelDim) {
        init(invLevelDim);
    }

    private void init(DynamicObject invLevelDim) {
        id = invLevelDim.getLong("id");
        DynamicObjectCollection dimEntries = invLevelDim.getDynamicObjectCollection("entryentity");
        dimensions = new ArrayList<>();
        for (DynamicObject dimEntry : dimEntries) {
            // Every entry needs a non-null associationobject, or this call throws.
            String dimension = dimEntry.getDynamicObject("associationobject").getString("id");
            dimensions.add(dimension);
        }
    }

    public List<String> getDimensions() {
        // Returns the internal list itself.
        return dimensions;
    }

    public Long getId() {
        return id;
    }
}
