/*
 * Loads base data, level factors and inventory-level data records, then runs "save" on
 * invp_invleveldata. The first test saves two records whose required dimension fields are filled.
 * The second saves four records, each meant to break one rule, and compares their messages grouped
 * by primary key. Level factor 1900081 is switched off with plain SQL after all tests.
 */
package kd.scmc.invp.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.data.DataLoader;

/** invp_invleveldata save with InvpInvLevelDataSaveValidator (bound in the metadata). */
class InvpInvLevelDataSaveValidatorTest {

    @BeforeAll
    static void load() throws Exception {
        for (String f : new String[] { "basedata", "levelfactor", "invleveldata" }) {
            DataLoader.load(InvpInvLevelDataSaveValidatorTest.class.getResourceAsStream("/kd/scmc/invp/operations/" + f + ".json"));
        }
    }

    @AfterAll
    static void disableFactor() {
        DB.execute(DBRoute.of("scm"), "UPDATE T_INVP_LEVELFACTOR SET FENABLE = ? WHERE FID = ?", new Object[] { false, 1900081L });
    }

    static OperationResult save(Object... pks) {
        return OperationServiceHelper.executeOperate("save", "invp_invleveldata", pks, OperateOption.create());
    }

    @Test
    void saveTakesRowsWithTheirDimensionFilled() {
        // the second has material and group in its dimension: the material may stay empty
        OperationResult r = save(1900401L, 1900403L);
        // A success here means neither record produced any message.
        assertTrue(r.isSuccess(), r.getAllErrorOrValidateInfo() + " " + r.getMessage());
    }

    @Test
    void validatorGivesEachRuleItsMessage() {
        // Four records, each meant to break one rule.
        OperationResult r = save(1900402L, 1900404L, 1900405L, 1900406L);
        Map<Long, List<String>> m = new TreeMap<>();
        for (IOperateInfo i : r.getAllErrorOrValidateInfo()) {
            m.computeIfAbsent(((Number) i.getPkValue()).longValue(), k -> new ArrayList<>()).add(i.getMessage());
        }
        assertEquals(List.of("请填写第2行：“仓库”。"), m.get(1900402L));
        // Entry rows 3 and 1 of 1900404 cover overlapping data; the message names the later row
        // first, then the earlier one.
        assertEquals(List.of("分录3行：与分录行1数据范围重叠。"), m.get(1900404L));
        assertEquals(List.of("第1行：字段“安全库存”值需要大于0。"), m.get(1900405L));
        assertEquals(List.of("请录入库存水位维度。"), m.get(1900406L));
        // Four keys prove that each record reported and nothing else did.
        assertEquals(4, m.size(), m.toString());
    }
}
