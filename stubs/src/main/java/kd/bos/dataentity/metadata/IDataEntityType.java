// Stand-in for the host platform's entity type metadata (kd.bos API); not the real platform.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    DataEntityPropertyCollection getProperties();
}
