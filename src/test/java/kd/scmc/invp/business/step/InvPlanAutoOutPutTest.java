package kd.scmc.invp.business.step;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.data.DataLoader;
import kd.scmc.invp.common.helper.InvpScheduleTaskHelper;

/** Issue 13: auto audit of the plan advices and auto push of the audited ones to 调拨申请单 (im_transapply). */
class InvPlanAutoOutPutTest {

    /**
     * SC2603: autoauditplanadv on; output row 1 pushes by rule CR2601 with target status C, row 2 (same target) has a
     * filter qty > 100000 that excludes both advices, so each advice gives exactly one bill. SC2604's rule is disabled.
     */
    @Test
    void auditsAdvicesAndPushesThemToAuditedTargetBills() throws Exception {
        DataLoader.load(getClass().getResourceAsStream("/kd/scmc/invp/planbatch/planbatch.json"));
        InvpScheduleTaskHelper.executeSchemeById(2600143L);

        Map<String, String> advices = new TreeMap<>();
        for (DynamicObject o : QueryServiceHelper.query("invp_plan_advice", "billno,status,entryentity.material m,entryentity.qty q",
                new QFilter("planscheme", "=", 2600123L).toArray())) {
            advices.put(o.getString("billno"), o.getString("status") + "|" + o.getLong("m") + "|" + o.getBigDecimal("q").intValue());
        }
        assertEquals(List.of("C|2600021|120", "C|2600022|65"), advices.values().stream().sorted().toList());
        Map<String, String> bills = new TreeMap<>();
        for (DynamicObject o : QueryServiceHelper.query("im_transapply", "srcbillno,billstatus,billentry.material m,billentry.qty q",
                new QFilter("srcbillno", "in", advices.keySet()).toArray())) {
            bills.merge(o.getString("srcbillno"), "C|" + o.getLong("m") + "|" + o.getBigDecimal("q").intValue(), (a, b) -> a + "+" + b);
            assertEquals("C", o.getString("billstatus"));
        }
        assertEquals(advices, bills);
        String outPut = InvPlanBatchRunTest.log(2600123L, "entryentity.stepname,entryentity.stepresult,entryentity.detailmsg_tag").get(9);
        assertTrue(outPut.startsWith("自动投放|A|保存的调拨申请单数量：2条。\n提交的调拨申请单数量：2条。\n审核的调拨申请单数量：2条。"), outPut);

        InvpScheduleTaskHelper.executeSchemeById(2600144L);
        assertEquals("C|运算准备|C|单据转换规则（编码：CR2602）已禁用，请检查。\n",
                InvPlanBatchRunTest.log(2600124L, "status,entryentity.stepname,entryentity.stepresult,entryentity.detailmsg_tag").get(0));
    }
}
