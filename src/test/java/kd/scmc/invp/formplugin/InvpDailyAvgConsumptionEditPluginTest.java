/*
 * Drives the daily-average-consumption scheme form with Runner scripts and checks the printed
 * transcript for expected fragments with RunnerOutput.has, plus a few absences with assertFalse.
 * Fixtures load once for the class. Every script starts from a fresh form under the same context
 * line, so tests share data but not form state.
 */
package kd.scmc.invp.formplugin;

import static kd.scmc.invp.formplugin.RunnerOutput.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.stub.data.DataLoader;
import kd.bos.stub.runner.Runner;

/** The daily-consumption scheme form (InvpDailyAvgConsumptionEditPlugin on InvpFactorTplEditPlugin) driven through the runner. */
class InvpDailyAvgConsumptionEditPluginTest {

    /**
     * This script line answers the dialog opened by the preceding click prerule with a one-row
     * filter, baseqty greater than 100. The JSON is escaped twice: once for Java and once for the
     * script's quoted string.
     */
    static final String RULE = "return \"{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"baseqty\\\",\\\"compareType\\\":\\\">\\\",\\\"value\\\":[100]}]}\"";

    @BeforeAll
    static void load() throws Exception {
        DataLoader.load(InvpDailyAvgConsumptionEditPluginTest.class.getResourceAsStream("/kd/scmc/invp/formplugin/scheme-forms.json"));
    }

    /** The plug-ins' preset level-factor records would also lay out other tests' inventory levels: switched off after. */
    @AfterAll
    static void disableFactors() {
        DataLoader.load("{\"invp_levelfactor\": [{\"id\": 1763871355096684544, \"enable\": false},"
                + " {\"id\": 1763898510471735296, \"enable\": false}, {\"id\": 1763869143305945088, \"enable\": false}]}");
    }

    static String run(String... lines) {
        // Each script opens a new invp_dailyavgcomsumption form after the context line, with its
        // lines joined by newlines.
        return Runner.run("context 1 2300001\nform invp_dailyavgcomsumption\n" + String.join("\n", lines));
    }

    @Test
    void newSchemeIsFilledAndSaved() {
        // Each return line answers the dialog opened just before it: the field tree after click
        // invlevelfield, and the rule editor after click prerule. The final show prints what the
        // save kept.
        String out = run("set number \"DAC2401\"", "set createorg 2300001", "set dimension 2300011", "set mainplantype A",
                "click invlevelfield", "return [{\"id\":\"dailyconsume\",\"text\":\"日均消耗量\"}]", "set consumptionmodel 2400061",
                "addrow matchentry", "set basedatetype B", "set dateselector 1", "addrow exceptionentry", "click prerule", RULE,
                "do save", "show matchdimension invlevelfield invlevelfieldkey exceptionentry");
        // The customParams fragment shows that the rule dialog gets an empty filter for a row that
        // has no rule yet.
        has(out, "value matchdimension = {2400041 MC2401}", "the tree offers [dailyconsume]",
                "value invlevelfield = 日均消耗量\n  value invlevelfieldkey = dailyconsume",
                "customParams={entitynumber=invp_dac_model, filter=}, closeCallBack=prerule}",
                "operation save: success", "matchdimension = {2400041 MC2401}\n  invlevelfield = 日均消耗量\n  invlevelfieldkey = dailyconsume",
                "prerule=基本数量 > 100, prerulejson_tag={\"filterRow\":[{\"fieldName\":\"baseqty\",\"compareType\":\">\",\"value\":[100]}]}, preruleformula_tag=baseqty > 100");
    }

    @Test
    void lookupsNeedTheOrgAndTheDimension() {
        // The first three lookups run before createorg is set, and the last one runs after the
        // dimension changes to 2300012.
        String out = run("f7 invlevel", "f7 consumptionmodel", "f7 matchdimension", "set createorg 2300001", "f7 invlevel",
                "f7 consumptionmodel", "set dimension 2300012", "show matchdimension", "f7 matchdimension");
        has(out, "> f7 invlevel\n  tip: 请先录入创建组织。\n  lookup cancelled", "> f7 consumptionmodel\n  tip: 请先录入创建组织。\n  lookup cancelled",
                "tip: 请先录入库存水位维度。", "2400071 L2401\n", "lookup invp_model_register filters [businessentity = 'invp_dac_model'",
                "2400061 MR2401 日均消耗模型一\n", "matchdimension = null", "2400042 MC2402\n");
        // No lookup in this script may offer any of these records.
        for (String no : new String[] {"2400072 ", "2400062 ", "2300061 ", "2300043 ", "2400041 "}) {
            assertFalse(out.contains(no), no + " offered in\n" + out);
        }
    }

    @Test
    void rowsAndLevelFieldFollowTheirRules() {
        // The trailing number on set and click is the entry row. Clearing a row's prerule and
        // switching mainplantype come after values exist, so that their clearing shows in the
        // output.
        String out = run("addrow matchentry", "set basedatetype B 0", "set dateselector 2 0", "addrow matchentry",
                "set dateselector 3 1", "set basedatetype A 0", "show matchentry",
                "addrow exceptionentry", "addrow exceptionentry", "click prerule 1", RULE, "click prerule 1", "set prerule \"\" 1",
                "show exceptionentry",
                "set mainplantype B", "click invlevelfield", "return [{\"id\":\"invp_invlevel\",\"text\":\"库存水位信息\"}]",
                "return [{\"id\":\"max\",\"text\":\"最大库存\"}]", "click invlevelfield", "return [{\"id\":\"min\",\"text\":\"最小库存\"}]",
                "set invlevelfield \"\"", "click invlevelfield", "return [{\"id\":\"max\",\"text\":\"最大库存\"}]", "set mainplantype A",
                "show invlevelfield invlevelfieldkey");
        // Per these lines, setting basedatetype A resets row 0's dateselector to 0, and reopening
        // a filled rule passes its JSON as the filter. Picking the invp_invlevel node gives a tip
        // instead of a value.
        has(out, "value matchentry[0].basedatetype = A\n  value matchentry[0].dateselector = 0",
                "[0] id=0, basedatetype=A, dateselector=0", "[1] id=0, basedatetype=A, dateselector=3",
                "value exceptionentry[1].preruleformula_tag = baseqty > 100",
                "customParams={entitynumber=invp_dac_model, filter={\"filterRow\"",
                "value exceptionentry[1].prerule = \n  value exceptionentry[1].prerulejson_tag = null\n  value exceptionentry[1].preruleformula_tag = null",
                "[1] id=0, prerule=, prerulejson_tag=null, preruleformula_tag=null",
                "the tree offers [max, min]", "tip: 请选择具体的字段。", "value invlevelfield = 最小库存\n  value invlevelfieldkey = min",
                "value invlevelfield = \n  value invlevelfieldkey = null",
                "value mainplantype = A\n  value invlevelfield = null\n  value invlevelfieldkey = null",
                "invlevelfield = null\n  invlevelfieldkey = null");
        // The node's caption must never become the field value.
        assertFalse(out.contains("invlevelfield = 库存水位信息"), out);
    }
}
