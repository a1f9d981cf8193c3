// Stand-in for the host platform's listener of basedata lookups (kd.bos.form.field.events); not the real platform.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
