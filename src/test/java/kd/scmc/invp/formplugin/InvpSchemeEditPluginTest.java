package kd.scmc.invp.formplugin;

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
        DataLoader.load(InvpSchemeEditPluginTest.class.getResourceAsStream("/kd/scmc/invp/formplugin/scheme.json"));
    }

    static String run(String org, String script) {
        return Runner.run("context 21000 " + org + "\n" + script);
    }

    /** Each part appears in the output, in this order. */
    static void inOrder(String out, String... parts) {
        int at = 0;
        for (String p : parts) {
            int i = out.indexOf(p, at);
            assertTrue(i >= 0, "missing after " + at + ": " + p + "\n" + out);
            at = i + p.length();
        }
    }

    /** What one command printed (the first command line starting with the text). */
    static String section(String out, String command) {
        int i = out.indexOf("> " + command);
        int j = out.indexOf("\n> ", i + 1);
        return out.substring(i, j < 0 ? out.length() : j);
    }

    @Test
    void newSchemeIsFilledSavedAndReopened() {
        String out = run("2100001", "form invp_scheme\nset number \"H11-MAIN\"\nset name \"主路径\"\nset dimension 2100101\nshow filtergridap\n"
                + "set bosorg [2100002]\nset demandmodel 2100401\nset supplymodel 2100402\naddrow outputparamentry\n"
                + "click filtercondition\nfilter filtergridap {\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"like\",\"value\":[\"PA\"]}]}\n"
                + "click btnok\nfilter filtergridap {\"filterRow\":[{\"fieldName\":\"bd_material.number\",\"compareType\":\"=\",\"value\":[\"H11-M1\"]}]}\n"
                + "do save");
        inOrder(out, "value createorg = {2100001 H11-PLAN 计划组织}", "value demprientry[0].demandentity = {invp_demand_model",
                "value demprientry[0].demcolsign = demanddate", "value demprientry[0].demcolname = 需求日期",
                "value algorithmplan = {2100301 H11-ALGO1 算法一}",
                "filtergridap: invp_invlevel columns [bd_material.number, bd_material.name], condition []",
                "value demtolevelmapping = {2100201 H11-D2L-OM}", "value suptodemmapping = {2100202 H11-S2D-OM}",
                "value orgparamentry[0].entrydemandorg = {2100002 H11-ORG2",
                "value planadvicemap = {2100501 H11-MAP-ADV}", "value demandparamentry[1].demandsrc = {pm_purapplybill",
                "value supparamentry[0].supplydatasrc = {im_inv_realbalance", "value supadjustentry[1].entitytype = {pm_purorderbill",
                "[invp_conditionsetup] opened form invp_conditionsetup", "[invp_conditionsetup] closed",
                "value outputparamentry[0].filtercondition = 单据编号 like PA",
                "value invlevelfilter_tag = {\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"bd_material.number\"",
                "operation save: success");
        Matcher m = Pattern.compile("pks \\[(\\d+)]").matcher(out);
        assertTrue(m.find(), out);
        String again = run("2100001", "form invp_scheme " + m.group(1) + "\nshow filtergridap\naddrow outputparamentry\n"
                + "click filtercondition 0\nshow filtergridap\nclick btnok");
        inOrder(again, "filtergridap: invp_invlevel columns [bd_material.number, bd_material.name], condition [bd_material.number = [H11-M1]]",
                "filtergridap: invp_plan_advice columns [billno, status, plancalnum, planscheme.number", "condition [billno like [PA]]",
                "closedCallBack invp_conditionsetup with {filter={\"filterRow\":[{\"compareType\":\"like\",\"fieldName\":\"billno\"");
    }
}
