/*
 * Builds the dimension filter for a match-mapping configuration whose second match row is switched
 * to type B, then shows that the filter selects no im_materialreqoutbill bill although three bills
 * exist for the same org.
 */
package kd.scmc.invp.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The match-mapping filter of the factor calculations (ModelFilterHelper.buildModelDimensionQFilter). */
class ModelFilterHelperTest {

    /** MC1801 with its material row matched by group but no group set: that row is always false. */
    @Test
    void groupRowWithoutMatchGroupMatchesNothing() {
        FactorTestData.load("factor/safestock-job.json");
        DynamicObject config = BusinessDataServiceHelper.loadSingle(1800321L, "invp_matchmapping_config");
        // The change exists only on the loaded object, which is never saved, so it reaches the
        // filter only through config.
        config.getDynamicObjectCollection("matchentry").get(1).set("matchtype", "B");
        Map<String, Object> dimension = new HashMap<>();
        dimension.put("bos_org", 1800011L);
        dimension.put("bd_material", 1800021L);
        // Pairs model field names with their bill field paths: bizorg with org, and material with
        // the entry's material.
        BidiMap<String, String> fields = new DualHashBidiMap<>();
        fields.put("bizorg", "org");
        fields.put("material", "billentry.material");

        QFilter filter = ModelFilterHelper.buildModelDimensionQFilter(config, dimension, fields);
        assertEquals(0, QueryServiceHelper.query("im_materialreqoutbill", "id", filter.toArray()).size());
        // Three bills match org alone, so the empty result above comes from the built filter and
        // not from missing data.
        assertEquals(3, QueryServiceHelper.query("im_materialreqoutbill", "id",
                new QFilter("org", "=", 1800011L).toArray()).size());
    }
}
