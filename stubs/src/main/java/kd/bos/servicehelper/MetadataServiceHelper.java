// Stand-in for the host platform's metadata service (kd.bos API): entity types from metadata/<number>.json, null for an entity without one; not the real platform.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.data.Meta;

public class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return Meta.get(number);
    }
}
