/*
 * Drives the safe-stock scheme form through the runner against data loaded from a JSON resource,
 * and checks the text trace of each session. The tests create, save and reopen a scheme, using the
 * primary key read from the save trace to start a second session. They also change the dimension
 * behind a confirmation, keep planner and plan group mutually exclusive, and check lookup filters
 * and the values written back by picker dialogs. Lastly they cover when manual calculation is
 * enabled. After all tests, the preset level-factor records are disabled again so they do not
 * affect other test classes.
 */
package kd.scmc.invp.formplugin;

import static kd.scmc.invp.formplugin.RunnerOutput.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.stub.data.DataLoader;
import kd.bos.stub.runner.Runner;

/** The safe-stock scheme form (InvpSafeStockSchemeEditPlugin on InvpFactorTplEditPlugin) driven through the runner. */
class InvpSafeStockSchemeEditPluginTest {

    @BeforeAll
    static void load() throws Exception {
        // Loads once before all tests, so every test here reads the same orgs, dimensions,
        // mappings, planners and models referred to by id.
        DataLoader.load(InvpSafeStockSchemeEditPluginTest.class.getResourceAsStream("/kd/scmc/invp/formplugin/scheme-forms.json"));
    }

    /** The plug-ins' preset level-factor records would also lay out other tests' inventory levels: switched off after. */
    @AfterAll
    static void disableFactors() {
        // Only the three listed ids are switched off; any other enabled level-factor record is
        // left as it is. This load takes an inline JSON string instead of a resource stream.
        DataLoader.load("{\"invp_levelfactor\": [{\"id\": 1763871355096684544, \"enable\": false},"
                + " {\"id\": 1763898510471735296, \"enable\": false}, {\"id\": 1763869143305945088, \"enable\": false}]}");
    }

    static String run(String... lines) {
        // Every script starts as context 1 2300001, so lookups filtered by org see org 2300001
        // unless a script sets another.
        return Runner.run("context 1 2300001\n" + String.join("\n", lines));
    }

    @Test
    void newSchemeIsFilledSavedAndReopened() {
        // Builds a scheme from a blank form. It picks a dimension and filters the selection rule,
        // answers the service-level and inventory-level-column pickers through return, and saves.
        String out = run("form invp_safestock_scheme", "set number \"SSS2302\"", "set createorg 2300001", "set mainplantype A",
                "set dimension 2300011", "show selectrule",
                "filter selectrule {\"filterRow\":[{\"fieldName\":\"bd_warehouse.number\",\"compareType\":\"=\",\"value\":[\"W2301\"]}]}",
                "click servicelevel", "return [2300051]", "click invlevelcol", "return \"safeinv\"", "do save");
        // Manual calculation is disabled on the unsaved form and enabled after save. Dimension
        // 2300011 presets mapping 2300041. The service-level picker result 2300051 fills both the
        // level and its coefficient. For plan type A, the column tree offers three nodes, and
        // picking safeinv fills both the sign and the display name.
        has(out, "enabled false: manualcalculate",
                "value demmapping = {2300041 MC2301}",
                "selectrule: invp_invlevel columns [bd_materialgroup.number, bd_materialgroup.name, bd_warehouse.number, bd_warehouse.name], condition []",
                "value servicelevel = 95.45", "value coefficient = 1.6906",
                "the tree offers [leadtime, safeinv, reorder]", "value invlevelcolsign = safeinv", "value invlevelcol = 安全库存",
                "value selectruleformula_tag = bd_warehouse.number = 'W2301'", "operation save: success",
                "enabled true: manualcalculate");
        // The save trace lists the new primary key as pks [n]; the first match is taken as the
        // scheme to reopen.
        Matcher pk = Pattern.compile("pks \\[(\\d+)\\]").matcher(out);
        assertTrue(pk.find(), out);
        // Reopening checks that the condition, service level, coefficient and column sign were
        // stored. A new material-group filter then rewrites the formula tag before submit.
        String reopened = run("form invp_safestock_scheme " + pk.group(1), "show servicelevel coefficient invlevelcolsign selectrule",
                "filter selectrule {\"filterRow\":[{\"fieldName\":\"bd_materialgroup.number\",\"compareType\":\"in\",\"value\":[\"MG2301\",\"MG2302\"]}]}",
                "do submit");
        has(reopened, "condition [bd_warehouse.number = [W2301]]", "servicelevel = 95.45",
                "coefficient = 1.6906", "invlevelcolsign = safeinv",
                "value selectruleformula_tag = bd_materialgroup.number in ('MG2301', 'MG2302')", "operation submit: success");
        // A scheme that has been saved must open with manual calculation enabled.
        assertFalse(reopened.contains("enabled false: manualcalculate"), reopened);
    }

    @Test
    void dimensionChangeAsksAndResetsOrPutsTheOldOneBack() {
        // Scheme 2300101 holds dimension 2300011 with a warehouse condition. The first switch to
        // 2300012 is cancelled and the second is confirmed. Finally the mapping lookup is opened
        // and the scheme saved.
        String out = run("form invp_safestock_scheme 2300101", "show selectrule", "set dimension 2300012", "answer no",
                "show dimension demmapping selectrule", "set dimension 2300012", "answer yes", "show dimension demmapping selectrule",
                "f7 demmapping", "do save", "show selectruleformula_tag");
        // Cancel puts dimension 2300011 back and keeps the mapping and condition. Yes clears the
        // stored rule JSON and formula, rebuilds the rule columns for material and warehouse, and
        // presets mapping 2300043. After saving, the formula tag is empty.
        has(out, "selectrule: invp_invlevel columns [bd_materialgroup.number, bd_materialgroup.name, bd_warehouse.number, bd_warehouse.name], condition [bd_warehouse.number = [W2301]]",
                "confirm [dimension] 库存水位维度切换，将清空计划范围过滤条件和匹配维度映射，是否确认切换？",
                "answered Cancel to dimension\n  value dimension = {2300011 DIM2301 组织+仓库+分类}",
                "demmapping = {2300041 MC2301}\n  selectrule: invp_invlevel columns [bd_materialgroup.number, bd_materialgroup.name, bd_warehouse.number, bd_warehouse.name], condition [bd_warehouse.number = [W2301]]\n> set dimension",
                "answered Yes to dimension\n  value selectrulejson_tag = null\n  value selectruleformula_tag = null",
                "selectrule: invp_invlevel columns [bd_material.number, bd_material.name, bd_warehouse.number, bd_warehouse.name], condition []",
                "value demmapping = {2300043 MC2303}", "2300043 MC2303\n", "selectruleformula_tag = \n");
        // only the enabled preset mapping whose fields equal the dimension's is preset; the lookup offers both directions
        String lookup = run("form invp_safestock_scheme", "f7 demmapping", "set dimension 2300011", "f7 demmapping");
        // Without a dimension the mapping lookup is refused with a tip. After dimension 2300011,
        // mapping 2300041 is preset and 2300042 is also offered.
        has(lookup, "tip: 请先录入库存水位维度。", "lookup cancelled", "value demmapping = {2300041 MC2301}", "2300042 MC2302\n");
        // Mappings 2300044 and 2300045, and any id from the 2400000 range, must never be offered
        // for this dimension.
        assertFalse(lookup.contains("2300044 MC2304") || lookup.contains("2300045 MC2305") || lookup.contains("2400041"), lookup);
    }

    @Test
    void plannerAndPlanGroupExcludeEachOtherAndLookupsAreFiltered() {
        // Setting a plan group while planners are chosen asks first. No keeps the planners, yes
        // clears them, and the reverse order clears the groups. The selection-rule lookups then
        // run with and without a business org.
        String out = run("form invp_safestock_scheme", "set planner [2300021]", "set plangroup [2300031]", "answer no",
                "show planner plangroup", "set plangroup [2300031]", "answer yes", "show planner plangroup",
                "set planner [2300021]", "answer yes", "show planner plangroup",
                "f7 planner", "f7 plangroup", "set dimension 2300012", "f7 selectrule.bd_material.number", "set bosorg [2300001]",
                "f7 selectrule.bd_material.number", "f7 selectrule.bd_warehouse.number", "f7 selectrule.bd_materialgroup.number");
        // Planner lookups keep operators of plan-group type JHZ that are not invalid, and
        // plan-group lookups keep enabled JHZ groups. Without a business org the material lookup
        // asks for one.
        has(out, "confirm [plangroup] 确定要依据计划组确认计划范围吗？此操作将清空计划员的信息。",
                "answered Cancel to plangroup\n  value plangroup = []",
                "planner = [{2300021 P2301 计划员甲}]\n  plangroup = []\n> set plangroup",
                "answered Yes to plangroup\n  value planner = []",
                "confirm [planner] 确定要依据计划员确认计划范围吗？此操作将清空计划组的信息。",
                "answered Yes to planner\n  value plangroup = []",
                "lookup bd_operator filters [opergrptype = 'JHZ' AND (invalid = '0')]", "2300021 P2301 计划员甲\n",
                "lookup bd_operatorgroup filters [operatorgrouptype = 'JHZ' AND (enable = '1')]", "2300031 G2301 计划组甲\n",
                "tip: 请先录入业务组织。", "2300071 M2301 物料一\n", "2300081 W2301 仓库一\n", "2300091 MG2301 分类一\n");
        // Each id here is expected to be filtered out by some lookup; the loop names the first one
        // that appears.
        for (String no : new String[] {"2300022", "2300023", "2300032", "2300033", "2300072", "2300073", "2300082", "2300092"}) {
            assertFalse(out.contains(no), no + " offered in\n" + out);
        }
    }

    @Test
    void schemeFieldsFollowTheirPickersAndManualCalculateWaitsForSave() {
        // Exercises the service-level picker and clearing it, lookups before and after the
        // creating org, the column picker under plan types D and A, non-leaf and cleared picks,
        // then save and copy.
        String out = run("form invp_safestock_scheme", "click servicelevel", "return [2300052]", "set servicelevel \"\"",
                "f7 invlevel", "f7 consumptionmodel", "set createorg 2300001", "f7 invlevel", "f7 consumptionmodel",
                "set mainplantype D", "click invlevelcol", "return \"safeinvdays\"", "set mainplantype A", "click invlevelcol",
                "return \"billhead\"", "click invlevelcol", "return \"leadtime\"", "set invlevelcol \"\"",
                "click invlevelcol", "return \"reorder\"", "show invlevelcol invlevelcolsign",
                "set number \"SSS2303\"", "do save", "do copy");
        // Picker 2300052 gives 99.00 and coefficient 2.3263, and clearing the level resets the
        // coefficient to 0. Inventory-level and consumption-model lookups ask for the plan org
        // first. Plan type D offers only safeinvdays. Going back to A clears the column and sign,
        // the billhead node is passed on but sets nothing, and a copy disables manual calculation
        // again.
        has(out, "value servicelevel = 99.00", "value coefficient = 2.3263", "value servicelevel = \n  value coefficient = 0",
                "> f7 invlevel\n  tip: 请先录入计划组织。\n  lookup cancelled", "> f7 consumptionmodel\n  tip: 请先录入计划组织。\n  lookup cancelled",
                "lookup invp_invlevel filters [(createorg IN (2300001) OR (createorg = 0)) AND (enable = '1')]", "2400071 L2401\n",
                "lookup invp_model_register filters [businessentity = 'invp_safestock_model' AND (enable = '1')",
                "2300061 MR2301 安全库存模型一\n", "the tree offers [safeinvdays]",
                "value mainplantype = A\n  value invlevelcol = null\n  value invlevelcolsign = null",
                "closedCallBack invlevelcol with billhead\n> click", "value invlevelcol = 提前期",
                "value invlevelcol = \n  value invlevelcolsign = null", "invlevelcol = 再订货点\n  invlevelcolsign = reorder",
                "enabled true: manualcalculate", "copied into a new record\n  enabled false: manualcalculate");
        // Only model MR2301 and levels of org 2300001 or org 0 may be listed, so the other models
        // and levels must not appear anywhere in the trace.
        assertFalse(out.contains("MR2302") || out.contains("MR2303") || out.contains("MR2401") || out.contains("L2402") || out.contains("L2403"), out);
    }
}
