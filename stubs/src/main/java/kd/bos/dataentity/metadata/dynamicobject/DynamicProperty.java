// Stand-in for the host platform's property of a dynamic entity type (kd.bos API); base of the field classes built from the
// stand-in's metadata JSON (kd.bos.stub.data.Meta); not the real platform.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    protected String name;
    protected LocaleString displayName;
    protected String alias;
    protected DynamicObjectType parent;
    protected boolean mustInput;
    protected Object defaultValue;
    protected int scale = -1;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The table column. */
    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = (DynamicObjectType) parent;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Object getDefValue() {
        return defaultValue;
    }

    public void setDefValue(Object v) {
        this.defaultValue = v;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public String toString() {
        return name;
    }
}
