// Stand-in for the host platform's confirm box call-back (kd.bos.form.ConfirmCallBackListener); not the real platform.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) { this(callBackId, null); }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() { return callBackId; }

    /** The plug-in to answer; null: every plug-in of the form. */
    public IFormPlugin getPlugin() { return plugin; }
}
