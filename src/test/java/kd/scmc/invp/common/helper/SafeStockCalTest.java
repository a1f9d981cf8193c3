/*
 * Runs the safe-stock calculation three ways: the manualcalculate operation on
 * invp_safestock_scheme, InvpSafeStockCalHelper.doCal called directly, and a queue message. It
 * then reads back invp_safestock_record rows, the values written to invp_invlevel and the statuses
 * in invp_safestock_callog. The outer @BeforeEach reloads the fixtures before every test, nested
 * ones included. The static helpers at the end are shared with InvpScheduleTaskHelperTest, so
 * changing their columns or checks changes that class too.
 */
package kd.scmc.invp.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.runtime.Messages;

/** Issue 17: safe-stock calculation (invp_safestock_scheme / manualcalculate). */
class SafeStockCalTest {

    @BeforeEach
    void data() {
        FactorTestData.load("factor/safestock-job.json", "factor/safestock-rules.json");
    }

    /**
     * L1801 (reorder point, lead time 4): daily sums 6 (4+2), 6 and two empty days in the 4-day window (100 on
     * D-4 is outside): average 3.00, population deviation 3, 2 x 3 x sqrt(4) = 12.00, 12 / 3 = 4.00 days;
     * written to safeinv, reorder = 12 + 3 x 4 = 24.00. L1802 (periodic, no consumption): 0, so safeinvdays 0,
     * urgent = lead time 5, target = 5 + 7.
     */
    @Test
    void manualCalculateWritesRecordsLevelsAndLog() {
        // Three schemes go in, but only 1800401 and 1800402 come back as successful, and the two
        // validation messages are collected in the order they are reported.
        OperationResult result = OperationServiceHelper.executeOperate("manualcalculate", "invp_safestock_scheme",
                new Object[] {1800401L, 1800402L, 1800409L}, OperateOption.create());

        assertEquals(Arrays.asList(1800401L, 1800402L), result.getSuccessPkIds());
        List<String> errors = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("请录入匹配维度映射。", "请录入安全库存天数模型。"), errors);

        // Each scheme writes exactly one record, and the material and org on that row show which
        // level it was calculated for.
        DynamicObject a = single(records(1800401L));
        assertDecimals(a, "3.00", "12.00", "4.00");
        assertEquals(1800021L, a.getLong("bd_material"));
        assertEquals(1800011L, a.getLong("bos_org"));
        DynamicObject d = single(records(1800402L));
        // A material with no consumption still gets a record, holding zeros rather than producing
        // no row at all.
        assertDecimals(d, "0", "0", "0");
        assertEquals(1800022L, d.getLong("bd_material"));

        DynamicObject l1 = level(1800101L);
        // compareTo and signum ignore scale, so a stored 12.00 matches 12 here, which equals would
        // not.
        assertEquals(0, new BigDecimal("12").compareTo(l1.getBigDecimal("safeinv")));
        assertEquals(0, new BigDecimal("24").compareTo(l1.getBigDecimal("reorder")));
        DynamicObject l2 = level(1800102L);
        assertEquals(0, l2.getBigDecimal("safeinvdays").signum());
        assertEquals(0, new BigDecimal("5").compareTo(l2.getBigDecimal("urgentinvdays")));
        assertEquals(0, new BigDecimal("12").compareTo(l2.getBigDecimal("tgtinvdays")));

        assertEquals(Arrays.asList("B"), logStatus(1800401L));
        assertEquals(Arrays.asList("B"), logStatus(1800402L));
    }

    /** Without an enabled batch configuration the levels go in batches of the default 1000, with no log. */
    @Test
    void manualCalculateWithoutBatchConfigurationUsesTheDefault() {
        // Disabling and saving the batch configuration before the run makes the operation fall
        // back to its default batch size.
        DynamicObject conf = BusinessDataServiceHelper.loadSingle(1800331L, "invp_batchcal_conf");
        conf.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[] {conf});
        // The scheme's existing log rows are counted first, so the equality below proves that this
        // run adds none.
        int logs = logStatus(1800401L).size();
        OperationResult result = OperationServiceHelper.executeOperate("manualcalculate", "invp_safestock_scheme",
                new Object[] {1800401L}, OperateOption.create());
        assertTrue(result.isSuccess(), result.getMessage());
        assertDecimals(single(records(1800401L)), "3.00", "12.00", "4.00");
        assertEquals(logs, logStatus(1800401L).size());
    }

    /** A batch message without levelList has nothing to calculate: it is acknowledged, not left pending. */
    @Test
    void batchWithoutLevelsIsAcknowledged() {
        // The payload names the consumer, scheme and subtask but carries no levelList, and publish
        // is expected to report ack for it.
        assertEquals("ack", Messages.publish("scmc", "kd.scmc.invp.invpcal_queue",
                "{\"consumerSign\": \"SafeStockCalConsumer\", \"schemaId\": 1800401, \"subtaskno\": \"0001\"}"));
    }

    @Nested
    class Rules {
        /** x = 5, 1, 0: average 2.00, population deviation sqrt(14/3), 1.5 x 2.1602 x sqrt(9) = 9.72, 4.86 days. */
        @Test
        void formulaUsesPopulationDeviationOverTheTraceDays() {
            // Scheme 1800403 appends, so rows from earlier calls may already exist: the count is
            // taken first and the last row in id order is checked.
            int before = records(1800403L).size();
            InvpSafeStockCalHelper.doCal(1800403L, Arrays.asList(1800103L));
            DynamicObjectCollection recs = records(1800403L);
            assertEquals(before + 1, recs.size());
            // The mean 6 / 3 = 2 gives deviations of 3, -1 and -2, whose squares sum to 14.
            // Dividing that sum by the 3 days rather than by 2 makes it the population figure.
            assertDecimals(recs.get(recs.size() - 1), "2.00", "9.72", "4.86");
            // no write-back column: the level keeps its safe stock
            assertEquals(0, BigDecimal.ONE.compareTo(level(1800103L).getBigDecimal("safeinv")));
        }

        @Test
        void appendAddsARecordOverwriteReplacesIt() {
            int appended = records(1800403L).size();
            InvpSafeStockCalHelper.doCal(1800403L, Arrays.asList(1800103L));
            InvpSafeStockCalHelper.doCal(1800403L, Arrays.asList(1800103L));
            assertEquals(appended + 2, records(1800403L).size());

            // Scheme 1800404 overwrites: single asserts exactly one row after each run, and the
            // unchanged id shows that the second run updated that row.
            InvpSafeStockCalHelper.doCal(1800404L, Arrays.asList(1800104L));
            long id = single(records(1800404L)).getLong("id");
            InvpSafeStockCalHelper.doCal(1800404L, Arrays.asList(1800104L));
            assertEquals(id, single(records(1800404L)).getLong("id"));
        }

        /**
         * Batches of one level: L1805 is calculated (8 on one of 3 days: 2.67, 5.33, 2.00 days); L1806's average
         * (3E14 / 3) is over the maximum, so its batch fails (C) with the calculation's message.
         */
        @Test
        void failingBatchIsLoggedCAndTheOtherBatchStillRuns() {
            // The operation as a whole still reports success, although one of its two batches
            // fails.
            OperationResult result = OperationServiceHelper.executeOperate("manualcalculate", "invp_safestock_scheme",
                    new Object[] {1800405L}, OperateOption.create());
            assertTrue(result.isSuccess());
            DynamicObjectCollection logs = QueryServiceHelper.query("invp_safestock_callog",
                    "status,invlevelidmsg,errormsg", new QFilter("scheme", "=", 1800405L).toArray());
            assertEquals(2, logs.size());
            for (DynamicObject log : logs) {
                // A log row belongs to the failing batch when its invlevelidmsg contains level id
                // 1800106.
                boolean failed = log.getString("invlevelidmsg").contains("1800106");
                assertEquals(failed ? "C" : "B", log.getString("status"));
                // The overflow message quotes the average, 3E14 / 3 = 1E14, written with two
                // decimals; the successful batch's log must not start with it.
                assertEquals(failed, log.getString("errormsg").startsWith("当前计算的结果值[100000000000000.00]超过系统预制最大值"));
            }
            // Only L1805's batch leaves a record: 8 over 3 days is 2.67 a day, and 16/3 divided by
            // 8/3 gives the 2.00 days.
            DynamicObject rec = single(records(1800405L));
            assertEquals(1800025L, rec.getLong("bd_material"));
            assertDecimals(rec, "2.67", "5.33", "2.00");
        }
    }

    /**
     * Records of one scheme sorted by id; callers treat the last element as the newest.
     */
    static DynamicObjectCollection records(long scheme) {
        return QueryServiceHelper.query("invp_safestock_record",
                "id,consumeperday,safestock,safestockdays,bd_material,bos_org",
                new QFilter("scheme", "=", scheme).toArray(), "id");
    }

    /**
     * Fails unless exactly one row is present, then returns that row.
     */
    static DynamicObject single(DynamicObjectCollection rows) {
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    /**
     * Compares per-day consumption, safe stock and safe-stock days with compareTo, naming the
     * field on failure.
     */
    static void assertDecimals(DynamicObject rec, String perDay, String safe, String days) {
        assertEquals(0, new BigDecimal(perDay).compareTo(rec.getBigDecimal("consumeperday")), "consumeperday");
        assertEquals(0, new BigDecimal(safe).compareTo(rec.getBigDecimal("safestock")), "safestock");
        assertEquals(0, new BigDecimal(days).compareTo(rec.getBigDecimal("safestockdays")), "safestockdays");
    }

    static DynamicObject level(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "invp_invlevel");
    }

    /**
     * Statuses of a scheme's calculation logs; in these tests B marks a completed batch and C a
     * failed one.
     */
    static List<String> logStatus(long scheme) {
        return QueryServiceHelper.query("invp_safestock_callog", "status",
                new QFilter("scheme", "=", scheme).toArray()).stream().map(r -> r.getString("status"))
                .collect(Collectors.toList());
    }
}
