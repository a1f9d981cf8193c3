// Stand-in for the host platform's save service (kd.bos API): writes records to the database; saveOperate runs the "save"
// operation (OperationServiceHelper); not the real platform.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.data.Db;
import kd.bos.stub.data.Store;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objs) {
        try (Db.Tx tx = Db.begin()) {
            try {
                for (DynamicObject o : objs) {
                    Store.save(o);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return objs;
    }

    public static void update(DynamicObject[] objs, OperateOption option) {
        save(objs);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objs) {
        return saveOperate(entity, objs, OperateOption.create());
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, objs, option);
    }
}
