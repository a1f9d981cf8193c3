package kd.scmc.invp.business.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.data.DataLoader;
import kd.bos.stub.data.Meta;
import kd.bos.stub.runtime.Messages;
import kd.scmc.invp.common.helper.InvpLogHelper;
import kd.scmc.invp.common.helper.InvpScheduleTaskHelper;

/** Issue 12: a batch plan run through the queue kd.scmc.invp.invpcal_queue, and the queue consumer's routing. */
class InvPlanBatchRunTest {

    @BeforeAll
    static void data() throws Exception {
        DataLoader.load(InvPlanBatchRunTest.class.getResourceAsStream("/kd/scmc/invp/planbatch/planbatch.json"));
    }

    /** Advice quantity per material of the scheme's runs. */
    static Map<Long, String> advices(long schemeId) {
        Map<Long, String> qty = new TreeMap<>();
        for (DynamicObject o : QueryServiceHelper.query("invp_plan_advice", "entryentity.material m,entryentity.qty q",
                new QFilter("planscheme", "=", schemeId).toArray())) {
            qty.merge(o.getLong("m"), o.getBigDecimal("q").stripTrailingZeros().toPlainString(), (a, b) -> a + "+" + b);
        }
        return qty;
    }

    static List<String> log(long schemeId, String fields) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("invp_planlog", fields, new QFilter("scheme", "=", schemeId).toArray())) {
            rows.add(String.join("|", o.getDynamicObjectType().getProperties().stream().map(p -> String.valueOf(o.get(p))).toArray(String[]::new)));
        }
        return rows;
    }

    /** SC2601 (batch size 1, two levels) and SC2602 (no batches) on the same data: L2601 min 10 max 100, stock 30, demand 50 -> 120; L2602 min 20 max 60, stock 5, demand 10 -> 65. */
    @Test
    void batchRunGivesThePlainRunsAdvicesAndLogsEachBatch() {
        InvpScheduleTaskHelper.executeSchemeById(2600142L);
        InvpScheduleTaskHelper.executeSchemeById(2600141L);

        assertEquals(Map.of(2600021L, "120", 2600022L, "65"), advices(2600122L));
        assertEquals(advices(2600122L), advices(2600121L));
        assertEquals(List.of("B|100"), log(2600121L, "status,processrate"));
        List<String> steps = new ArrayList<>(List.of("运算准备|A", "初始化日历|A", "获取计算范围|A"));
        for (int i = 1; i <= 2; i++) {
            steps.add("第" + i + "批运算准备|A");
            for (String s : new String[] {"获取需求数据", "获取供应数据", "计算计划建议", "保存过程数据", "保存计划建议", "更新库存水位", "自动投放"}) {
                steps.add("第" + i + "批运算-" + s + "|A");
            }
        }
        assertEquals(steps, log(2600121L, "entryentity.stepname,entryentity.stepresult"));
    }

    /** SC2605: a preparatory step of its own (NoRange) leaves the calculation range empty, so there are no batches and the run ends as a success. */
    @Test
    void batchRunWithoutBatchesEndsAsASuccess() {
        InvpScheduleTaskHelper.executeSchemeById(2600145L);
        assertEquals(List.of("B|100"), log(2600125L, "status,processrate"));
    }

    public static class NoRange extends AbstractInvPlanStep {
        @Override
        public void innerExecute() {
            ctx.setCalRange(new HashMap<>());
        }
    }

    /** SC2606's advices are refused on save: the step that saves them is marked partly failed, not finished. */
    @Test
    void refusedAdviceSaveMarksTheStepPartlyFailed() {
        JSONObject ops = Meta.raw("invp_plan_advice").getJSONObject("operations");
        Object save = ops.put("save", JSONObject.parseObject("{\"type\":\"save\",\"validators\":[\"" + NoSave.class.getName() + "\"]}"));
        try {
            InvpScheduleTaskHelper.executeSchemeById(2600146L);
        } finally {
            ops.put("save", save);
        }
        assertEquals(Map.of(), advices(2600126L));
        List<String> steps = log(2600126L, "entryentity.stepname,entryentity.stepresult");
        assertTrue(steps.contains("保存计划建议|B"), steps.toString());
    }

    public static class NoSave extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity e : dataEntities) {
                addErrorMessage(e, "不可保存");
            }
        }
    }

    /** The consumer drops a message whose consumerSign is missing or unknown: the acker is not called, nothing is counted down. */
    @Test
    void consumerDropsMessagesWithoutAKnownConsumerSign() {
        InvpLogHelper.initRunningBatchNum("H15-DROP", 2);
        for (String sign : new String[] {"", ",\"consumerSign\":null", ",\"consumerSign\":\"\"", ",\"consumerSign\":\"NoSuchConsumer\"",
                ",\"consumerSign\":\"invpcalconsumer\""}) {
            String msg = "{\"batchKey\":\"H15-DROP-batch1\",\"calNum\":\"H15-DROP\"" + sign + "}";
            assertEquals("none", Messages.publish("scmc", "kd.scmc.invp.invpcal_queue", msg), msg);
        }
        assertEquals(2, InvpLogHelper.getRunningBatchNum("H15-DROP"));
    }
}
