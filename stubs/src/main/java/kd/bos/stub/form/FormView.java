// Stand-in internal (not a platform API): the in-memory view of one open form or list behind IFormView
// and IListView. Controls come from the metadata (C1 "controls", plus one control per field and
// entry); what the view does (messages, confirm boxes, forms shown, enabled/visible/required
// changes, values) is printed through the Host.
package kd.bos.stub.form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.data.Meta;
import kd.bos.stub.data.Values;

public class FormView implements IListView {
    private final Host host;
    private final String formId;
    private final boolean list;
    private final FormShowParameter param;
    private final FormView parent;
    private final JSONObject meta;
    private final MainEntityType type;
    private final BillModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> mustInput = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final ControlFilters controlFilters = new ControlFilters();
    private ConfirmCallBackListener confirm;
    private String confirmValue;
    private MessageBoxOptions confirmOptions;
    private FormShowParameter pendingChild;
    private Object returnData;
    private String lastEntry;

    public FormView(Host host, String formId, boolean list, FormShowParameter param, FormView parent) {
        this.host = host;
        this.formId = formId;
        this.list = list;
        this.parent = parent;
        this.meta = Meta.raw(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + formId + " (metadata/" + formId + ".json)");
        }
        this.type = Meta.require(formId);
        if (param == null) {
            param = list ? new ListShowParameter() : new BillShowParameter();
            param.setFormId(formId);
        }
        this.param = param;
        this.model = list ? null : new BillModel(type, this);
        JSONArray names = meta.getJSONArray(list ? "listPlugins" : "plugins");
        List<String> classes = new ArrayList<>(names == null ? List.of() : names.toJavaList(String.class));
        classes.addAll(param.getCustPlugins());
        for (String c : classes) {
            AbstractFormPlugin p = Host.newPlugin(c);
            p.setView(this);
            plugins.add(p);
        }
    }

    // ---- stand-in internals used by the Host and the runner

    public void note(String line) {
        host.print("  " + (parent == null ? "" : "[" + formId + "] ") + line);
    }

    public String getFormId() { return formId; }

    public boolean isList() { return list; }

    public FormView getParent() { return parent; }

    public BillModel getBillModel() { return model; }

    public String pluginNames() {
        return plugins.stream().map(p -> p.getClass().getSimpleName()).collect(Collectors.toList()).toString();
    }

    /** Fires an event on every plug-in, in the metadata's order. */
    public void each(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public void firePropertyChanged(PropertyChangedArgs e) { each(p -> p.propertyChanged(e)); }

    public void fireAfterAddRow(AfterAddRowEventArgs e) { each(p -> p.afterAddRow(e)); }

    /** New data with the metadata's defaults, then afterCreateNewData, all while the model initialises. */
    public void newData() {
        model.beginInit();
        try {
            model.createNewData();
            each(p -> p.afterCreateNewData(new EventObject(this)));
        } finally {
            model.endInit();
        }
    }

    void load(Object pk) {
        DynamicObject o = BusinessDataServiceHelper.loadSingle(pk, formId);
        if (o == null) {
            throw new IllegalArgumentException("no " + formId + " record with pk " + pk);
        }
        model.setDataEntity(o);
    }

    /** The entry the user last worked on (edit, new row, click, lookup on a row). */
    public String getLastEntry() { return lastEntry; }

    public void setLastEntry(String entry) { this.lastEntry = entry; }

    public MainEntityType getType() { return type; }

    public List<FilterColumn> commonFilterColumns() {
        List<FilterColumn> cols = new ArrayList<>();
        JSONObject cs = meta.getJSONObject("controls");
        for (String k : cs == null ? List.<String>of() : cs.keySet()) {
            if ("filtercontainer".equals(cs.getJSONObject(k).getString("type"))) {
                for (String f : items(cs.getJSONObject(k))) {
                    cols.add(new FilterColumn(f));
                }
            }
        }
        return cols;
    }

    private static List<String> items(JSONObject c) {
        JSONArray a = c.getJSONArray("items");
        return a == null ? List.of() : a.toJavaList(String.class);
    }

    public void setMustInput(String key, boolean must) { change(mustInput, "required", must, key); }

    private void change(Map<String, Boolean> state, String what, Boolean v, String... keys) {
        Boolean value = Boolean.TRUE.equals(v);
        List<String> changed = new ArrayList<>();
        for (String k : keys) {
            if (!value.equals(state.getOrDefault(k, defaultState(what, k)))) {
                changed.add(k);
            }
            state.put(k, value);
        }
        if (!changed.isEmpty()) {
            note(what + " " + value + ": " + String.join(", ", changed));
        }
    }

    private boolean defaultState(String what, String key) {
        if (!"required".equals(what)) {
            return true;
        }
        IDataEntityProperty p = type.findProperty(key);
        return p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                && ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).isMustInput();
    }

    /** Answers the open confirm box; false when there is none. */
    public boolean answer(boolean yes) {
        if (confirm == null) {
            return false;
        }
        ConfirmCallBackListener l = confirm;
        MessageBoxResult r = yes ? MessageBoxResult.Yes : confirmOptions == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel : MessageBoxResult.No;
        confirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), r, confirmValue);
        note("answered " + r + " to " + l.getCallBackId());
        each(p -> {
            if (l.getPlugin() == null || l.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        });
        return true;
    }

    public boolean hasConfirm() { return confirm != null; }

    /** The child form shown last that was not opened for real (lookup lists, pickers), or null. */
    public FormShowParameter getPendingChild() { return pendingChild; }

    /** Hands data back from the pending child: closedCallBack with its action id. */
    public void returnFromPending(Object data) {
        FormShowParameter p = pendingChild;
        pendingChild = null;
        fireClosed(p.getCloseCallBack(), data, p.getFormId());
    }

    void fireClosed(CloseCallBack cb, Object data, String childId) {
        if (cb == null) {
            note("closed " + childId + " (no close call-back)");
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), data);
        note("closedCallBack " + cb.getActionId() + " with " + fmt(data));
        each(p -> {
            if (cb.getPlugin() == null || !plugins.contains(cb.getPlugin()) || cb.getPlugin() == p) {
                p.closedCallBack(e);
            }
        });
    }

    // ---- IFormView

    @Override
    public String getEntityId() { return formId; }

    @Override
    public IDataModel getModel() { return model; }

    @Override
    public FormShowParameter getFormShowParameter() { return param; }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            if (c != null) {
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    private Control newControl(String key) {
        JSONObject cs = meta.getJSONObject("controls");
        JSONObject c = cs == null ? null : cs.getJSONObject(key);
        if (c != null) {
            String t = String.valueOf(c.getString("type"));
            switch (t) {
                case "filtergrid":
                    return new FilterGrid(key, this);
                case "container":
                    return new Container(key, this, items(c));
                case "entrygrid":
                    return new EntryGrid(key, this);
                case "billlist":
                    return new BillList(key, this);
                default:
                    return new Control(key, this);
            }
        }
        if (list) {
            return "billlistap".equals(key) ? new BillList(key, this) : null;
        }
        IDataEntityProperty p = type.findProperty(key);
        if (p == null || key.contains(".")) {
            return null;
        }
        if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
            return new EntryGrid(key, this);
        }
        return BillModel.isRef(p) ? new BasedataEdit(key, this) : new FieldEdit(key, this);
    }

    /**
     * Empty in this stub, so nothing is redrawn for the key, unlike the platform, where updateView
     * pushes the control's current value and state to the client.
     */
    @Override
    public void updateView(String key) { }

    @Override
    public void showForm(FormShowParameter p) {
        note("show form " + p);
        if (p.getCustomParams().get("treenode") instanceof String) {
            List<String> leaves = new ArrayList<>();
            leaves(com.alibaba.fastjson.JSON.parseObject((String) p.getCustomParams().get("treenode")), leaves);
            note("  the tree offers " + leaves);
        }
        JSONObject m = Meta.raw(p.getFormId());
        boolean isList = p instanceof ListShowParameter;
        JSONArray ps = m == null ? null : m.getJSONArray(isList ? "listPlugins" : "plugins");
        boolean real = (ps != null && !ps.isEmpty() || m != null && !p.getCustPlugins().isEmpty()) && !(isList && ((ListShowParameter) p).isLookUp());
        if (!real) {
            pendingChild = p;
        } else if (isList) {
            host.openList(p.getFormId(), p, this);
        } else {
            host.openForm(p.getFormId(), p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null, p, this);
        }
    }

    /** The ids of a picker tree's leaf nodes (JSON nodes with "id" and "children"). */
    private static void leaves(JSONObject node, List<String> out) {
        JSONArray cs = node.getJSONArray("children");
        if (cs == null || cs.isEmpty()) {
            out.add(node.getString("id"));
        } else {
            cs.forEach(c -> leaves((JSONObject) c, out));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        note("return data to parent: " + fmt(data));
    }

    @Override
    public void close() {
        note("closed");
        host.closed(this);
        if (parent != null) {
            parent.fireClosed(param.getCloseCallBack(), returnData, formId);
        }
    }

    @Override
    public IFormView getParentView() { return parent; }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) { return cache.get(key); }

            public void put(String key, String value) { cache.put(key, value); }

            public void remove(String key) { cache.remove(key); }
        };
    }

    @Override
    public void showTipNotification(String message) { note("tip: " + message); }

    /**
     * Only the message, the options and the call-back are kept or printed in this stub. The title,
     * confirmTypes and btnNameMaps arguments are ignored, unlike the platform, which uses them for
     * the message box's caption, kind and button labels.
     */
    @Override
    public void showConfirm(String message, String title, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customValue) {
        confirm = callBack;
        confirmValue = customValue;
        confirmOptions = options;
        note("confirm [" + callBack.getCallBackId() + "] " + message + " (" + options + ")");
    }

    @Override
    public void setEnable(Boolean enable, String... keys) { change(enabled, "enabled", enable, keys); }

    @Override
    public void setVisible(Boolean show, String... keys) { change(visible, "visible", show, keys); }

    // ---- IListView

    @Override
    public ControlFilters getControlFilters() { return controlFilters; }

    public String getBillFormId() { return formId; }

    // ---- printing of values

    /** A value as printed: records as "pk number name", decimals plain, multi-basedata as a list. */
    public static String fmt(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof MulBasedataDynamicObjectCollection) {
            return ((Collection<?>) v).stream().map(o -> fmt(((DynamicObject) o).get("fbasedataid")))
                    .collect(Collectors.joining(", ", "[", "]"));
        }
        if (v instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) v).size() + " rows";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            StringBuilder sb = new StringBuilder("{").append(o.getPkValue());
            for (String k : new String[] {"number", "name"}) {
                if (o.getDynamicObjectType().getProperty(k) != null && o.get(k) != null) {
                    sb.append(' ').append(Values.str(o.get(k)));
                }
            }
            return sb.append('}').toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Map) {
            Map<Object, String> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(k, fmt(x)));
            return m.toString();
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().map(FormView::fmt).collect(Collectors.joining(", ", "[", "]"));
        }
        return String.valueOf(v);
    }

    /** The record's values: header fields, then each entry's rows. */
    public List<String> show(List<String> keys) {
        List<String> lines = new ArrayList<>();
        DynamicObject d = model.getDataEntity();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!keys.isEmpty() && !keys.contains(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                DynamicObjectCollection rows = d.getDynamicObjectCollection(p.getName());
                lines.add(p.getName() + ": " + rows.size() + " rows");
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject r = rows.get(i);
                    lines.add("  [" + i + "] " + ((EntryProp) p).getItemType().getProperties().stream()
                            .filter(x -> !"seq".equals(x.getName()))
                            .map(x -> x.getName() + "=" + fmt(r.get(x))).collect(Collectors.joining(", ")));
                }
            } else {
                lines.add(p.getName() + " = " + fmt(d.get(p)));
            }
        }
        for (String k : keys) { // filter grids named: their entity, columns and condition
            if (type.findProperty(k) == null && getControl(k) instanceof FilterGrid) {
                FilterGrid g = getControl(k);
                lines.add(k + ": " + g.getEntityNumber() + " columns " + g.getFilterColumns().stream().map(c -> c.get("fieldName"))
                        .collect(Collectors.toList()) + ", condition " + g.getFilterGridState().getFilterCondition().getFilterRow().stream()
                        .map(r -> r.getFieldName() + " " + r.getCompareType() + " " + r.getValue()).collect(Collectors.toList()));
            }
        }
        return lines;
    }

}
