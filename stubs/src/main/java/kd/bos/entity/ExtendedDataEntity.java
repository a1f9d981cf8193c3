// Stand-in for the host platform's validator data wrapper (kd.bos API); not the real platform.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** One record handed to a validator. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
