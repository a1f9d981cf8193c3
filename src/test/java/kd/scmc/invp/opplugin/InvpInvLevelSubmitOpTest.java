/*
 * Loads base data, level factors and inventory-level records, then runs "submit" on invp_invlevel.
 * One test submits a valid reorder-point level and reads it back. The other submits twelve
 * records, each meant to break one rule, and groups the resulting messages by primary key so every
 * record's messages can be compared exactly. Level factor 1900081 is switched off with plain SQL
 * after all tests.
 */
package kd.scmc.invp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.data.DataLoader;

/** invp_invlevel submit: InvpInvLevelSubmitOp with InvpInvLevelSubmitValidator. */
class InvpInvLevelSubmitOpTest {

    @BeforeAll
    static void load() throws Exception {
        for (String f : new String[] { "basedata", "levelfactor", "invlevel-submit" }) {
            DataLoader.load(InvpInvLevelSubmitOpTest.class.getResourceAsStream("/kd/scmc/invp/operations/" + f + ".json"));
        }
    }

    @AfterAll
    static void disableFactor() {
        DB.execute(DBRoute.of("scm"), "UPDATE T_INVP_LEVELFACTOR SET FENABLE = ? WHERE FID = ?", new Object[] { false, 1900081L });
    }

    /**
     * Keys are passed through as given; ids written as long literals are boxed to Long.
     */
    static OperationResult submit(Object... pks) {
        return OperationServiceHelper.executeOperate("submit", "invp_invlevel", pks, OperateOption.create());
    }

    @Test
    void submitOfAReorderLevelClearsMaxAndMin() {
        // A single valid record, so the result must be a success with no messages.
        OperationResult r = submit(1900201L);
        assertTrue(r.isSuccess(), r.getAllErrorOrValidateInfo() + " " + r.getMessage());
        DynamicObject level = BusinessDataServiceHelper.loadSingle(1900201L, "invp_invlevel");
        // Submit moves the status to "B"; max and min are cleared to zero, while ecobatch keeps
        // its stored 120.
        assertEquals("B", level.getString("status"));
        assertEquals(0, level.getBigDecimal("max").compareTo(BigDecimal.ZERO));
        assertEquals(0, level.getBigDecimal("min").compareTo(BigDecimal.ZERO));
        assertEquals(0, level.getBigDecimal("ecobatch").compareTo(new BigDecimal(120)));
    }

    @Test
    void validatorGivesEachRuleItsMessage() {
        // Twelve records submitted in one call, each built to break a different rule.
        OperationResult r = submit(1900202L, 1900203L, 1900204L, 1900205L, 1900206L, 1900207L, 1900208L, 1900209L,
                1900210L, 1900211L, 1900212L, 1900213L);
        Map<Long, List<String>> m = new TreeMap<>();
        for (IOperateInfo i : r.getAllErrorOrValidateInfo()) {
            // getPkValue is cast through Number to long so the map keys match the long literals
            // below; the TreeMap keeps records in id order, which makes the failure text easier to
            // read.
            m.computeIfAbsent(((Number) i.getPkValue()).longValue(), k -> new ArrayList<>()).add(i.getMessage());
        }
        // Each expected value is a one-element list, so a record that also broke a second rule
        // would fail the check.
        assertEquals(List.of("请填写：“仓库”。"), m.get(1900202L));
        assertEquals(List.of("物料分类不在对应的物料分类标准下，请检查数据。"), m.get(1900203L));
        assertEquals(List.of("业务组织无对应仓库的使用权限，请检查数据。"), m.get(1900204L));
        assertEquals(List.of("业务组织无对应物料的使用权限，请检查数据。"), m.get(1900205L));
        assertEquals(List.of("物料不在对应的物料分类下，请检查数据。"), m.get(1900206L));
        assertEquals(List.of("经济批量必须大于或等于再订货点。"), m.get(1900207L));
        assertEquals(List.of("最大库存必须大于或等于最小库存。"), m.get(1900208L));
        assertEquals(List.of("补货周期类型=周，范围为星期一~星期日。"), m.get(1900209L));
        assertEquals(List.of("补货周期类型=月，范围为1~28。"), m.get(1900210L));
        assertEquals(List.of("字段“安全库存”值需要大于0，小于999999999。"), m.get(1900211L));
        assertEquals(List.of("请填写：“计划员”。"), m.get(1900212L));
        assertEquals(List.of("补货周期类型=月，范围为1~28。"), m.get(1900213L)); // a weekly day code on a monthly level
        // Twelve keys prove that every record produced a message and no unexpected key appeared.
        assertEquals(12, m.size(), m.toString());
        // A record refused by the validator keeps status "A" in storage.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(1900207L, "invp_invlevel").getString("status"));
    }
}
