/*
 * Drives the plan scheme form and its condition-setup child form through the runner with data
 * loaded from a resource, and checks the trace in order or within one section. The run helper
 * takes the org, so each test chooses the context under which defaults such as the creating org
 * and algorithm config are filled. One test saves a scheme, reads its key from the trace and
 * reopens it to check the stored filters. The others cover how the dimension drives mappings and
 * filter columns, and how orgs, planners and models rebuild the entry grids. They also cover
 * picker results, condition and conversion-rule lookups, and cancelled edits.
 */
package kd.scmc.invp.formplugin;

import static kd.scmc.invp.formplugin.RunnerOutput.inOrder;
import static kd.scmc.invp.formplugin.RunnerOutput.section;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.stub.data.DataLoader;
import kd.bos.stub.runner.Runner;

/** The plan scheme form (invp_scheme, InvpSchemeEditPlugin) and its condition setup (ConditionSetupEditPlugin), driven through the runner. */
class InvpSchemeEditPluginTest {

    @BeforeAll
    static void load() throws Exception {
        // Loaded once for the class; every org, dimension, mapping, model, planner and rule id in
        // the scripts must be present here.
        DataLoader.load(InvpSchemeEditPluginTest.class.getResourceAsStream("/kd/scmc/invp/formplugin/scheme.json"));
    }

    static String run(String org, String script) {
        // Unlike the other runner tests, the script is one string with its own newlines, and only
        // the org part of the context varies between tests.
        return Runner.run("context 21000 " + org + "\n" + script);
    }

    @Test
    void newSchemeIsFilledSavedAndReopened() {
        // Builds a scheme under org 2100001. It sets the dimension, a business org and both
        // models, adds an output row, fills its condition through the condition-setup form,
        // filters the inventory-level grid, and saves.
        String out = run("2100001", "form invp_scheme\nset number \"H11-MAIN\"\nset name \"主路径\"\nset dimension 2100101\nshow filtergridap\n"
                + "set bosorg [2100002]\nset demandmodel 2100401\nset supplymodel 2100402\naddrow outputparamentry\n"
                + "click filtercondition\nfilter filtergridap {\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"like\",\"value\":[\"PA\"]}]}\n"
                + "click btnok\nfilter filtergridap {\"filterRow\":[{\"fieldName\":\"bd_material.number\",\"compareType\":\"=\",\"value\":[\"H11-M1\"]}]}\n"
                + "do save");
        // The creating org and the first demand-priority row come from defaults. The dimension
        // fills both mappings and the grid columns. The business org creates the org entry, and
        // the two models fill the demand, supply and adjust rows. The condition-setup result is
        // shown on the output row as text, and the grid filter is kept as JSON in
        // invlevelfilter_tag.
        inOrder(out, "value createorg = {2100001 H11-PLAN 计划组织}", "value demprientry[0].demandentity = {invp_demand_model",
                "value demprientry[0].demcolsign = demanddate", "value demprientry[0].demcolname = 需求日期",
                "value algorithmplan = {2100301 H11-ALGO1 算法一}",
                "value demtolevelmapping = {2100201 H11-D2L-OM}", "value suptodemmapping = {2100202 H11-S2D-OM}",
                "filtergridap: invp_invlevel columns [bd_material.number, bd_material.name], condition []",
                "value orgparamentry[0].entrydemandorg = {2100002 H11-ORG2",
                "value planadvicemap = {2100501 H11-MAP-ADV}", "value demandparamentry[1].demandsrc = {pm_purapplybill",
                "value supparamentry[0].supplydatasrc = {im_inv_realbalance", "value supadjustentry[1].entitytype = {pm_purorderbill",
                "[invp_conditionsetup] opened form invp_conditionsetup", "[invp_conditionsetup] closed",
                "value outputparamentry[0].filtercondition = 单据编号 like PA",
                "value invlevelfilter_tag = {\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"bd_material.number\"",
                "operation save: success");
        // The save trace reports the new key as pks [n]; the first match is the scheme reopened
        // below.
        Matcher m = Pattern.compile("pks \\[(\\d+)]").matcher(out);
        assertTrue(m.find(), out);
        // Reopens the saved scheme, checks the restored grid condition, and opens row 0's
        // condition again so the stored plan-advice filter comes back through the child form.
        String again = run("2100001", "form invp_scheme " + m.group(1) + "\nshow filtergridap\naddrow outputparamentry\n"
                + "click filtercondition 0\nshow filtergridap\nclick btnok");
        // The child form lists plan-advice columns with the saved billno condition, and btnok
        // hands the filter JSON back through closedCallBack.
        inOrder(again, "filtergridap: invp_invlevel columns [bd_material.number, bd_material.name], condition [bd_material.number = [H11-M1]]",
                "filtergridap: invp_plan_advice columns [billno, status, plancalnum, planscheme.number", "condition [billno like [PA]]",
                "closedCallBack invp_conditionsetup with {filter={\"filterRow\":[{\"compareType\":\"like\",\"fieldName\":\"billno\"");
    }

    @Test
    void defaultsAndDimensionFollowTheOrgAndTheMappings() {
        // Runs under org 2100003. It opens the mapping lookups before any dimension, sets
        // dimension 2100102 and filters on a warehouse, cancels and then confirms a switch to
        // 2100103, retries the lookups, and submits with a new warehouse filter.
        String out = run("2100003", "form invp_scheme\nf7 demtolevelmapping\nf7 suptodemmapping\nset dimension 2100102\nshow filtergridap\n"
                + "filter filtergridap {\"filterRow\":[{\"fieldName\":\"bd_warehouse.number\",\"compareType\":\"=\",\"value\":[\"W1\"]}]}\n"
                + "set dimension 2100103\nanswer no\nset dimension 2100103\nanswer yes\nshow filtergridap\n"
                + "f7 demtolevelmapping\nf7 suptodemmapping\nset number \"H11-SUB\"\n"
                + "filter filtergridap {\"filterRow\":[{\"fieldName\":\"bd_warehouse.number\",\"compareType\":\"=\",\"value\":[\"W2\"]}]}\ndo submit");
        // Only the output of opening the form is examined here, so later lines cannot satisfy or
        // break these checks.
        String open = section(out, "form invp_scheme");
        assertTrue(open.contains("value createorg = {2100003 H11-ORG3"), open);
        assertFalse(open.contains("algorithmplan"), open); // two audited configs: none is chosen
        // Dimension 2100102 fills both mappings and a six-column grid. The switch to 2100103 asks
        // first, and no keeps 2100102, while yes clears both mappings and narrows the grid to
        // warehouse columns. The mapping lookups then get a condition that lets no row through, as
        // the 0 records show.
        inOrder(out, "> f7 demtolevelmapping", "tip: 请先录入库存水位维度。", "lookup cancelled",
                "> f7 suptodemmapping", "tip: 请先录入库存水位维度。", "lookup cancelled",
                "> set dimension 2100102", "value demtolevelmapping = {2100203 H11-D2L-OGW}",
                "value suptodemmapping = {2100204 H11-S2D-OMW}",
                "filtergridap: invp_invlevel columns [bd_materialgroupstandard.number, bd_materialgroupstandard.name, "
                        + "bd_materialgroup.number, bd_materialgroup.name, bd_warehouse.number, bd_warehouse.name], condition []",
                "> set dimension 2100103", "confirm [dimension] 库存水位维度切换，将清空计划范围过滤条件，是否确认切换？",
                "> answer no", "value dimension = {2100102", "> set dimension 2100103", "confirm [dimension]", "> answer yes",
                "value demtolevelmapping = null", "value suptodemmapping = null",
                "filtergridap: invp_invlevel columns [bd_warehouse.number, bd_warehouse.name], condition []",
                "> f7 demtolevelmapping", "1 != '1']", "0 records", "> f7 suptodemmapping", "1 != '1']", "0 records",
                "value invlevelfilter_tag = {\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"bd_warehouse.number\"", "operation submit: success");
    }

    @Test
    void orgsPlannersAndModelsRebuildTheEntries() {
        // Adds two business orgs and checks lookups per org row. It then switches planners and
        // plan groups, narrows the business orgs, tries to move the realtime-balance supply row,
        // clears and resets the models and the creating org, and reopens the model and algorithm
        // lookups.
        String out = run("2100001", "form invp_scheme\nset bosorg [2100002,2100003]\nf7 entrydemandorg 0\nf7 entrysupplypolicy 1\n"
                + "set entrysupplypolicy 2100702 1\nset entrydemandorg 2100002 1\nset entrydemandorg null 1\nf7 entrysupplypolicy 1\n"
                + "f7 planner\nset planner [2100811]\nset plangroup [2100801]\nanswer no\nset plangroup [2100801]\nanswer yes\n"
                + "set bosorg [2100003]\nanswer no\nset bosorg [2100003]\nanswer yes\n"
                + "set supplymodel 2100402\ndo moveentrydown\nclick supparamentry 1\ndo moveentryup\nset supplymodel null\n"
                + "set demandmodel 2100401\nset demandmodel null\nset createorg null\nf7 algorithmplan\nf7 demandmodel\n"
                + "set createorg 2100001\nf7 demandmodel\nf7 algorithmplan");
        // An org row's demand-org lookup excludes orgs used by other rows, and its supply policy
        // is limited to its own enabled demand org. Changing the demand org clears the policy, and
        // a cleared demand org makes the policy lookup refuse. Narrowing the business orgs
        // rebuilds the org rows after confirmation. Clearing a model deletes its entry rows, and
        // the demand model also takes planadvicemap with it.
        inOrder(out, "value orgparamentry[0].entrydemandorg = {2100002", "value orgparamentry[1].entrydemandorg = {2100003",
                "> f7 entrydemandorg 0", "filters [id NOT IN (2100003)]",
                "> f7 entrysupplypolicy 1", "demandorgunit.id = 2100003 AND (enable = '1')", "2100702 H11-SP3", "1 records",
                "> set entrydemandorg 2100002 1", "value orgparamentry[1].entrysupplypolicy = null",
                "> f7 entrysupplypolicy 1", "tip: 组织信息第2行，请先填写需求组织。", "lookup cancelled",
                "> f7 planner", "operatorgrpid IN (2100801,2100802) AND (invalid = false)", "2100811 H11-P1", "2100813 H11-P3", "2 records",
                "confirm [plangroup] 确定要依据计划组确认计划范围吗？此操作将清空计划员的信息。", "> answer no", "value plangroup = []",
                "> answer yes", "value planner = []",
                "> set bosorg [2100003]", "confirm [bosorg] 修改业务组织，将清空组织信息分录，是否确认修改？", "> answer no",
                "value bosorg = [{2100002 H11-ORG2 需求组织二}, {2100003 H11-ORG3 需求组织三}]", "> answer yes",
                "rows deleted orgparamentry (2)", "value orgparamentry[0].entrydemandorg = {2100003", "value plangroup = []",
                "value supparamentry[0].supplydatasrc = {im_inv_realbalance", "value supparamentry[1].supplydatasrc = {pm_purorderbill",
                "tip: 下移失败，即时库存余额表的供应优先级最高。", "operation moveentrydown cancelled",
                "tip: 上移失败，即时库存余额表的供应优先级最高。", "operation moveentryup cancelled",
                "> set supplymodel null", "rows deleted supparamentry (2)", "rows deleted supadjustentry (2)",
                "> set demandmodel null", "rows deleted demandparamentry (2)", "value planadvicemap = null",
                "> f7 algorithmplan", "tip: 请先录入计划组织。", "> f7 demandmodel", "tip: 请先录入计划组织。",
                "> f7 demandmodel", "2100401 H11-DM", "2100403 H11-DM-NOOUT", "2 records",
                "> f7 algorithmplan", "status = 'C'", "2100301 H11-ALGO1", "1 records");
        // The planner lookup offers only planners of plan groups 2100801 and 2100802 that are not
        // invalid, so 2100812 must be absent from that section.
        assertFalse(section(out, "f7 planner").contains("2100812"), out);
    }

    /**
     * Covers the demand-column picker, an output union column, the output condition and
     * conversion-rule lookup across demand models and target bills, and viewing a rule read-only.
     * It then runs grid lookups under org 2100002, plan-type row edits, and a demand entity
     * without metadata.
     */
    @Test
    void pickersConditionsAndLookups() {
        String out = run("2100001", "form invp_scheme\nclick demcolname\nreturn \"qty\"\nclick demcolname\nreturn \"invp_demand_model\"\n"
                + "addrow demprientry\nset demcolname \"\" 0\naddrow outputresentry\nclick unioncolname\nreturn \"material\"\n"
                + "addrow outputparamentry\nclick filtercondition\nf7 autoputbotp\nset demandmodel 2100403\nf7 autoputbotp\nclick filtercondition\n"
                + "set demandmodel 2100401\nf7 autoputbotp\nset targetputbill \"pm_purapplybill\"\nf7 autoputbotp\n"
                + "set autoputbotp 2100601\nset targetputbill \"pm_purorderbill\"\nset autoputbotp 2100602\nviewdetail autoputbotp\n"
                + "do save\nreturn\nset bosorg [2100002]\nf7 filtergridap.bd_material.number\nf7 filtergridap.bd_materialgroupstandard.number\n"
                + "addrow plantypeentry\nset autoupdateinvlevel true\nset calrule \"R1\"\nset plantype \"A\"\nset genfactorscheme true\n"
                + "set demandentity \"pm_purapplybill\" 0\nclick demcolname");
        // A leaf picks sign and name together, and clearing the name clears the sign. Demand model
        // H11-DM-NOOUT is refused because it has no output result type. The rule lookup needs a
        // target bill and matches plan advice to it, and changing the target clears the picked
        // rule. The viewed rule form cancels save. Autoupdateinvlevel and calrule edits are
        // cancelled until a plan type is set.
        inOrder(out, "> click demcolname", "the tree offers [org, materiel, baseunit, qty, demandwarehouse",
                "value demprientry[0].demcolsign = qty", "value demprientry[0].demcolname = 需求数量",
                "> click demcolname", "the tree offers [org, materiel, baseunit, demanddate, demandwarehouse",
                "> addrow demprientry", "value demprientry[1].demandentity = {invp_demand_model",
                "> set demcolname", "value demprientry[0].demcolsign = null",
                "value outputresentry[0].unionsrcentity = {invp_plan_advice",
                "value outputresentry[0].uniocolsign = entryentity.material", "value outputresentry[0].unioncolname = 物料",
                "> click filtercondition", "tip: 请先填写需求模型。", "> f7 autoputbotp", "tip: 请先填写需求模型。",
                "> f7 autoputbotp", "tip: 编码为H11-DM-NOOUT的需求模型,输出结果类型不能为空，请检查录入的需求模型数据。",
                "> click filtercondition", "tip: 编码为H11-DM-NOOUT的需求模型,输出结果类型不能为空，请检查录入的需求模型数据。",
                "> f7 autoputbotp", "tip: 请先选择投放生成目标单。",
                "> f7 autoputbotp", "sourceentitynumber = 'invp_plan_advice' AND (targetentitynumber = 'pm_purapplybill')",
                "2100601 H11-CR1", "1 records", "value outputparamentry[0].autoputbotp = null",
                "> viewdetail autoputbotp", "formId=botp_convertrule", "status=VIEW", "ruleId=2100602",
                "[botp_convertrule] opened form botp_convertrule (new) plug-ins [InvpConvertRuleLockEditPlugin]",
                "[botp_convertrule] tip: 转换规则只能查看，不能修改。", "[botp_convertrule] operation save cancelled",
                "> f7 filtergridap.bd_material.number", "enable = '1' AND (status = 'C'), createorg IN (2100002)", "2100901 H11-M1", "1 records",
                "> f7 filtergridap.bd_materialgroupstandard.number", "filters [enable = '1']",
                "> set autoupdateinvlevel", "tip: 请先录入”计划类型“。", "edit of autoupdateinvlevel cancelled",
                "> set calrule", "edit of calrule cancelled", "> set plantype", "value plantypeentry[0].genfactorscheme = true",
                "> click demcolname", "元数据demandentity实体不存在。");
        // Once the script reaches this return, every output after it must contain the word value
        // nowhere, so the check would also fail on a value line from any later command.
        assertFalse(section(out, "return \"invp_demand_model\"").contains("value"), out); // the entity node itself sets nothing
    }
}
