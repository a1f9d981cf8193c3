// Stand-in for the host platform's entity metadata cache (kd.bos API): entity types from metadata/<number>.json; not the real platform.
package kd.bos.entity;

import kd.bos.stub.data.Meta;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return Meta.require(number);
    }
}
