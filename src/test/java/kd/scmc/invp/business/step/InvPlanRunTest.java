package kd.scmc.invp.business.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.data.DataLoader;
import kd.scmc.invp.business.pojo.InvPlanContext;
import kd.scmc.invp.business.step.impl.InvPlanPrepare;
import kd.scmc.invp.common.helper.InvPlanHelper;
import kd.scmc.invp.common.helper.InvpScheduleTaskHelper;

/**
 * Issue 11: a plan run (non-batch) through the module's steps, and the rules it rests on. Data under
 * kd/scmc/invp/planrun: base.json (models, mappings, algorithms) plus one file per case, each with its own org
 * 390k001, scheme 390k004, materials 390k01m and levels 390k02m. Demand and stock dates lie in the past.
 */
class InvPlanRunTest {

    static void load(String... names) {
        for (String name : names) {
            try (InputStream in = InvPlanRunTest.class.getResourceAsStream("/kd/scmc/invp/planrun/" + name)) {
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // "WD+n": the supply day (invp_supplyday 390004v, v = 1 Monday .. 7 Sunday) of today + n
                for (int n = 0; n < 2; n++) {
                    json = json.replace("\"WD+" + n + "\"", String.valueOf(3900040 + LocalDate.now().plusDays(n).getDayOfWeek().getValue()));
                }
                DataLoader.load(json);
            } catch (IOException e) {
                throw new IllegalStateException(name, e);
            }
        }
    }

    static void run(String data, long org, long scheme) {
        load("base.json", data);
        Map<String, Object> params = new HashMap<>();
        params.put("planOrg", org);
        params.put("planDate", new Date());
        params.put("schemeId", scheme);
        InvPlanHelper.doInvPlan(params);
    }

    /** Advice quantities by material id, e.g. {3903011=50+50}. */
    static Map<Long, String> advices(long org) {
        Map<Long, String> qty = new TreeMap<>();
        for (DynamicObject o : QueryServiceHelper.query("invp_plan_advice", "entryentity.material m,entryentity.qty q",
                new QFilter("org", "=", org).toArray())) {
            qty.merge(o.getLong("m"), o.getBigDecimal("q").stripTrailingZeros().toPlainString(), (a, b) -> a + "+" + b);
        }
        return qty;
    }

    /** Match rows: "demand bill type>supply bill type demand qty/supply qty suggestion". */
    static List<String> matches(long org) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("invp_match_detail", "entryentity.dembilltype d,entryentity.supplybilltype s,"
                + "entryentity.demandqty dq,entryentity.supplyqty sq,entryentity.adjustsuggest a", new QFilter("planorg", "=", org).toArray())) {
            rows.add(o.getString("d") + ">" + o.getString("s") + " " + o.getBigDecimal("dq").stripTrailingZeros().toPlainString() + "/"
                    + o.getBigDecimal("sq").stripTrailingZeros().toPlainString() + " " + o.getString("a"));
        }
        return rows;
    }

    /** Log header status and progress, then each step's result and message. */
    static List<String> log(long org) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("invp_planlog", "status,processrate,entryentity.stepresult r,entryentity.detailmsg_tag m",
                new QFilter("planorg", "=", org).toArray())) {
            if (rows.isEmpty()) {
                rows.add(o.getString("status") + " " + o.getInt("processrate"));
            }
            rows.add(o.getString("r") + " " + o.getString("m").trim());
        }
        return rows;
    }

    /**
     * The scheduler's start (schedule 3901005): demand 50, stock 30, min 10 / max 100. Usable 30 - 50 = -20 <= min, so
     * one advice of 100 - (-20) = 120; the stock covers 30 of the demand, the advice 20, and the level occupies 100 of
     * the advice's rest.
     */
    @Test
    void scheduledRunWritesAdviceMatchRowsAndLog() {
        load("base.json", "run.json");
        InvpScheduleTaskHelper.executeSchemeById(3901005L);

        assertEquals(Map.of(3901011L, "120"), advices(3901001L));
        assertEquals(List.of("invp_invlevel>invp_plan_advice 100/100 A", "sm_salorder>im_inv_realbalance 50/30 A",
                "sm_salorder>invp_plan_advice 20/20 A"), sorted(matches(3901001L)));
        List<String> log = log(3901001L);
        assertEquals(List.of("B 100", "A ", "A ", "A ", "A 获取的需求数据共：1条。", "A 获取的供应数据共：1条。", "A ", "A ",
                "A 保存的计划建议数量：1条。", "A ", "A "), log);
    }

    static List<String> sorted(List<String> l) {
        l.sort(null);
        return l;
    }

    /**
     * Min-max orders up to max when usable <= min (inclusive); usable counts the whole supply in the window, not
     * only the part matched: stock 15 - demand 5 = 10 -> 90; stock 11 -> nothing.
     */
    @Test
    void minMaxOrdersUpToMaxAtOrBelowMin() {
        run("minmax.json", 3902001L, 3902004L);
        assertEquals(Map.of(3902011L, "90"), advices(3902001L));
    }

    /**
     * Reorder point 20, economic batch 50: batches repeat while usable <= 20. Demand 80 / stock 30: -50 -> 0 -> 50,
     * two batches; stock 20 -> 70, one; stock 21, none. The level occupies reorder + batch = 70.
     */
    @Test
    void reorderPointRepeatsEconomicBatches() {
        run("reorder.json", 3903001L, 3903004L);
        assertEquals(Map.of(3903011L, "50+50", 3903012L, "50"), advices(3903001L));
        assertTrue(matches(3903001L).contains("invp_invlevel>im_inv_realbalance 70/21 A"), matches(3903001L).toString());
    }

    /**
     * Periodic, supply days once a week: tomorrow's weekday gives an order period of 1 + 7 = 8 days, target days
     * 8 + safety 3 + lead 2 = 13 (safety 1: 11), written to T_INVP_INVLEVEL. L1: usable 30 - 20 = 10 <= urgent 2 x 5
     * -> 5 x 13 - 10 = 55; L2: usable 11, not urgent, no supply day today -> none; L3 supplies today: period 0 + 7,
     * target 12 -> 60 - 30 = 30.
     */
    @Test
    void periodicWritesOrderPeriodAndOrdersWhenUrgentOrOnSupplyDay() {
        run("periodic.json", 3904001L, 3904004L);
        assertEquals(Map.of(3904011L, "55", 3904013L, "30"), advices(3904001L));
        Map<Long, String> days = new TreeMap<>();
        for (DynamicObject o : QueryServiceHelper.query("invp_invlevel", "id,orderperiod,tgtinvdays", new QFilter("bos_org", "=", 3904001L).toArray())) {
            days.put(o.getLong("id"), o.getBigDecimal("orderperiod").intValue() + "/" + o.getBigDecimal("tgtinvdays").intValue());
        }
        assertEquals(Map.of(3904021L, "8/13", 3904022L, "8/11", 3904023L, "7/12"), days);
    }

    /**
     * Demand 50 on 2026-01-10 with allowdelaytime 2, allowleadtime 3: only the stocks dated 01-08 (2) and 01-13 (4)
     * are in the window; 01-07 (1) and 01-14 (8) are not. Usable -50 + 6 = -44 -> advice 144.
     */
    @Test
    void supplyOutsideTheWindowIsNotMatched() {
        run("window.json", 3905001L, 3905004L);
        assertEquals(Map.of(3905011L, "144"), advices(3905001L));
        List<String> stock = new ArrayList<>();
        for (String m : matches(3905001L)) {
            if (m.startsWith("sm_salorder>im_inv_realbalance")) {
                stock.add(m);
            }
        }
        assertEquals(List.of("sm_salorder>im_inv_realbalance 48/4 A", "sm_salorder>im_inv_realbalance 50/2 A"), sorted(stock));
    }

    /** A scheme not audited fails in the preparation step; an org without a work calendar in the calendar step. */
    @Test
    void failedChecksEndTheLogWithErrorAndMessage() {
        run("errors.json", 3906001L, 3906104L);
        List<String> log = log(3906001L);
        assertEquals("C", log.get(0).substring(0, 1));
        assertEquals("C 库存计划方案（编码：PR-SC6-0）未审核，请检查。", log.get(1));

        run("errors.json", 3906001L, 3906004L);
        assertTrue(log(3906001L).contains("C 计划组织：计划组织6(PR-ORG6)，未设置可用的计划日历。"), log(3906001L).toString());
    }

    /** PR-SC6-1's dimension has a warehouse that the level match (org, material) lacks: the preparation stops, saving no match detail. */
    @Test
    void preparationStopsWhenTheLevelMatchLacksADimension() {
        load("base.json", "errors.json");
        InvPlanContext ctx = new InvPlanContext();
        ctx.setSchemeId(3906204L);
        ctx.setPlanOrg(3906001L);
        ctx.setCalcNum("H31-PREPARE");
        ctx.setBatchCal(false);
        ctx.setLock(DLock.create("H31-PREPARE"));
        assertEquals("C", new InvPlanPrepare().execute(ctx).getStepResult());
        assertNull(ctx.getMatchDetailId());
    }
}
