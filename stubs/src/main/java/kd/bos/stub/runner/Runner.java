// Stand-in internal (not a platform API): the runner that starts the module. It reads a script, acts
// as a user and as the platform would (commands of DESIGN.md "The start"), and prints after each step
// what the views did and any exception, then goes on.
package kd.bos.stub.runner;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.data.DataLoader;
import kd.bos.stub.data.Meta;
import kd.bos.stub.data.Values;
import kd.bos.stub.form.FormView;
import kd.bos.stub.form.Host;
import kd.bos.stub.runtime.Messages;
import kd.bos.stub.runtime.Session;

public class Runner {
    private final Host host = new Host();
    private Path baseDir = Paths.get(".");

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: Runner <script file>");
            return;
        }
        Path file = Paths.get(args[0]);
        Runner r = new Runner();
        r.baseDir = file.toAbsolutePath().getParent();
        r.run(Files.readString(file, StandardCharsets.UTF_8), s -> {
            System.out.print(s);
            System.out.flush();
        });
    }

    /** Runs the script's commands; returns what was printed. */
    public static String run(String scriptText) {
        StringBuilder sb = new StringBuilder();
        new Runner().run(scriptText, sb::append);
        return sb.toString();
    }

    private void run(String script, Consumer<String> out) {
        for (String line : script.split("\\R")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            host.print("> " + line);
            try {
                step(line);
            } catch (Throwable e) {
                host.print("  ! " + describe(e));
            }
            out.accept(host.take());
        }
    }

    private void step(String line) throws Exception {
        String[] cr = line.split("\\s+", 2);
        String cmd = cr[0];
        String rest = cr.length > 1 ? cr[1].trim() : "";
        List<String> t = tokens(rest);
        switch (cmd) {
            case "load":
                try (Reader r = Files.newBufferedReader(path(rest), StandardCharsets.UTF_8)) {
                    host.print("  loaded " + DataLoader.load(r).size() + " records");
                }
                break;
            case "context":
                Session.set(Long.parseLong(t.get(0)), Long.parseLong(t.get(1)));
                host.print("  user " + t.get(0) + ", org " + t.get(1));
                break;
            case "form":
                host.reset();
                host.openForm(t.get(0), t.size() > 1 ? pk(t.get(1)) : null, null, null);
                break;
            case "list":
                host.reset();
                host.openList(t.get(0), null, null);
                break;
            case "set":
                set(t.get(0), json(t.get(1)), t.size() > 2 ? Integer.parseInt(t.get(2)) : -1);
                break;
            case "addrow": {
                FormView v = form();
                int row = v.getModel().createNewEntryRow(t.get(0));
                v.getModel().setEntryCurrentRowIndex(t.get(0), row);
                v.setLastEntry(t.get(0));
                break;
            }
            case "click":
                click(t.get(0), t.size() > 1 ? Integer.parseInt(t.get(1)) : -1);
                break;
            case "filter":
                filter(t.get(0), rest.substring(t.get(0).length()).trim());
                break;
            case "link":
                link(t.get(0), pk(t.get(1)));
                break;
            case "viewdetail":
                viewDetail(t.get(0), t.size() > 1 ? Integer.parseInt(t.get(1)) : -1);
                break;
            case "f7":
                f7(t.get(0), t.size() > 1 ? Integer.parseInt(t.get(1)) : -1);
                break;
            case "do":
                doOperation(t.get(0));
                break;
            case "import":
                importRecord(t.get(0), rest.substring(t.get(0).length()).trim());
                break;
            case "answer":
                answer("yes".equalsIgnoreCase(t.get(0)));
                break;
            case "return":
                returnData(rest.isEmpty() ? null : rest);
                break;
            case "operate": {
                Object[] pks = t.subList(2, t.size()).stream().map(Runner::pk).toArray();
                print(null, t.get(0), OperationServiceHelper.executeOperate(t.get(0), t.get(1), pks, OperateOption.create()));
                break;
            }
            case "invoke":
                invoke(t.get(0), t.get(1), t.subList(2, t.size()));
                break;
            case "mq": {
                String q = t.get(0);
                int slash = q.lastIndexOf('/');
                // as the platform delivers it; prints what the consumer did with it (ack, discard, none)
                String outcome = Messages.publish(slash < 0 ? "scmc" : q.substring(0, slash), q.substring(slash + 1), rest.substring(q.length()).trim());
                host.print("  published to " + q + ": " + outcome);
                break;
            }
            case "query":
                query(rest);
                break;
            case "show": {
                FormView v = current();
                if (v.isList()) {
                    v.getControlFilters().getFilters().forEach((k, f) -> host.print("  filter " + k + " = " + f.getValue()));
                } else {
                    v.show(t).forEach(s -> host.print("  " + s));
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    // ---- user actions on the open form

    private FormView current() {
        FormView v = host.current();
        if (v == null) {
            throw new IllegalStateException("no form is open");
        }
        return v;
    }

    private FormView form() {
        FormView v = current();
        if (v.isList()) {
            throw new IllegalStateException(v.getFormId() + " is a list, not a form");
        }
        return v;
    }

    private IDataEntityProperty field(FormView v, String key) {
        IDataEntityProperty p = v.getType().findProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("form " + v.getFormId() + " has no field " + key);
        }
        return p;
    }

    /** The row the user acts on: the one given (made the entry's current row) or the current one. */
    private int focus(FormView v, IDataEntityProperty p, int row) {
        // a click on an entry grid's row selects that row
        String entry = p instanceof EntryProp && !(p instanceof MulBasedataProp) ? p.getName() : v.getBillModel().entryOf(p);
        if (entry == null) {
            return 0;
        }
        v.setLastEntry(entry);
        if (row >= 0) {
            v.getModel().setEntryCurrentRowIndex(entry, row);
            return row;
        }
        return v.getModel().getEntryCurrentRowIndex(entry);
    }

    private void set(String key, Object value, int row) {
        FormView v = form();
        int r = focus(v, field(v, key), row);
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(v.getControl(key), key, r);
        v.each(p -> p.beforeFieldPostBack(e));
        if (e.isCancel()) {
            v.note("edit of " + key + " cancelled");
            return;
        }
        v.getModel().setValue(key, value, r);
    }

    private void click(String key, int row) {
        FormView v = current();
        IDataEntityProperty p = v.isList() ? null : v.getType().findProperty(key);
        if (p != null) {
            focus(v, p, row);
        }
        Control c = v.getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("form " + v.getFormId() + " has no control " + key);
        }
        if (c.getClickListeners().isEmpty()) {
            v.note("no plug-in listens to clicks of " + key);
        }
        for (IFormPlugin l : new ArrayList<>(c.getClickListeners())) {
            ((kd.bos.form.plugin.AbstractFormPlugin) l).click(new EventObject(c));
        }
    }

    private void filter(String key, String json) {
        FormView v = current();
        if (v.isList()) {
            Object o = json(json);
            v.getControlFilters().getFilters().put(key, new ControlFilter(new ArrayList<>(Values.items(o))));
            v.note("filter " + key + " = " + v.getControlFilters().getFilters().get(key).getValue());
        } else {
            FilterGrid g = v.getControl(key);
            g.SetValue(JSON.parseObject(json, FilterCondition.class));
            v.note("filter grid " + key + " set");
        }
    }

    private BillList billList(FormView v) {
        JSONObject cs = Meta.raw(v.getFormId()).getJSONObject("controls");
        for (String k : cs == null ? List.<String>of() : cs.keySet()) {
            if ("billlist".equals(cs.getJSONObject(k).getString("type"))) {
                return v.getControl(k);
            }
        }
        return v.getControl("billlistap");
    }

    private void link(String fieldName, Object pk) {
        FormView v = current();
        BillList bl = billList(v);
        bl.setFocusRowPkId(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(bl, fieldName));
        v.each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            v.showForm(billParam(v.getBillFormId(), pk, OperationStatus.VIEW));
        }
    }

    private static BillShowParameter billParam(String formId, Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(status);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return p;
    }

    private void viewDetail(String key, int row) {
        FormView v = form();
        IDataEntityProperty p = field(v, key);
        int r = focus(v, p, row);
        Object value = v.getModel().getValue(key, r);
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : null;
        if (pk == null) {
            v.note(key + " is empty");
            return;
        }
        BasedataEdit edit = v.getControl(key);
        BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(edit, pk);
        edit.getViewDetailListeners().forEach(l -> l.accept(e));
        if (!e.isCancel()) {
            v.showForm(billParam(((BasedataProp) p).getBaseEntityId(), pk, OperationStatus.VIEW));
        }
    }

    private void f7(String key, int row) {
        FormView v = form();
        int dot = key.indexOf('.');
        Control grid = dot > 0 ? v.getControl(key.substring(0, dot)) : null;
        List<QFilter> filters = new ArrayList<>();
        String ref;
        if (grid instanceof FilterGrid) {
            FilterGrid g = (FilterGrid) grid;
            String fieldName = key.substring(dot + 1);
            String head = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
            ref = refEntity(Meta.require(g.getEntityNumber()).findProperty(head), head);
            BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(g, fieldName, ref);
            for (BeforeFilterF7SelectListener l : g.getF7Listeners()) {
                l.beforeF7Select(e);
            }
            if (e.isCancel()) {
                v.note("lookup cancelled");
                return;
            }
            filters.addAll(e.getCustomQFilters());
        } else {
            IDataEntityProperty p = field(v, key);
            int r = focus(v, p, row);
            ref = refEntity(p, key);
            ListShowParameter lp = new ListShowParameter();
            lp.setFormId(ref);
            lp.setLookUp(true);
            lp.setMultiSelect(p instanceof MulBasedataProp);
            BasedataEdit edit = v.getControl(key);
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, r, lp);
            for (BeforeF7SelectListener l : edit.getF7Listeners()) {
                l.beforeF7Select(e);
            }
            if (e.isCancel()) {
                v.note("lookup cancelled");
                return;
            }
            filters.addAll(e.getCustomQFilters());
            if (lp.getListFilterParameter().getFilter() != null) {
                filters.add(lp.getListFilterParameter().getFilter());
            }
            if (!lp.getCustomParams().isEmpty()) {
                v.note("lookup parameters " + lp.getCustomParams());
            }
        }
        v.note("lookup " + ref + " filters " + filters);
        MainEntityType rt = Meta.require(ref);
        StringBuilder sel = new StringBuilder("id");
        for (String k : new String[] {"number", "name"}) {
            if (rt.findProperty(k) != null) {
                sel.append(',').append(k);
            }
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ref, sel.toString(), filters.toArray(new QFilter[0]));
        for (DynamicObject o : rows) {
            v.note("  " + o.get("id") + (o.containsProperty("number") ? " " + o.get("number") : "")
                    + (o.containsProperty("name") ? " " + o.get("name") : ""));
        }
        v.note(rows.size() + " records");
    }

    private static String refEntity(IDataEntityProperty p, String key) {
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).getBaseEntityId();
        }
        if (p instanceof MulBasedataProp) {
            return ((MulBasedataProp) p).getBaseEntityId();
        }
        throw new IllegalArgumentException(key + " is not a basedata field");
    }

    private void doOperation(String key) {
        FormView v = current();
        FormOperate op = new FormOperate(key);
        BeforeDoOperationEventArgs b = new BeforeDoOperationEventArgs(op);
        v.each(p -> p.beforeDoOperation(b));
        if (b.isCancel()) {
            v.note("operation " + key + " cancelled");
            return;
        }
        JSONObject ops = Meta.raw(v.getFormId()).getJSONObject("operations");
        if (v.isList() && "new".equals(key)) {
            BillShowParameter p = billParam(v.getBillFormId(), null, OperationStatus.ADDNEW);
            v.note("show form " + p);
            host.openForm(v.getBillFormId(), null, p, v);
        } else if (ops != null && ops.containsKey(key) || List.of("save", "submit", "audit", "unaudit", "delete").contains(key)) {
            if (v.isList()) {
                Object pk = billList(v).getFocusRowPkId();
                print(v, key, OperationServiceHelper.executeOperate(key, v.getFormId(), new Object[] {pk}, OperateOption.create()));
            } else {
                DynamicObject d = v.getModel().getDataEntity();
                OperationResult r = OperationServiceHelper.executeOperate(key, v.getFormId(), new DynamicObject[] {d}, OperateOption.create());
                print(v, key, r);
                Object pk = d.getPkValue();
                DynamicObject saved = r.isSuccess() && !Values.isEmptyId(pk) ? BusinessDataServiceHelper.loadSingle(pk, v.getFormId()) : null;
                if (saved != null) {
                    v.getBillModel().setDataEntity(saved);
                }
            }
        } else if (!v.isList() && "new".equals(key)) {
            v.newData();
            v.each(p -> p.beforeBindData(new EventObject(v)));
            v.each(p -> p.afterBindData(new EventObject(v)));
        } else if (!v.isList() && "copy".equals(key)) {
            DynamicObject copy = kd.bos.stub.data.Records.copy(v.getModel().getDataEntity(), true);
            // a copy is a new draft: its bill status goes back to the field's default
            copy.getDynamicObjectType().getProperties().stream().filter(p -> p instanceof BillStatusProp)
                    .forEach(p -> copy.set(p.getName(), ((BillStatusProp) p).getDefValue()));
            v.getBillModel().setDataEntity(copy);
            v.note("copied into a new record");
            v.each(p -> p.afterCopyData(new EventObject(v)));
        } else if (!v.isList() && key.startsWith("moveentry")) {
            String entry = v.getLastEntry();
            boolean moved = entry != null && v.getBillModel().moveEntryRow(entry, v.getModel().getEntryCurrentRowIndex(entry), key.endsWith("up"));
            v.note(moved ? "moved row of " + entry + " to " + v.getModel().getEntryCurrentRowIndex(entry) : "no row to move");
        } else {
            v.note("form operation " + key + " (no operation service binding)");
        }
        v.each(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, key)));
    }

    private void print(FormView v, String key, OperationResult r) {
        Consumer<String> out = v == null ? s -> host.print("  " + s) : v::note;
        out.accept("operation " + key + ": " + (r.isSuccess() ? "success" : "failed")
                + (r.getMessage() == null ? "" : " " + r.getMessage()) + ", pks " + r.getSuccessPkIds()
                + (r.getBillNos().isEmpty() ? "" : ", numbers " + r.getBillNos().values()));
        for (IOperateInfo i : r.getAllErrorOrValidateInfo()) {
            out.accept("error " + i.getPkValue() + ": " + i.getMessage());
        }
    }

    /** A record imported through the web API: model filled in init mode, afterImportData, then saved. */
    private void importRecord(String formId, String json) {
        FormView v = new FormView(host, formId, false, null, null);
        v.each(p -> p.registerListener(new EventObject(v)));
        BillModel m = v.getBillModel();
        m.createNewData();
        JSONObject rec = JSON.parseObject(json);
        m.beginInit();
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            IDataEntityProperty p = field(v, e.getKey());
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                for (Object rowObj : (JSONArray) e.getValue()) {
                    int row = m.createNewEntryRow(e.getKey());
                    ((JSONObject) rowObj).forEach((k, x) -> m.setValue(k, x, row));
                }
            } else {
                m.setValue(e.getKey(), e.getValue());
            }
        }
        m.setFromWebApi(true);
        // the import fills the model as one step: afterImportData's writes raise no propertyChanged either
        v.each(p -> p.afterImportData(new ImportDataEventArgs(v)));
        m.endInit();
        print(v, "save", OperationServiceHelper.executeOperate("save", formId, new DynamicObject[] {m.getDataEntity()}, OperateOption.create()));
    }

    private void answer(boolean yes) {
        for (FormView v : host.views()) {
            if (v.hasConfirm()) {
                v.answer(yes);
                return;
            }
        }
        throw new IllegalStateException("no confirm box is open");
    }

    private void returnData(String json) {
        FormView v = current();
        FormShowParameter p = v.getPendingChild();
        if (p != null) {
            Object data = json == null ? null : json(json);
            if (!(p instanceof ListShowParameter) && data != null && !(data instanceof Map)) {
                // pickers hand back text (a field key, or JSON such as a node list or a condition)
                data = data instanceof String ? data : json;
            }
            if (p instanceof ListShowParameter && data != null) {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                for (Object o : Values.items(data)) {
                    ListSelectedRow r = new ListSelectedRow();
                    r.setPrimaryKeyValue(o instanceof Integer ? (Object) ((Integer) o).longValue() : o);
                    rows.add(r);
                }
                data = rows;
            }
            v.returnFromPending(data);
        } else if (v.getParent() != null) {
            if (json != null) {
                v.returnDataToParent(json(json));
            }
            v.close();
        } else {
            throw new IllegalStateException("no child form to return from");
        }
    }

    // ---- platform calls

    private void invoke(String className, String method, List<String> args) throws Exception {
        for (Method m : Class.forName(className).getMethods()) {
            if (!m.getName().equals(method) || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != args.size()) {
                continue;
            }
            Type[] types = m.getGenericParameterTypes();
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = arg(args.get(i), types[i]);
            }
            Object r;
            try {
                r = m.invoke(null, values);
            } catch (InvocationTargetException e) {
                throw (Exception) (e.getCause() instanceof Exception ? e.getCause() : e);
            }
            host.print("  " + method + (m.getReturnType() == void.class ? " done" : " returned " + FormView.fmt(r)));
            return;
        }
        throw new NoSuchMethodException("public static " + className + "." + method + " with " + args.size() + " arguments");
    }

    private static Object arg(String text, Type t) {
        if (t == String.class && !text.startsWith("\"")) {
            return text;
        }
        if (t == Object.class) {
            Object o = json(text);
            return o instanceof Integer ? (Object) ((Integer) o).longValue() : o;
        }
        return JSON.parseObject(text, t);
    }

    private void query(String rest) {
        String[] a = rest.split("\\s+", 3);
        QFilter[] filters = a.length > 2 ? new QFilter[] {QFilter.of(a[2])} : null;
        DynamicObjectCollection rows = QueryServiceHelper.query(a[0], a[1], filters);
        for (DynamicObject o : rows) {
            StringBuilder sb = new StringBuilder();
            for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
                sb.append(sb.length() == 0 ? "" : ", ").append(p.getName()).append('=').append(FormView.fmt(o.get(p)));
            }
            host.print("  " + sb);
        }
        host.print("  " + rows.size() + " rows");
    }

    // ---- parsing

    private Path path(String name) {
        Path p = Paths.get(name);
        return p.isAbsolute() || Files.exists(p) ? p : baseDir.resolve(name);
    }

    private static Object pk(String s) {
        return s.matches("-?\\d+") ? (Object) Long.parseLong(s) : s;
    }

    /** A JSON value (numbers, strings, arrays, objects, null), or the text itself when it is not JSON. */
    private static Object json(String s) {
        if (s == null || "null".equals(s)) {
            return null;
        }
        try {
            return JSON.parse(s);
        } catch (RuntimeException e) {
            return s;
        }
    }

    /** Words of a command line; a JSON object, array or string is one word even with spaces. */
    static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            if (Character.isWhitespace(s.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            char c = s.charAt(i);
            if (c == '{' || c == '[' || c == '"') {
                int depth = 0;
                boolean str = false;
                for (; i < n; i++) {
                    char d = s.charAt(i);
                    if (str) {
                        if (d == '\\') {
                            i++;
                        } else if (d == '"') {
                            str = false;
                            if (depth == 0) {
                                i++;
                                break;
                            }
                        }
                    } else if (d == '"') {
                        str = true;
                    } else if (d == '{' || d == '[') {
                        depth++;
                    } else if ((d == '}' || d == ']') && --depth == 0) {
                        i++;
                        break;
                    }
                }
            } else {
                while (i < n && !Character.isWhitespace(s.charAt(i))) {
                    i++;
                }
            }
            out.add(s.substring(start, Math.min(i, n)));
        }
        return out;
    }

    private static String describe(Throwable e) {
        while ((e instanceof InvocationTargetException || e instanceof java.lang.reflect.UndeclaredThrowableException) && e.getCause() != null) {
            e = e.getCause();
        }
        StringBuilder sb = new StringBuilder(e.getClass().getSimpleName()).append(": ").append(e.getMessage());
        StackTraceElement at = Arrays.stream(e.getStackTrace()).filter(f -> f.getClassName().startsWith("kd.scmc."))
                .findFirst().orElse(e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null);
        if (at != null) {
            sb.append(" (at ").append(at.getClassName()).append('.').append(at.getMethodName())
                    .append(':').append(at.getLineNumber()).append(')');
        }
        if (e.getCause() != null && e.getCause() != e) {
            sb.append(" caused by ").append(e.getCause());
        }
        return sb.toString();
    }
}
