/*
 * Drives the inventory-level form with Runner scripts and checks the transcript with
 * RunnerOutput.inOrder, which expects its fragments in sequence, and with section for absence
 * checks tied to one step. The cases cover layout by dimension and plan type, the confirm prompts,
 * cascading clears, day and reorder arithmetic, copying and lookup filters. Fixtures load once for
 * the class.
 */
package kd.scmc.invp.formplugin;

import static kd.scmc.invp.formplugin.RunnerOutput.inOrder;
import static kd.scmc.invp.formplugin.RunnerOutput.section;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.stub.data.DataLoader;
import kd.bos.stub.runner.Runner;

/** The inventory level form (invp_invlevel, InvpInvLevelEditPlugin) driven through the runner. */
class InvpInvLevelEditPluginTest {

    @BeforeAll
    static void load() throws Exception {
        DataLoader.load(InvpInvLevelEditPluginTest.class.getResourceAsStream("/kd/scmc/invp/formplugin/invlevel-form.json"));
    }

    @AfterAll
    static void disableFactors() {
        // After all tests, the two fixture level-factor rows are switched off with SQL on the scm
        // route, which keeps them out of later test classes.
        DB.execute(DBRoute.of("scm"), "UPDATE T_INVP_LEVELFACTOR SET FENABLE = ? WHERE FID IN (?, ?)",
                new Object[] {false, 2200101L, 2200102L});
    }

    static String run(String script) {
        return Runner.run("context 1 2200001\n" + script);
    }

    @Test
    void newLevelIsLaidOutFilledAndSaved() {
        // answer yes accepts the prompt raised by set mainplantype, and the closing do new checks
        // the layout a fresh form starts with.
        String out = run("form invp_invlevel\nset dimension 2200011\nset bos_org 2200001\nset bd_material 2200041\n"
                + "set mainplantype A\nanswer yes\nset preprocessingtime 2\nset deliverytime 10\nset postprocessingtime 1\n"
                + "set safeinv 100\nset dailyconsume 20\ndo save\ndo new");
        // Lead time is 2 + 10 + 1 = 13, and reorder is 20 x 13 + 100 = 360, that is, daily
        // consumption times lead time plus safe stock.
        inOrder(out, "visible false: bos_org, bd_warehouse, bd_materialgroupstandard, bd_materialgroup, bd_material",
                "visible false: supplytype, supplyday, orderperiod, safeinvdays, tgtinvdays, urgentinvdays, leadtime",
                "> set dimension", "caption bos_org = 业务组织\n  required true: bos_org\n  enabled true: bos_org\n  visible true: bos_org",
                "caption bd_material = 物料\n  required true: bd_material",
                "confirm [mainplantype] 计划类型切换，将清除库存水位因子信息，是否确认切换？", "> answer yes",
                "visible true: safeinv\n  enabled true: safeinv\n  required true: safeinv",
                "value leadtime = 13", "value reorder = 360", "operation save: success",
                "> do new", "visible false: leadtime, preprocessingtime, deliverytime, postprocessingtime, safeinv, dailyconsume, reorder");
        // Setting the dimension must never show bd_warehouse, and accepting plan type A must not
        // make supplyday visible.
        assertFalse(section(out, "set dimension").contains("bd_warehouse"), out);
        assertFalse(section(out, "answer yes").contains("visible true: supplyday"), out);
    }

    @Test
    void layoutAndConfirmsFollowDimensionAndPlanType() {
        // Each change is first answered no, then repeated and answered yes. Level 2200202 is
        // opened to check an audited level, and a new form ends with plan type D cancelled and a
        // dimension that raises a tip.
        String out = run("form invp_invlevel 2200201\nset dimension 2200011\nanswer no\nset dimension 2200011\nanswer yes\n"
                + "set mainplantype A\nanswer no\nset mainplantype A\nanswer yes\nform invp_invlevel 2200202\n"
                + "form invp_invlevel\nset mainplantype D\nanswer no\nshow mainplantype\nset dimension 2200013");
        // Cancelling keeps the old dimension 2200012, accepting clears every dimension field, and
        // cancelling the plan type on a new form leaves it blank.
        inOrder(out, "caption bos_org = 库存组织", "caption bd_warehouse = 仓库", "caption bd_materialgroupstandard = 分类标准",
                "caption bd_materialgroup = 物料分类", "caption bd_material = 物料", "required true: supplytype",
                "enabled false: orderperiod", "required true: supplyday", "enabled false: leadtime",
                "visible false: preprocessingtime, deliverytime, postprocessingtime, safeinv, dailyconsume, reorder, max, min, ecobatch",
                "confirm [dimension] 库存水位维度切换，将清除库存水位维度信息，是否确认切换？", "answered Cancel to dimension",
                "value dimension = {2200012 H12-DIM-OWSGM", "answered Yes to dimension", "value bos_org = null",
                "value bd_warehouse = null", "value bd_materialgroupstandard = null", "value bd_materialgroup = null",
                "value bd_material = null", "visible false: bos_org, bd_warehouse", "caption bos_org = 业务组织", "visible true: bd_material",
                "answered Cancel to mainplantype", "value mainplantype = D", "answered Yes to mainplantype",
                "value supplytype = null", "value supplyday = []", "value leadtime = 0", "visible true: safeinv",
                "visible false: supplytype, supplyday, orderperiod, safeinvdays, tgtinvdays, urgentinvdays",
                "> form invp_invlevel 2200202", "required true: safeinv",
                "answered Cancel to mainplantype", "value mainplantype = \n", "mainplantype = \n", "tip: 库存水位信息不支持库位的维度，请重新设置");
        // an audited level keeps its enabled state for the shown factor fields
        assertFalse(section(out, "form invp_invlevel 2200202").contains("enabled true: safeinv"), out);
    }

    @Test
    void editsCascadeAndFiguresAreWorkedOut() {
        // Setting planner and then null checks that plangroup follows the planner. The later sets
        // on 2200201 build up the order period, urgent days and target days, and the sets on
        // 2200202 rework lead time and reorder.
        String out = run("form invp_invlevel 2200201\nset planner 2200071\nset planner null\nset bd_materialgroupstandard 2200022\n"
                + "set supplytype B\nset supplytype A\nset supplyday [2200081,2200085]\nset safeinvdays 8\nset deliverytime 3\n"
                + "set postprocessingtime 1\nform invp_invlevel 2200202\nset safeinv 50\nset deliverytime 5\nset dailyconsume 0\nset safeinv 60");
        // For the expected order period, find the first supply day on or after today, then the
        // next one after it, and count the days from today. On a Wednesday that gives Friday, then
        // Monday, so 5.
        LocalDate today = LocalDate.now();
        LocalDate next = today;
        while (!supplyDay(next)) {
            next = next.plusDays(1);
        }
        do {
            next = next.plusDays(1);
        } while (!supplyDay(next));
        long period = ChronoUnit.DAYS.between(today, next);
        // Urgent days are safeinvdays plus lead time (8 + 3 = 11, then 8 + 4 = 12), and target
        // days add the order period. Reorder falls from 20 x 13 + 50 = 310 to 20 x 5 + 50 = 150.
        inOrder(out, "value plangroup = {2200061 H12-JHZ1 华东计划组}", "> set planner null", "value plangroup = null",
                "value bd_materialgroupstandard = {2200022", "value bd_materialgroup = null", "value bd_material = null",
                "> set supplytype B", "value supplyday = []", "value orderperiod = 0", "value tgtinvdays = 12",
                "value orderperiod = " + period, "value tgtinvdays = " + (12 + period),
                "value urgentinvdays = 13", "value tgtinvdays = " + (13 + period), "value leadtime = 3",
                "value urgentinvdays = 11", "value leadtime = 4", "value urgentinvdays = 12", "value tgtinvdays = " + (12 + period),
                "value reorder = 310", "value leadtime = 5", "value reorder = 150", "> set dailyconsume 0");
        // With dailyconsume at 0, neither that change nor the later safeinv change prints a
        // reorder value.
        assertFalse(section(out, "set safeinv 60").contains("reorder"), out);
        assertFalse(section(out, "set dailyconsume 0").contains("reorder"), out);
    }

    @Test
    void copyOfAnAuditedLevelSavesAsADraft() {
        String out = run("form invp_invlevel 2200202\ndo copy\nset number \"H12-L2-COPY\"\ndo save\nshow status\n"
                + "query invp_invlevel status id = 2200202");
        // The saved copy has status A, while the source 2200202 still has status C.
        inOrder(out, "copied into a new record", "operation save: success", "status = A", "status=C");
    }

    /**
     * The expected period treats Monday and Friday as the only supply days.
     */
    private static boolean supplyDay(LocalDate d) {
        return d.getDayOfWeek() == DayOfWeek.MONDAY || d.getDayOfWeek() == DayOfWeek.FRIDAY;
    }

    @Test
    void lookupsAreFilteredAndAskForWhatIsMissing() {
        // Lookups run first without createorg and bos_org, then with them, then on 2200201 with
        // and without a material group. Last come the supplyday lookups under supply types A and
        // B.
        String out = run("form invp_invlevel\nset dimension 2200011\nf7 planner\nf7 bd_warehouse\nf7 bd_material\n"
                + "f7 bd_materialgroup\nset createorg 2200001\nset bos_org 2200001\nf7 planner\nf7 bd_warehouse\nf7 bd_material\n"
                + "form invp_invlevel 2200201\nf7 bd_materialgroup\nf7 bd_material\nset bd_materialgroup null\nf7 bd_material\n"
                + "f7 supplyday\nset supplytype B\nf7 supplyday");
        // Without the org, the planner lookup is cancelled with a tip and the other lookups get
        // the always-false filter 1 != '1'. With a group set, materials narrow to id IN (2200041),
        // and clearing the group brings the false filter back.
        inOrder(out, "> f7 planner", "tip: 请先选择创建组织\n  lookup cancelled",
                "> f7 bd_warehouse", "lookup bd_warehouse filters [1 != '1']\n  0 records",
                "> f7 bd_material", "lookup bd_material filters [1 != '1']\n  0 records",
                "> f7 bd_materialgroup", "lookup bd_materialgroup filters [1 != '1']\n  0 records",
                "> f7 planner", "2200071 H12-P1 张计划",
                "> f7 bd_warehouse", "filters [createorg IN (2200001) OR (createorg = 0)]", "2200051 H12-WH1",
                "> f7 bd_material", "2200041 H12-MAT1", "2200042 H12-MAT2",
                "> f7 bd_materialgroup", "lookup parameters {groupStandard=2200021}", "filters [standard = 2200021]",
                "2200031 H12-GRP1 原料\n    2200032 H12-GRP2 成品\n  2 records",
                "> f7 bd_material", "lookup parameters {groupStandard=2200021}", "id IN (2200041)]\n    2200041 H12-MAT1 钢板\n  1 records",
                "> f7 bd_material", "1 != '1']\n  0 records",
                "> f7 supplyday", "filters [supplytype = 'A']", "2200081 H12-W1", "2200085 H12-W5",
                "> f7 supplyday", "filters [supplytype = 'B']", "2200091 H12-M1", "2200095 H12-M15");
        // Cuts out the planner listing that follows set createorg, from its command echo up to the
        // next one, so the absence check looks only there.
        String planner = out.substring(out.indexOf("> f7 planner", out.indexOf("> set createorg")));
        planner = planner.substring(0, planner.indexOf("\n> "));
        for (String other : new String[] {"H12-P2", "H12-P3", "H12-P4", "H12-P5"}) {
            assertFalse(planner.contains(other), planner);
        }
        // These fixture records must not appear in any lookup of the script.
        assertFalse(out.contains("H12-WH2") || out.contains("H12-MAT3") || out.contains("H12-GRP3"), out);
    }
}
