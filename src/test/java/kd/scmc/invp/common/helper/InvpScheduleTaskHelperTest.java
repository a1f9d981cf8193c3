package kd.scmc.invp.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Issue 15: schedule schemes (invp_schedule_scheme) of the safe-stock and inventory-level types, and the empty and
 * unknown ones. The daily-consumption type is in DailyAvgConsumptionCalTest, the plan type in the plan run's tests.
 */
class InvpScheduleTaskHelperTest {

    @BeforeEach
    void data() {
        FactorTestData.load("factor/safestock-job.json", "factor/schedule.json");
    }

    /** L2701 has SafeStockCalTest's L1801 figures: 6, 6 in 4 days, 2 x 3 x sqrt(4) = 12.00, 4.00 days, reorder 24. */
    @Test
    void safeStockSchemeCalculatesItsLevels() {
        InvpScheduleTaskHelper.executeSchemeById(2700501L);

        DynamicObject rec = SafeStockCalTest.single(SafeStockCalTest.records(2700401L));
        SafeStockCalTest.assertDecimals(rec, "3.00", "12.00", "4.00");
        assertEquals(2700021L, rec.getLong("bd_material"));
        DynamicObject level = SafeStockCalTest.level(2700101L);
        assertDecimal("12", level, "safeinv");
        assertDecimal("24", level, "reorder");
        assertEquals(Arrays.asList("B"), SafeStockCalTest.logStatus(2700401L));
    }

    /** The level's save recomputes it: lead time 1 + 3 + 1 = 5, reorder 20 x 5 + 50 = 150. */
    @Test
    void invLevelSchemeRecomputesTheLevel() {
        InvpScheduleTaskHelper.executeSchemeById(2700502L);

        DynamicObject level = SafeStockCalTest.level(2700111L);
        assertDecimal("5", level, "leadtime");
        assertDecimal("150", level, "reorder");
    }

    /** SCH2703 has no plan scheme, SCH2704 an unknown type: both only log. */
    @Test
    void emptyOrUnknownSchemeWritesNothing() {
        List<Integer> before = counts();
        InvpScheduleTaskHelper.executeSchemeById(2700503L);
        InvpScheduleTaskHelper.executeSchemeById(2700504L);
        assertEquals(before, counts());
    }

    static List<Integer> counts() {
        return Arrays.asList("invp_safestock_record", "invp_safestock_callog", "invp_dac_record", "invp_dac_callog",
                "invp_planlog", "invp_plan_advice").stream()
                .map(e -> QueryServiceHelper.query(e, "id", null).size()).collect(Collectors.toList());
    }

    static void assertDecimal(String expected, DynamicObject row, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field);
    }
}
