// Stand-in for the host platform's property metadata (kd.bos API); not the real platform.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    String getAlias();

    IDataEntityType getParent();
}
