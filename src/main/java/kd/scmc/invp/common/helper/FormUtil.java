package kd.scmc.invp.common.helper;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormUtil {

    /**
     * 为基础资料（含多选基础资料）字段注册F7选择前监听，监听者为插件本身。A key with no
     * basedata control on the form is skipped, since not every layout has every field.
     */
    public static void addF7Listener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            Control control = plugin.getView().getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
            }
        }
    }
}
