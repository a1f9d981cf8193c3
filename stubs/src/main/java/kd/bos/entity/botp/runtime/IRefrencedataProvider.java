// Stand-in for the host platform's reference loader callback of a push result (kd.bos API); not the real platform.
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Called with the target records so their referenced base data can be loaded. */
@FunctionalInterface
public interface IRefrencedataProvider {
    Object load(Object[] objects, DynamicObjectType dataEntityType);
}
