// Stand-in for the host platform's field-tree build option (kd.bos API): which field classes the tree keeps; not the real platform.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

public class PropTreeBuildOption {
    private final List<Class<?>> matchedClassTypes = new ArrayList<>();

    public void addMatchedClassTypes(Class<?> type) {
        matchedClassTypes.add(type);
    }

    public List<Class<?>> getMatchedClassTypes() {
        return matchedClassTypes;
    }
}
