/*
 * Locks a conversion rule form to read-only by cancelling every field post-back and every
 * operation. Each cancelled operation also shows a tip saying the rule can only be viewed.
 */
package kd.scmc.invp.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 转换规则锁定插件：库存计划方案中打开的转换规则只能查看，不能修改，也不能执行任何操作。
 */
public class InvpConvertRuleLockEditPlugin extends AbstractFormPlugin {

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        // The cancel is set after super, so no field change reaches the model whatever the base
        // class decided.
        e.setCancel(true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The cancel is unconditional, so saves and all other operations are refused, and the tip
        // is shown on each attempt.
        e.setCancel(true);
        this.getView().showTipNotification(ResManager.loadKDString("转换规则只能查看，不能修改。",
                "InvpConvertRuleLockEditPlugin_0", "scmc-invp-form"));
    }
}
