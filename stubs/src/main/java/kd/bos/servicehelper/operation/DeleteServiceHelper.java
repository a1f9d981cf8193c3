// Stand-in for the host platform's delete service (kd.bos API): removes records with their entries; not the real platform.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.data.Meta;
import kd.bos.stub.data.Query;
import kd.bos.stub.data.Store;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : Query.load(entity, filters)) {
            ids.add(o.getPkValue());
        }
        Store.deleteRows(Meta.require(entity), ids);
        return ids.size();
    }
}
