// Stand-in for the host platform's bill conversion (push) service (kd.bos API); not the real platform.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.data.Meta;
import kd.bos.stub.operation.Operations;

/**
 * Push: a conversion rule (a botp_crlist record: sourceentitynumber, targetentitynumber, enabled and
 * entry fieldentry of sourcefield -> targetfield pairs) turns each selected source bill into one
 * target bill. A field path starting with an entry key ("entryentity.qty") reads or writes that
 * entry: each selected source entry row gives one target entry row; a header target takes the
 * value of the first selected row. Without a rule id the first enabled rule for the two entities is
 * used.
 */
public class ConvertServiceHelper {
    private static final String RULE = "botp_crlist";

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        String src = args.getSourceEntityNumber();
        String tgt = args.getTargetEntityNumber();
        DynamicObject rule = findRule(args.getRuleId(), src, tgt);
        if (rule == null) {
            result.setSuccess(false);
            result.setMessage("没有从" + src + "到" + tgt + "的可用单据转换规则。");
            return result;
        }
        // selected rows per source bill, in the order selected
        Map<Object, List<ListSelectedRow>> bills = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            bills.computeIfAbsent(row.getPrimaryKeyValue(), k -> new ArrayList<>()).add(row);
        }
        JSONObject srcEntries = entries(src);
        JSONObject tgtEntries = entries(tgt);
        // In this stub each source bill always gives its own target bill. Rule settings for
        // grouping or merging source bills, which a real conversion rule can carry, are not
        // applied.
        for (Map.Entry<Object, List<ListSelectedRow>> bill : bills.entrySet()) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(bill.getKey(), src);
            if (source == null) {
                result.setSuccess(false);
                result.getBillReports().add("源单" + bill.getKey() + "不存在。");
                continue;
            }
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(tgt);
            // target entry key -> (source entry row -> target entry row)
            Map<String, Map<DynamicObject, DynamicObject>> targetRows = new LinkedHashMap<>();
            for (DynamicObject pair : rule.getDynamicObjectCollection("fieldentry")) {
                String srcField = pair.getString("sourcefield");
                String tgtField = pair.getString("targetfield");
                String srcEntry = entryOf(srcField, srcEntries);
                String tgtEntry = entryOf(tgtField, tgtEntries);
                List<DynamicObject> srcRows = srcEntry == null ? null : selectedRows(source, srcEntry, bill.getValue());
                if (tgtEntry == null) {
                    Object value = srcEntry == null ? source.get(srcField)
                            : srcRows.isEmpty() ? null : srcRows.get(0).get(srcField.substring(srcEntry.length() + 1));
                    target.set(tgtField, value);
                    continue;
                }
                List<DynamicObject> from = srcRows == null ? List.of(source) : srcRows;
                Map<DynamicObject, DynamicObject> rows = targetRows.computeIfAbsent(tgtEntry, k -> new IdentityHashMap<>());
                for (DynamicObject srcRow : from) {
                    DynamicObject tgtRow = rows.get(srcRow);
                    if (tgtRow == null) {
                        DynamicObjectCollection coll = target.getDynamicObjectCollection(tgtEntry);
                        tgtRow = coll.addNew();
                        tgtRow.set("seq", coll.size());
                        rows.put(srcRow, tgtRow);
                    }
                    Object value = srcEntry == null ? srcRow.get(srcField) : srcRow.get(srcField.substring(srcEntry.length() + 1));
                    tgtRow.set(tgtField.substring(tgtEntry.length() + 1), value);
                }
            }
            result.getTargets().add(target);
        }
        if (!result.isSuccess() && result.getMessage() == null) {
            result.setMessage("部分源单转换失败。");
        }
        return result;
    }

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = push(args);
        if (result.getTargets().isEmpty()) {
            return result;
        }
        OperationResult saved = Operations.execute("save", args.getTargetEntityNumber(),
                result.getTargets().toArray(new DynamicObject[0]), OperateOption.create());
        if (!saved.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(saved.getMessage());
            saved.getAllErrorOrValidateInfo().forEach(i -> result.getBillReports().add(i.getMessage()));
        }
        return result;
    }

    private static DynamicObject findRule(String ruleId, String src, String tgt) {
        if (ruleId != null) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, RULE);
            return rule != null && src.equals(entityNumber(rule, "sourceentitynumber"))
                    && tgt.equals(entityNumber(rule, "targetentitynumber")) ? rule : null;
        }
        for (DynamicObject row : QueryServiceHelper.query(RULE, "id", new QFilter[0])) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(row.get("id"), RULE);
            if (rule.getBoolean("enabled") && src.equals(entityNumber(rule, "sourceentitynumber"))
                    && tgt.equals(entityNumber(rule, "targetentitynumber"))) {
                return rule;
            }
        }
        return null;
    }

    /** The entity number a rule's entity field names (the entity object's number, or the id it holds). */
    private static String entityNumber(DynamicObject rule, String key) {
        Object v = rule.get(key);
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            return obj.getString("number") != null ? obj.getString("number") : String.valueOf(obj.getPkValue());
        }
        Object id = rule.get(key + "_id");
        return id == null ? null : id.toString();
    }

    private static JSONObject entries(String entity) {
        JSONObject meta = Meta.raw(entity);
        JSONObject entries = meta == null ? null : meta.getJSONObject("entries");
        return entries == null ? new JSONObject() : entries;
    }

    private static String entryOf(String path, JSONObject entries) {
        int dot = path.indexOf('.');
        return dot > 0 && entries.containsKey(path.substring(0, dot)) ? path.substring(0, dot) : null;
    }

    /** The rows of the entry that were selected; all rows when the selection names none of them. */
    private static List<DynamicObject> selectedRows(DynamicObject bill, String entry, List<ListSelectedRow> selected) {
        List<DynamicObject> all = bill.getDynamicObjectCollection(entry);
        List<DynamicObject> rows = new ArrayList<>();
        for (ListSelectedRow sel : selected) {
            if (entry.equals(sel.getEntryEntityKey()) && sel.getEntryPrimaryKeyValue() != null) {
                for (DynamicObject row : all) {
                    if (String.valueOf(row.getPkValue()).equals(String.valueOf(sel.getEntryPrimaryKeyValue()))
                            && rows.stream().noneMatch(r -> r == row)) {
                        rows.add(row);
                    }
                }
            }
        }
        return rows.isEmpty() && selected.stream().noneMatch(s -> entry.equals(s.getEntryEntityKey())) ? all : rows;
    }
}
