/*
 * Drives quick initialisation for one org end to end on loaded stub data. It checks which orgs the
 * plan view yields, then the pending init items and their status and creator. It then checks the
 * four model registers and the algorithm configuration with its ten ordered steps that
 * initInvPlanData creates. Finally it shows that a save refused by a validator surfaces as a
 * KDBizException and leaves no records for the refused org.
 */
package kd.scmc.invp.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.data.DataLoader;
import kd.bos.stub.data.Meta;
import kd.bos.stub.runtime.Session;
import kd.scmc.invp.common.enumeration.InitContextEnum;

/** Quick initialisation: plan-view orgs, pending init items, preset records from /quickinit-data. */
class InvpInitModelHelperTest {
    /**
     * ORG is the session org being initialised and USER the session user; both are expected back
     * as the creator and create org of the new records.
     */
    static final long ORG = 2000101L, USER = 2000201L;

    @Test
    void initialisesAnOrgFromThePreset() throws Exception {
        DataLoader.load(getClass().getResourceAsStream("/kd/scmc/invp/quickinit/init.json"));
        Session.set(USER, ORG);
        Set<Long> orgs = InvpInitModelHelper.getOrgIdsByPlanView();
        // ORG and 2000102 must be offered for initialisation while 2000103 must not; the actual
        // set is shown on failure.
        assertTrue(orgs.containsAll(Arrays.asList(ORG, 2000102L)) && !orgs.contains(2000103L), orgs.toString());

        InvpInitModelHelper.initConfigData(ORG);
        // initConfigData is called a second time on purpose, and the assertions below still expect
        // the first two items by modelitem to be A and B.
        InvpInitModelHelper.initConfigData(ORG);
        List<DynamicObject> items = new ArrayList<>(QueryServiceHelper.query("invp_init_model", "id,modelitem,initstatus,creator",
                new QFilter[] { new QFilter("org", "=", ORG) }, "modelitem"));
        // Items are sorted by modelitem, so index 0 is A and index 1 is B.
        assertEquals("A,B", items.get(0).getString("modelitem") + "," + items.get(1).getString("modelitem"));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject i : items) {
            assertEquals("B", i.getString("initstatus"));
            assertEquals(USER, i.getLong("creator"));
            ids.add(i.getLong("id"));
        }

        // Passing every InitContextEnum value initialises all contexts for the two item ids
        // collected above.
        InvpInitModelHelper.initInvPlanData(ORG, ids, Arrays.asList(InitContextEnum.values()));
        QFilter[] ofOrg = { new QFilter("org", "=", ORG) };
        DynamicObject[] models = BusinessDataServiceHelper.load("invp_model_register", "id", ofOrg);
        assertEquals(4, models.length);
        for (DynamicObject m : models) {
            // Each register must have a real id that equals its masterid, so it is its own master
            // record.
            assertTrue(m.getLong("id") > 0 && m.getLong("id") == m.getLong("masterid"));
            assertEquals(USER, m.getLong("creator_id"));
            assertEquals(ORG, m.getLong("createorg_id"));
        }
        DynamicObject[] configs = BusinessDataServiceHelper.load("invp_algoconfig", "id", ofOrg);
        assertEquals(1, configs.length);
        assertEquals("B", configs[0].getString("status"));
        List<String> steps = new ArrayList<>();
        for (DynamicObject e : configs[0].getDynamicObjectCollection("entryentity")) {
            DynamicObject algo = e.getDynamicObject("algorithm");
            assertEquals(ORG, algo.getLong("org_id"));
            assertEquals("B", algo.getString("status"));
            // Stripping the common package prefix leaves the step class suffix plus its algorithm
            // type, for example "Prepare" and 1 giving "Prepare1".
            steps.add(algo.getString("algoimpletcalss").replace("kd.scmc.invp.business.step.impl.InvPlan", "") + algo.getString("algotype"));
        }
        assertEquals("[Prepare1, InitCalendar1, GetMatRange1, GetDemandData2, GetSupplyData2, CalcPurDemand2, SaveProcessData3, "
                + "StorePlanAdvise3, UpdateInvLevel3, AutoOutPut3]", steps.toString());
        // After initialisation, the two items of the org have moved from status B to A.
        assertEquals(2, QueryServiceHelper.query("invp_init_model", "id",
                new QFilter[] { new QFilter("org", "=", ORG), new QFilter("initstatus", "=", "A") }).size());

        // a save refused by a validator comes back with its message
        JSONObject meta = Meta.raw("invp_model_register");
        // The raw metadata of invp_model_register gets a save operation whose only validator is
        // Refuse, so every save of a model register fails.
        meta.put("operations", JSONObject.parseObject("{\"save\":{\"type\":\"save\",\"validators\":[\"" + Refuse.class.getName() + "\"]}}"));
        try {
            KDBizException ex = assertThrows(KDBizException.class,
                    () -> InvpInitModelHelper.initInvPlanData(2000102L, ids, Arrays.asList(InitContextEnum.ResModule)));
            assertTrue(ex.getMessage().contains("模型注册") && ex.getMessage().contains("编码重复"), ex.getMessage());
        } finally {
            meta.remove("operations");
        }
        // The refused save for org 2000102 must leave no model register behind.
        assertFalse(Arrays.stream(BusinessDataServiceHelper.load("invp_model_register", "id",
                new QFilter[] { new QFilter("org", "=", 2000102L) })).findAny().isPresent());
    }

    /**
     * Adds the same error to every entity it validates, so any save that uses it is refused with
     * "编码重复".
     */
    public static class Refuse extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity e : dataEntities) {
                addErrorMessage(e, "编码重复");
            }
        }
    }
}
