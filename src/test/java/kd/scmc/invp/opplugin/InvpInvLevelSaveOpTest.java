/*
 * Loads base data, level factors and inventory-level records once for the class, then runs "save"
 * on invp_invlevel through the operation service. One test checks that fields stored as zero come
 * back derived while entered values are kept. The other checks that the validator reports each
 * broken rule. After all tests, level factor 1900081 is switched off directly in the scm database.
 */
package kd.scmc.invp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.data.DataLoader;

/** invp_invlevel save: InvpInvLevelSaveOp derives the fields left at zero; InvpInvLevelSaveValidator. */
class InvpInvLevelSaveOpTest {

    @BeforeAll
    static void load() throws Exception {
        // The three fixture files load in this order, each from the operations resource folder.
        for (String f : new String[] { "basedata", "levelfactor", "invlevel-save" }) {
            DataLoader.load(InvpInvLevelSaveOpTest.class.getResourceAsStream("/kd/scmc/invp/operations/" + f + ".json"));
        }
    }

    @AfterAll
    static void disableFactor() {
        // Written with plain SQL after every test in the class has run, so it bypasses the save
        // operation under test.
        DB.execute(DBRoute.of("scm"), "UPDATE T_INVP_LEVELFACTOR SET FENABLE = ? WHERE FID = ?", new Object[] { false, 1900081L });
    }

    static OperationResult save(long... ids) {
        // Boxes the long ids into an Object array, the form executeOperate takes for primary keys.
        Object[] pks = java.util.Arrays.stream(ids).boxed().toArray();
        return OperationServiceHelper.executeOperate("save", "invp_invlevel", pks, OperateOption.create());
    }

    static List<String> messages(OperationResult r) {
        // Reduces every error and validation info to its message text, so tests can match with
        // contains and print the full list on failure.
        return r.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
    }

    static void assertNumber(String expected, DynamicObject o, String key) {
        // Compares with compareTo rather than equals, so "5" matches a stored 5.0000 whatever its
        // scale; the failure text shows the actual value.
        assertEquals(0, new BigDecimal(expected).compareTo(o.getBigDecimal(key)), key + " = " + o.getBigDecimal(key));
    }

    @Test
    void saveDerivesTheFieldsLeftAtZeroAndKeepsEnteredOnes() {
        OperationResult r = save(1900101L, 1900102L, 1900103L);
        assertTrue(r.isSuccess(), messages(r) + " " + r.getMessage());

        DynamicObject periodic = BusinessDataServiceHelper.loadSingle(1900101L, "invp_invlevel");
        // supply day Wednesday (3): days to the next Wednesday, then a full week to the one after
        int orderPeriod = Math.floorMod(3 - LocalDate.now().getDayOfWeek().getValue(), 7) + 7;
        assertNumber("5", periodic, "leadtime");
        assertNumber(String.valueOf(orderPeriod), periodic, "orderperiod");
        assertNumber("15", periodic, "urgentinvdays");
        // Target days are the urgent days plus the order period, e.g. 15 + 12 = 27 on a Friday;
        // the expected value shifts with the run date.
        assertNumber(String.valueOf(15 + orderPeriod), periodic, "tgtinvdays");

        // Record 1900102 was stored with reorder at zero and comes back with 150 derived.
        assertNumber("150", BusinessDataServiceHelper.loadSingle(1900102L, "invp_invlevel"), "reorder");
        DynamicObject entered = BusinessDataServiceHelper.loadSingle(1900103L, "invp_invlevel");
        // Record 1900103 had lead time and reorder entered, so save keeps 4 and 99 rather than
        // deriving them.
        assertNumber("4", entered, "leadtime");
        assertNumber("99", entered, "reorder");
    }

    @Test
    void validatorRefusesASubmittedLevelAndNamesEveryRequiredFieldLeftEmpty() {
        OperationResult r = save(1900104L, 1900105L);
        // One bad record makes the whole save fail; the messages of both records are collected
        // together.
        assertFalse(r.isSuccess());
        List<String> m = messages(r);
        // Record 1900104 is already submitted; the expected message says only staged data can be
        // saved.
        assertTrue(m.contains("只有暂存的数据才能保存。"), m.toString());
        // dimension field by dimension name, shown must-input factor field by key; the hidden one is not required
        assertTrue(m.contains("请按要求填写\"物料\",\"planner\"。"), m.toString());
    }
}
