// Stand-in for the host platform's bill data model (kd.bos.mvc.bill.BillModel): the form's values over its DynamicObject;
// a write outside beginInit/endInit raises propertyChanged on the form's plug-ins. Not the real platform.
package kd.bos.mvc.bill;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.data.Values;
import kd.bos.stub.form.FormView;

public class BillModel implements IDataModel {
    private final MainEntityType type;
    private final FormView view;
    private DynamicObject data;
    private int initDepth;
    private boolean fromWebApi;
    private final Map<String, Integer> currentRows = new HashMap<>();

    /** view: the form whose plug-ins hear the model's events (null: none). */
    public BillModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
    }

    /** A new record with the metadata's defaults (written in init mode). */
    public void createNewData() {
        setDataEntity(BusinessDataServiceHelper.newDynamicObject(type.getName()));
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    public boolean isFromWebApi() { return fromWebApi; }

    public void setFromWebApi(boolean fromWebApi) { this.fromWebApi = fromWebApi; }

    private IDataEntityProperty prop(String key) {
        IDataEntityProperty p = type.findProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("form " + type.getName() + " has no field " + key);
        }
        return p;
    }

    /** The entry a field belongs to, or null for a header field. */
    public String entryOf(IDataEntityProperty p) {
        return p.getParent() instanceof EntryType ? p.getParent().getName() : null;
    }

    private int rowIndex(IDataEntityProperty p, int row) {
        String entry = entryOf(p);
        return entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
    }

    private DynamicObject target(IDataEntityProperty p, int row) {
        String entry = entryOf(p);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) { return getValue(key, -1); }

    @Override
    public Object getValue(String key, int row) {
        IDataEntityProperty p = prop(key);
        DynamicObject t = target(p, rowIndex(p, row));
        return t == null ? null : t.get(p);
    }

    @Override
    public void setValue(String key, Object value) { setValue(key, value, -1); }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty p = prop(key);
        int r = rowIndex(p, row);
        DynamicObject t = target(p, r);
        if (t == null) {
            throw new IllegalArgumentException("no row " + r + " in entry " + entryOf(p) + " for field " + key);
        }
        Object old = t.get(p);
        if (p instanceof MulBasedataProp) {
            MulBasedataDynamicObjectCollection c = new MulBasedataDynamicObjectCollection(((EntryProp) p).getItemType(), t);
            for (Object item : value == null ? List.of() : Values.items(value)) {
                Object pk = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                        ? ((DynamicObject) item).get("fbasedataid") : item;
                c.addNew().set("fbasedataid", pk);
            }
            t.set(p, c);
        } else {
            t.set(p, value);
        }
        Object now = t.get(p);
        if (same(old, now)) {
            return;
        }
        if (view != null) {
            String entry = entryOf(p);
            view.note("value " + (entry == null ? "" : entry + "[" + r + "].") + key + " = " + FormView.fmt(now));
            if (initDepth == 0) {
                view.firePropertyChanged(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(r, now, old)}));
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Collection || b instanceof Collection) {
            return ids(a).equals(ids(b));
        }
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return a != null && b != null && Values.eq(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Values.eq(a, b);
    }

    private static List<Object> ids(Object c) {
        return c == null ? List.of() : ((Collection<?>) c).stream()
                .map(o -> o instanceof DynamicObject ? ((DynamicObject) o).get("fbasedataid_id") : o).collect(Collectors.toList());
    }

    @Override
    public void setItemValueByID(String key, Object pk) { setValue(key, pk, -1); }

    @Override
    public void beginInit() { initDepth++; }

    @Override
    public void endInit() { initDepth = Math.max(0, initDepth - 1); }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        return r != null ? r : getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) { currentRows.put(entryKey, row); }

    @Override
    public DynamicObject getDataEntity() { return data; }

    /**
     * The includeEntry flag is ignored in this stub. Both overloads return the same record object,
     * and it always holds every entry row, whether or not entry data was asked for.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) { return data; }

    @Override
    public MainEntityType getDataEntityType() { return type; }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) { return data.getDynamicObjectCollection(entryKey); }

    @Override
    public int getEntryRowCount(String entryKey) { return getEntryEntity(entryKey).size(); }

    @Override
    public int createNewEntryRow(String entryKey) { return batchCreateNewEntryRow(entryKey, 1)[0]; }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] idx = new int[rowCount];
        RowDataEntity[] added = new RowDataEntity[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = rows.addNew();
            idx[i] = rows.size() - 1;
            added[i] = new RowDataEntity(idx[i]);
        }
        if (view != null && rowCount > 0) {
            view.note("rows added " + entryKey + java.util.Arrays.toString(idx));
            if (initDepth == 0) {
                view.fireAfterAddRow(new AfterAddRowEventArgs((EntryProp) type.findProperty(entryKey), added));
            }
        }
        return idx;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (!rows.isEmpty() && view != null) {
            view.note("rows deleted " + entryKey + " (" + rows.size() + ")");
        }
        rows.clear();
        currentRows.remove(entryKey);
    }

    /** Stand-in: swaps an entry row with the one above (up) or below, renumbering "seq". */
    public boolean moveEntryRow(String entryKey, int row, boolean up) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int other = up ? row - 1 : row + 1;
        if (row < 0 || other < 0 || other >= rows.size()) {
            return false;
        }
        DynamicObject a = rows.get(row);
        rows.set(row, rows.get(other));
        rows.set(other, a);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
        currentRows.put(entryKey, other);
        return true;
    }

    /** Stand-in: whether the field is a reference (single or multi basedata). */
    public static boolean isRef(IDataEntityProperty p) {
        return p instanceof BasedataProp || p instanceof MulBasedataProp;
    }
}
