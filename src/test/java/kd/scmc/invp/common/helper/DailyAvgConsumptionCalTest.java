package kd.scmc.invp.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Issue 18: daily average consumption (invp_dailyavgcomsumption), started by the schedule scheme. Source rows of
 * M1807: D-1 14, D-2 14, D-3 500 (EX), D-10 60 (EX), D-20 30; today's 70 and D-40's 1000 are in no range. Ranges:
 * days 7..1 (7 days, factor 1) and 37..8 (30 days, factor 0.5).
 */
class DailyAvgConsumptionCalTest {

    @BeforeEach
    void data() {
        FactorTestData.load("factor/safestock-job.json", "factor/dac.json");
    }

    /**
     * Row average 618 / 5 = 123.6; over 100% drops rows above 247.2, under 60% rows below 49.44, only when the
     * rule (billno like 'EX%') holds: the 500 goes. 28 x 1 / 7 + 90 x 0.5 / 30 = 5.5, x 1.2 = 6.60; reorder =
     * 12 + 4 x 6.60 = 38.40. M1808 has no rows: 0, reorder kept.
     */
    @Test
    void scheduleCalculatesRecordsAndWritesBack() {
        InvpScheduleTaskHelper.executeSchemeById(1800501L);
        InvpScheduleTaskHelper.executeSchemeById(1800501L);

        DynamicObjectCollection recs = records(1800421L);
        assertEquals(2, recs.size());
        assertEquals(1800027L, recs.get(0).getLong("material"));
        assertEquals(1800013L, recs.get(0).getLong("bizorg"));
        assertDecimal("6.60", recs.get(0), "consumeperday");
        assertDecimal("0", recs.get(1), "consumeperday");

        DynamicObject l1 = BusinessDataServiceHelper.loadSingle(1800111L, "invp_invlevel");
        assertDecimal("6.60", l1, "dailyconsume");
        assertDecimal("38.40", l1, "reorder");
        DynamicObject l2 = BusinessDataServiceHelper.loadSingle(1800112L, "invp_invlevel");
        assertDecimal("0", l2, "dailyconsume");
        assertDecimal("29", l2, "reorder");

        DynamicObjectCollection logs = QueryServiceHelper.query("invp_dac_callog", "status,subtaskcount",
                new QFilter("scheme", "=", 1800421L).toArray());
        assertEquals(2, logs.size());
        logs.forEach(log -> assertEquals("B", log.getString("status")));
        logs.forEach(log -> assertEquals(2, log.getInt("subtaskcount")));
    }

    @Nested
    class Rules {
        /** No exception rows, factor 1: (14 + 14 + 500) x 1 / 7 + (60 + 30) x 0.5 / 30 = 75.4286 + 1.5 = 76.93. */
        @Test
        void eachRangeCountsItsDaysAndFactor() {
            DacModelHelper.calc(1800422L, Arrays.asList(1800111L));
            assertDecimal("76.93", records(1800422L).get(0), "consumeperday");
        }

        /** A blank rule holds for every row: 14, 14, 500 and 30 are abnormal and dropped, 60 x 0.5 / 30 = 1.00. */
        @Test
        void exceptionFilterDropsAbnormalRowsThatMatchTheRule() {
            DacModelHelper.calc(1800423L, Arrays.asList(1800111L));
            assertDecimal("1.00", records(1800423L).get(0), "consumeperday");
        }
    }

    static DynamicObjectCollection records(long scheme) {
        return QueryServiceHelper.query("invp_dac_record", "id,material,bizorg,consumeperday",
                new QFilter("schema", "=", scheme).toArray(), "material");
    }

    static void assertDecimal(String expected, DynamicObject row, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field);
    }
}
