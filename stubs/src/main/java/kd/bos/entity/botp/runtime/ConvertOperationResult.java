// Stand-in for the host platform's push (bill conversion) result (kd.bos API); not the real platform.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/** Target bills built by a push, and what went wrong for which source bill. */
public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final List<String> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** One line per source bill that failed to convert. */
    public List<String> getBillReports() {
        return billReports;
    }

    /** Stand-in: the target bills built. */
    public List<DynamicObject> getTargets() {
        return targets;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
        DynamicObject[] objects = targets.toArray(new DynamicObject[0]);
        if (objects.length > 0) {
            provider.load(objects, targetType);
        }
        return new ArrayList<>(Arrays.asList(objects));
    }
}
