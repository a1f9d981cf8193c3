// Stand-in for the host platform's arguments of a list's filter container init (kd.bos.form.events); not the real platform.
package kd.bos.form.events;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(FilterContainerInitEvent event) { this.event = event; }

    public FilterContainerInitEvent getFilterContainerInitEvent() { return event; }
}
