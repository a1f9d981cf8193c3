// Stand-in for the host platform's listener of filter grid lookups (kd.bos.form.field.events); not the real platform.
package kd.bos.form.field.events;

@FunctionalInterface
public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
