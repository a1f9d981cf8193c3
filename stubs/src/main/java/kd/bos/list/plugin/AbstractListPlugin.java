// Stand-in for the host platform's base of list plug-ins (kd.bos.list.plugin.AbstractListPlugin); not the real platform.
package kd.bos.list.plugin;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void filterContainerInit(FilterContainerInitArgs args) { }

    public void billListHyperLinkClick(HyperLinkClickArgs args) { }
}
