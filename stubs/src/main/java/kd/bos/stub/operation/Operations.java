// Stand-in for the host platform's operation service (runs bound operation plug-ins and validators); not the real platform.
package kd.bos.stub.operation;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.data.Meta;
import kd.bos.stub.data.Values;

/**
 * Runs an operation as the metadata binds it ("operations": {key: {type, plugins, validators}}):
 * onPreparePropertys, onAddValidators, the state check of the type, the validators (a record with
 * an error message fails, the others go on), then in one transaction beginOperationTransaction and
 * the work of the type: save, submit (A to B, saved), audit (B to C), unaudit (C to A), delete,
 * custom (nothing). An exception aborts the whole operation: rolled back, its text the message.
 * There is no workflow here, so the option's variables (e.g. "WF") change nothing.
 */
public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String opKey, String entity, Object[] pksOrRecords, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject meta = Meta.raw(entity);
        JSONObject fields = meta == null ? null : meta.getJSONObject("fields");
        JSONObject op = meta == null || meta.getJSONObject("operations") == null ? null
                : meta.getJSONObject("operations").getJSONObject(opKey);
        String type = op == null ? opKey : op.getString("type") == null ? opKey : op.getString("type");
        try {
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            for (Object cls : list(op, "plugins")) {
                plugins.add((AbstractOperationServicePlugIn) newInstance((String) cls));
            }
            List<AbstractValidator> validators = new ArrayList<>();
            for (Object cls : list(op, "validators")) {
                validators.add((AbstractValidator) newInstance((String) cls));
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators);
            plugins.forEach(p -> p.onAddValidators(addValidators));
            // Whole records are loaded, so the fields asked for are always there.
            validators.forEach(AbstractValidator::preparePropertys);

            List<DynamicObject> records = new ArrayList<>();
            for (Object o : pksOrRecords) {
                DynamicObject record = o instanceof DynamicObject ? (DynamicObject) o
                        : BusinessDataServiceHelper.loadSingle(o, entity);
                if (record == null) {
                    result.addError(o, "数据不存在或已被删除。");
                } else {
                    records.add(record);
                }
            }
            if ("save".equals(type) || "submit".equals(type)) {
                // as the host's save: a new record gets its id and, for a bill, its number first
                for (DynamicObject r : records) {
                    if (Values.isEmptyId(r.getPkValue())) {
                        long id = ORM.create().genLongId(entity);
                        r.set("id", Meta.stringPk(entity) ? (Object) String.valueOf(id) : (Object) id);
                    }
                    if (fields != null && fields.containsKey("billno") && StringUtils.isBlank(r.getString("billno"))) {
                        r.set("billno", CodeRuleServiceHelper.getNumber(entity, r, ""));
                    }
                }
            }
            String billNoKey = fields == null ? null : fields.containsKey("billno") ? "billno"
                    : fields.containsKey("number") ? "number" : null;
            if (billNoKey != null) {
                for (DynamicObject r : records) {
                    if (StringUtils.isNotBlank(r.getString(billNoKey))) {
                        result.getBillNos().put(pkOf(r).toString(), r.getString(billNoKey));
                    }
                }
            }
            String statusKey = statusKey(fields);
            String[] fromTo = statusChange(type);
            if (statusKey != null && fromTo != null) {
                records.removeIf(r -> {
                    String status = r.getString(statusKey);
                    boolean ok = fromTo[0].contains(status == null || status.isEmpty() ? "A" : status);
                    if (!ok) {
                        result.addError(pkOf(r), "单据状态为" + status + "，不能" + opName(type, op) + "。");
                    }
                    return !ok;
                });
            }
            for (AbstractValidator validator : validators) {
                List<ExtendedDataEntity> ext = new ArrayList<>();
                records.forEach(r -> ext.add(new ExtendedDataEntity(r)));
                validator.init(opKey, ext.toArray(new ExtendedDataEntity[0]));
                validator.validate();
                for (Object[] msg : validator.getMessages()) {
                    DynamicObject r = ((ExtendedDataEntity) msg[0]).getDataEntity();
                    result.addError(pkOf(r), (String) msg[1]);
                    records.removeIf(x -> x == r);
                }
            }
            if (records.isEmpty()) {
                result.setSuccess(false);
                if (result.getAllErrorOrValidateInfo().isEmpty()) {
                    result.setMessage("没有可" + opName(type, op) + "的数据。");
                }
                return summarize(result, pksOrRecords.length);
            }
            DynamicObject[] data = records.toArray(new DynamicObject[0]);
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(data)));
                    work(type, entity, data, statusKey, fromTo);
                } catch (RuntimeException ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
            for (DynamicObject r : data) {
                result.getSuccessPkIds().add(pkOf(r));
            }
            return summarize(result, pksOrRecords.length);
        } catch (RuntimeException ex) {
            OperationResult failed = new OperationResult();
            failed.setSuccess(false);
            failed.getBillNos().putAll(result.getBillNos());
            failed.getAllErrorOrValidateInfo().addAll(result.getAllErrorOrValidateInfo());
            failed.setMessage(ex.getMessage() == null ? ex.toString() : ex.getMessage());
            return failed;
        }
    }

    private static void work(String type, String entity, DynamicObject[] data, String statusKey, String[] fromTo) {
        if (fromTo != null && fromTo[1] != null && statusKey != null) {
            for (DynamicObject r : data) {
                r.set(statusKey, fromTo[1]);
            }
        }
        switch (type) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
                SaveServiceHelper.save(data);
                break;
            case "delete":
                List<Object> pks = new ArrayList<>();
                for (DynamicObject r : data) {
                    pks.add(r.getPkValue());
                }
                DeleteServiceHelper.delete(entity, new QFilter[] { new QFilter("id", "in", pks) });
                break;
            default:
                // custom: the plug-ins do the work
        }
    }

    /** Allowed statuses before (letters) and the status after, per operation type. */
    private static String[] statusChange(String type) {
        switch (type) {
            case "submit":
                return new String[] { "A", "B" };
            case "audit":
                return new String[] { "B", "C" };
            case "unaudit":
                return new String[] { "C", "A" };
            case "delete":
                return new String[] { "AB", null };
            default:
                return null;
        }
    }

    private static String statusKey(JSONObject fields) {
        if (fields == null) {
            return null;
        }
        for (String key : fields.keySet()) {
            JSONObject f = fields.getJSONObject(key);
            if (f != null && "BillStatusProp".equals(f.getString("type"))) {
                return key;
            }
        }
        return fields.containsKey("billstatus") ? "billstatus" : fields.containsKey("status") ? "status" : null;
    }

    private static OperationResult summarize(OperationResult result, int total) {
        if (!result.isSuccess() && result.getMessage() == null) {
            int failed = total - result.getSuccessPkIds().size();
            result.setMessage("共" + total + "张单据，成功" + result.getSuccessPkIds().size() + "张，失败" + failed + "张。");
        }
        return result;
    }

    private static String opName(String type, JSONObject op) {
        if (op != null && op.getString("name") != null) {
            return op.getString("name");
        }
        switch (type) {
            case "save":
                return "保存";
            case "submit":
                return "提交";
            case "audit":
                return "审核";
            case "unaudit":
                return "反审核";
            case "delete":
                return "删除";
            default:
                return type;
        }
    }

    private static Object pkOf(DynamicObject record) {
        Object pk = record.getPkValue();
        return pk == null ? 0L : pk;
    }

    private static List<Object> list(JSONObject op, String key) {
        JSONArray arr = op == null ? null : op.getJSONArray(key);
        return arr == null ? new ArrayList<>() : arr;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }
}
