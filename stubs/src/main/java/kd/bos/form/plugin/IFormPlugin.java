// Stand-in for the host platform's form plug-in interface (kd.bos.form.plugin.IFormPlugin); not the real platform.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
