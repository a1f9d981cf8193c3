/*
 * Drives the safe-stock record list and form through scripted runner sessions against data loaded
 * once from a JSON resource, and checks the text trace each session returns. Each test writes
 * commands (list, form, set, answer, f7, import, query), and run puts the same context line in
 * front of them. The scenarios cover creating and saving a record from a filtered list, and
 * opening a linked scheme. They also cover the org default, the field layout chosen by the
 * dimension, confirmations before clearing fields, group and standard consistency, the filters on
 * lookup fields and an import that goes through save.
 */
package kd.scmc.invp.formplugin;

import static kd.scmc.invp.formplugin.RunnerOutput.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.stub.data.DataLoader;
import kd.bos.stub.runner.Runner;

/** The safe-stock record list (InvpSafeStockRecordListPlugin) and form (InvpSafeStockRecEditPlugin) driven through the runner. */
class InvpSafeStockRecEditPluginTest {
    /**
     * Prefix the runner writes before lines raised inside the record form, so fragments that carry
     * it come from the form and not from the list or another form.
     */
    private static final String F = "[invp_safestock_record] ";

    @BeforeAll
    static void load() throws Exception {
        // Every id used in the scripts below, from orgs and dimensions to materials, warehouses
        // and the records opened by number, has to exist in this resource, which is loaded once
        // for all tests.
        DataLoader.load(InvpSafeStockRecEditPluginTest.class.getResourceAsStream("/kd/scmc/invp/formplugin/safestock-record.json"));
    }

    static String run(String... lines) {
        // Commands are joined with newlines into one script. A script can still issue its own
        // context line later, as the org-default test does with context 1 0.
        return Runner.run("context 1 2500001\n" + String.join("\n", lines));
    }

    @Test
    void newRecordFromTheListIsFilledAndSaved() {
        // Filters the list to the single org 2500002, creates a record from it, fills dimension,
        // material, warehouse and both quantities, saves, and then queries the stored row back by
        // its material.
        String out = run("list invp_safestock_record", "filter bos_org.id [2500002]", "do new", "set dimension 2500011",
                "set bd_material 2500042", "set bd_warehouse 2500062", "set safestock 100", "set consumeperday 3", "do save",
                "query invp_safestock_record bos_org,bd_material,bd_warehouse,safestockdays bd_material = 2500042");
        // Because only org 2500002 is filtered, the new record takes that org and not the list's
        // bizorg default 2500001. Worked days: safe stock 100 divided by 3 per day is 33.33,
        // rounded to two decimals, both on the form and in the stored row. With dimension 2500011,
        // material becomes required and the warehouse is shown.
        has(out, "filter bizorg defaults to [2500001]", F + "value bos_org = {2500002 O2502 库存组织二}",
                F + "visible false: bos_org, bd_material, bd_materialgroup, bd_materialgroupstandard, bd_warehouse",
                F + "required true: bd_material\n", F + "visible true: bd_warehouse\n",
                F + "value safestockdays = 33.33", F + "operation save: success",
                "bos_org=2500002, bd_material=2500042, bd_warehouse=2500062, safestockdays=33.33\n  1 rows");
        // Dimension 2500011 must not reveal the material group, and filling a blank new record
        // must raise no confirmation.
        assertFalse(out.contains("visible true: bd_materialgroup") || out.contains("confirm"), out);
    }

    @Test
    void listLinksTheSchemeAndDefaultsTheOrgOnlyForOneFilteredOrg() {
        // The first list follows the scheme link on its scheme_number column. The second list is
        // filtered to two orgs before a new record is created.
        String out = run("list invp_safestock_record", "link scheme_number 2500081", "list invp_safestock_record",
                "filter bos_org.id [2500001,2500002]", "do new");
        // The scheme opens as a view in a new main tab on its own pk. With two orgs filtered, the
        // new record's org is 2500001, the same id as the context's second value, not one of the
        // filter values.
        has(out, "show form BillShowParameter{formId=invp_safestock_scheme, showType=MainNewTabPage, status=VIEW, appId=invp, pkId=2500071}",
                "[invp_safestock_scheme] opened form invp_safestock_scheme pk=2500071",
                F + "value bos_org = {2500001 O2501 库存组织一}");
        // With 0 as the context's second value, the list sets no bizorg default at all.
        String noOrg = run("context 1 0", "list invp_safestock_record");
        assertFalse(noOrg.contains("defaults to"), noOrg);
    }

    @Test
    void dimensionLaysOutAsksAndDaysFollowTheQuantities() {
        // Records 2500082 and 2500083 exercise the layout and the dimension switch. Answering no
        // restores dimension 2500012, while yes clears org, material, group and standard. Record
        // 2500081 then exercises the derived days.
        String out = run("form invp_safestock_record 2500082", "form invp_safestock_record 2500083", "set dimension 2500011",
                "answer no", "set dimension 2500011", "answer yes", "show bos_org bd_material bd_materialgroup",
                "form invp_safestock_record 2500081", "set consumeperday 8", "set safestock 20", "set consumeperday 0");
        // Worked days: per-day consumption 8 on record 2500081 gives 12.5 from its stored safe
        // stock, then safe stock 20 / 8 = 2.5. A consumption of 0 sets the days to 0 instead of
        // dividing.
        has(out, "visible true: bos_org\n  tip: 安全库存记录不支持“仓位”的维度，请重新设置。",
                "required true: bd_materialgroupstandard", "visible true: bd_materialgroup\n",
                "confirm [dimension] 库存水位维度切换，将清除库存水位维度信息，是否确认切换？ (OKCancel)",
                "answered Cancel to dimension\n  value dimension = {2500012 D2502 组织+分类+物料}",
                "answered Yes to dimension\n  value bos_org = null\n  value bd_material = null\n  value bd_materialgroup = null\n  value bd_materialgroupstandard = null",
                "required false: bd_materialgroup\n", "visible true: bd_warehouse\n",
                "bos_org = null\n  bd_material = null\n  bd_materialgroup = null",
                "value consumeperday = 8\n  value safestockdays = 12.5", "value safestockdays = 2.5",
                "value consumeperday = 0\n  value safestockdays = 0");
    }

    @Test
    void orgChangeAsksAndGroupAndStandardKeepEachOtherConsistent() {
        // Record 2500083 starts with org 2500001 and group 2500031. The script cancels an org
        // change, and picks a standard that the stored group is not under, so the group is
        // cleared. It then picks groups with and without a standard already set, and finally
        // confirms the org change.
        String out = run("form invp_safestock_record 2500083", "set bos_org 2500002", "answer no",
                "show bos_org bd_materialgroup", "set bd_materialgroupstandard 2500022", "show bd_materialgroup",
                "set bd_materialgroup 2500032", "show bd_materialgroupstandard", "set bd_materialgroupstandard null",
                "set bd_materialgroup 2500033", "show bd_materialgroupstandard", "set bos_org 2500002", "answer yes",
                "show bos_org bd_material bd_materialgroupstandard bd_materialgroup");
        // The confirmed org change clears material, group and standard, and the later show proves
        // the cleared values stay null.
        has(out, "confirm [bos_org] 业务组织切换，将清除组织相关信息，是否确认切换？ (OKCancel)",
                "answered Cancel to bos_org\n  value bos_org = {2500001 O2501 库存组织一}",
                "bos_org = {2500001 O2501 库存组织一}\n  bd_materialgroup = {2500031 G2501 原料}",
                "value bd_materialgroupstandard = {2500022 S2502 标准二}\n  value bd_materialgroup = null",
                // a group does not replace a standard already chosen, but fills an empty one
                "> show bd_materialgroupstandard\n  bd_materialgroupstandard = {2500022 S2502 标准二}",
                "value bd_materialgroup = {2500033 G2503 成品}\n  value bd_materialgroupstandard = {2500022 S2502 标准二}",
                "answered Yes to bos_org\n  value bd_material = null\n  value bd_materialgroup = null\n  value bd_materialgroupstandard = null",
                "bos_org = {2500002 O2502 库存组织二}\n  bd_material = null\n  bd_materialgroupstandard = null\n  bd_materialgroup = null");
    }

    @Test
    void lookupsAskForWhatIsMissingAndFilterByOrgStandardAndGroup() {
        // On a blank form, the material lookup first asks for a dimension. Warehouse, group,
        // standard and, once a dimension is set, material each ask for an org, and every refused
        // lookup is cancelled.
        String out = run("form invp_safestock_record", "f7 bd_material", "f7 bd_warehouse", "f7 bd_materialgroup",
                "f7 bd_materialgroupstandard", "set dimension 2500011", "f7 bd_material");
        has(out, "tip: 请先选择库存水位维度。\n  lookup cancelled\n> f7 bd_warehouse\n  tip: 请先选择业务组织。\n  lookup cancelled",
                "> f7 bd_materialgroup\n  tip: 请先选择业务组织。\n  lookup cancelled",
                "> f7 bd_materialgroupstandard\n  tip: 请先选择业务组织。\n  lookup cancelled",
                "> f7 bd_material\n  tip: 请先选择业务组织。\n  lookup cancelled");
        // Record 2500083 checks the filters while the record's values are set, then with group and
        // then standard cleared. Record 2500081 checks the warehouse and material lookups against
        // its own org only.
        String f7 = run("form invp_safestock_record 2500083", "f7 bd_materialgroupstandard", "f7 bd_materialgroup", "f7 bd_material",
                "set bd_materialgroup null", "f7 bd_material", "set bd_materialgroupstandard null", "f7 bd_materialgroup",
                "form invp_safestock_record 2500081", "f7 bd_warehouse", "f7 bd_material");
        // The group lookup receives the chosen standard as the groupStandard parameter. Material
        // is filtered both by creating org, where 0 is also accepted, and by the ids belonging to
        // the group. Once the group is cleared, the material lookup asks for one.
        has(f7, "lookup bd_materialgroupstandard filters [id IN (2500021)]\n    2500021 S2501 标准一\n  1 records",
                "lookup parameters {groupStandard=2500021}\n  lookup bd_materialgroup filters [id IN (2500031,2500032)]",
                "lookup bd_material filters [createorg IN (2500001) OR (createorg = 0), id IN (2500041)]\n    2500041 M2501 钢板\n  1 records",
                "tip: 请先选择物料分类。\n  lookup cancelled",
                "> f7 bd_materialgroup\n  lookup bd_materialgroup filters [id IN (2500031,2500032)]",
                "lookup bd_warehouse filters [createorg IN (2500001) OR (createorg = 0)]\n", "2500061 W2501 原料仓\n",
                "2500041 M2501 钢板\n", "2500043 M2503 铝板\n");
        // the other org's warehouse and material are not offered
        assertFalse(f7.contains("2500062 W2502") || f7.contains("2500042 M2502"), f7);
    }

    @Test
    void webApiImportTakesTheStandardFromTheGroup() {
        // The import names standard 2500022 together with group 2500032. The lookups above list
        // 2500032 under standard 2500021, so save replaces the standard with 2500021.
        String out = run("import invp_safestock_record {\"dimension\":2500012,\"bos_org\":2500001,\"bd_materialgroupstandard\":2500022,"
                + "\"bd_materialgroup\":2500032,\"bd_material\":2500043,\"safestock\":50,\"consumeperday\":4}",
                "query invp_safestock_record bd_materialgroupstandard,bd_materialgroup,safestockdays bd_materialgroup = 2500032");
        // Worked days for the import: safe stock 50 / 4 per day = 12.5, stored with the corrected
        // standard.
        has(out, "value bd_materialgroupstandard = {2500021 S2501 标准一}\n  operation save: success",
                "bd_materialgroupstandard=2500021, bd_materialgroup=2500032, safestockdays=12.5\n  1 rows");
    }
}
