/*
 * Loads base data and daily average consumption records, then runs "save" on
 * invp_dailyavgcomsumption, whose validator checks the match-dimension mapping against the
 * inventory-level dimension. The first test saves three records that map their dimension
 * correctly. The second gives seven records one message each, grouped by primary key. It then
 * shows that a mapping or dimension reference with no stored record fails the whole operation with
 * a single message, not one per record.
 */
package kd.scmc.invp.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.data.DataLoader;

/** invp_dailyavgcomsumption save with InvpDailyAvgConsumptionMatchMappingSaveValidator (bound in the metadata). */
class InvpDailyAvgConsumptionMatchMappingSaveValidatorTest {

    @BeforeAll
    static void load() throws Exception {
        for (String f : new String[] { "basedata", "dac-mapping" }) {
            DataLoader.load(InvpDailyAvgConsumptionMatchMappingSaveValidatorTest.class.getResourceAsStream("/kd/scmc/invp/operations/" + f + ".json"));
        }
    }

    /**
     * Accepts primary keys or loaded DynamicObjects, since executeOperate is given both below.
     */
    static OperationResult save(Object... pksOrRecords) {
        return OperationServiceHelper.executeOperate("save", "invp_dailyavgcomsumption", pksOrRecords, OperateOption.create());
    }

    @Test
    void saveTakesAMappingThatCoversTheDimensionExactly() {
        // source fields; target fields when the target is the inventory level; the group standard needs no mapping
        OperationResult r = save(1900511L, 1900512L, 1900513L);
        assertTrue(r.isSuccess(), r.getAllErrorOrValidateInfo() + " " + r.getMessage());
    }

    @Test
    void validatorGivesEachRuleItsMessage() {
        // Seven records, each meant to break one mapping rule.
        OperationResult r = save(1900521L, 1900522L, 1900523L, 1900524L, 1900525L, 1900526L, 1900527L);
        Map<Long, List<String>> m = new TreeMap<>();
        for (IOperateInfo i : r.getAllErrorOrValidateInfo()) {
            m.computeIfAbsent(((Number) i.getPkValue()).longValue(), k -> new ArrayList<>()).add(i.getMessage());
        }
        assertEquals(List.of("请录入库存水位维度。"), m.get(1900521L));
        assertEquals(List.of("请录入匹配维度映射。"), m.get(1900522L));
        // Row numbers in these messages count entry rows from 1.
        assertEquals(List.of("匹配维度映射分录第3行，来源实体字段不能重复，请检查后重新录入。"), m.get(1900523L));
        assertEquals(List.of("匹配维度映射分录第3行，来源实体字段必须为库存水位信息中的水位维度字段，请检查后重新录入。"), m.get(1900524L));
        assertEquals(List.of("库存水位信息的水位维度“物料”必须在匹配维度映射中配置，请检查后重新录入。"), m.get(1900525L));
        assertEquals(List.of("编码为“H9-DIM-NOOBJ”的库存水位维度,分录第2行关联对象不能为空，请检查后重新录入。"), m.get(1900526L));
        assertEquals(List.of("匹配维度映射分录第2行，目标实体字段不能重复，请检查后重新录入。"), m.get(1900527L));
        // Seven keys prove that each record reported and nothing else did.
        assertEquals(7, m.size(), m.toString());

        // a mapping or dimension that cannot be loaded stops the whole operation
        DynamicObject lost = BusinessDataServiceHelper.newDynamicObject("invp_matchmapping_config");
        lost.set("id", 1900599L);
        DynamicObject dac = BusinessDataServiceHelper.loadSingle(1900511L, "invp_dailyavgcomsumption");
        dac.set("matchdimension", lost);
        // The broken record is saved together with a valid one; the operation still fails, and its
        // message replaces the per-record infos.
        r = save(dac, BusinessDataServiceHelper.loadSingle(1900512L, "invp_dailyavgcomsumption"));
        assertFalse(r.isSuccess());
        assertEquals("数据异常，没有查寻到对应的匹配维度映射。", r.getMessage());
        // The same check for the dimension: an unloaded id on a fresh copy of 1900511 gives the
        // dimension-not-found message.
        DynamicObject lostDim = BusinessDataServiceHelper.newDynamicObject("msplan_plan_dimension");
        lostDim.set("id", 1900599L);
        dac = BusinessDataServiceHelper.loadSingle(1900511L, "invp_dailyavgcomsumption");
        dac.set("dimension", lostDim);
        assertEquals("数据异常，没有查寻到对应的库存水位维度。", save(dac).getMessage());
    }
}
