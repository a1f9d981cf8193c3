/*
 * Loads base data and safe-stock records, then runs "save" on invp_safestock_record. The first
 * test reads back two valid records and checks the safe stock days and the dimension key column
 * against BalKeyHelper.calKeyStr, fed the record's dimension ids. The second test saves seven
 * records, each meant to break one rule, and checks the messages grouped by primary key.
 */
package kd.scmc.invp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.data.DataLoader;
import kd.scmc.invp.common.helper.BalKeyHelper;

/** invp_safestock_record save: InvpSafeStockRecSaveOp with InvpSafeStockRecSaveValidator. */
class InvpSafeStockRecSaveOpTest {

    @BeforeAll
    static void load() throws Exception {
        for (String f : new String[] { "basedata", "safestock-record" }) {
            DataLoader.load(InvpSafeStockRecSaveOpTest.class.getResourceAsStream("/kd/scmc/invp/operations/" + f + ".json"));
        }
    }

    static OperationResult save(Object... pks) {
        return OperationServiceHelper.executeOperate("save", "invp_safestock_record", pks, OperateOption.create());
    }

    @Test
    void saveWorksOutSafeStockDaysAndTheDimensionKey() {
        // Both records are valid, so the save must succeed as a whole.
        OperationResult r = save(1900301L, 1900309L);
        assertTrue(r.isSuccess(), r.getAllErrorOrValidateInfo() + " " + r.getMessage());
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(1900301L, "invp_safestock_record");
        // setScale(2) with no rounding mode throws if digits beyond two decimals are non-zero, so
        // this also checks the stored value has at most two significant decimals.
        assertEquals(new BigDecimal("33.33"), rec.getBigDecimal("safestockdays").setScale(2));
        // the key the safe-stock calculation gives the same dimension values (ids)
        assertEquals(BalKeyHelper.calKeyStr(Map.of("bos_org", 1900001L, "bd_material", 1900041L, "bd_warehouse", 1900061L)),
                rec.getString("keycol"));
        // no daily consumption: no safe stock days
        DynamicObject noConsumption = BusinessDataServiceHelper.loadSingle(1900309L, "invp_safestock_record");
        // signum compares to zero at any scale.
        assertEquals(0, noConsumption.getBigDecimal("safestockdays").signum());
        // This record's key is built from org and material only, with no warehouse entry.
        assertEquals(BalKeyHelper.calKeyStr(Map.of("bos_org", 1900001L, "bd_material", 1900041L)), noConsumption.getString("keycol"));
    }

    @Test
    void validatorGivesEachRuleItsMessage() {
        // Seven records, each meant to break one rule.
        OperationResult r = save(1900302L, 1900303L, 1900304L, 1900305L, 1900306L, 1900307L, 1900308L);
        Map<Long, List<String>> m = new TreeMap<>();
        for (IOperateInfo i : r.getAllErrorOrValidateInfo()) {
            m.computeIfAbsent(((Number) i.getPkValue()).longValue(), k -> new ArrayList<>()).add(i.getMessage());
        }
        // Every message from this validator ends in a newline, so the expected strings include it.
        assertEquals(List.of("请录入“业务组织”。\n"), m.get(1900302L));
        assertEquals(List.of("请录入“库存水位维度”。\n"), m.get(1900303L));
        assertEquals(List.of("请录入“仓库”。\n"), m.get(1900304L));
        assertEquals(List.of("编码为“H9-ORG1”的业务组织没有编码为“H9-MAT2”的物料的使用权限。\n"), m.get(1900305L));
        assertEquals(List.of("编码为“H9-ORG1”的业务组织没有编码为“H9-GRP2”的物料分类的使用权限。\n"), m.get(1900306L));
        assertEquals(List.of("引入失败，库存水位维度与维度项“仓库”不匹配。\n"), m.get(1900307L));
        assertEquals(List.of("编码为“H9-ORG1”的业务组织没有编码为“H9-WH2”的仓库的使用权限。\n"), m.get(1900308L));
        // Seven keys prove that each record reported and nothing else did.
        assertEquals(7, m.size(), m.toString());
        // A record refused by the validator gets no key column written; blank covers both null and
        // empty.
        assertTrue(StringUtils.isBlank(BusinessDataServiceHelper.loadSingle(1900305L, "invp_safestock_record").getString("keycol")));
    }
}
