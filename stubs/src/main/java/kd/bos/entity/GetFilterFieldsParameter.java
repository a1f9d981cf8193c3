// Stand-in for the host platform's filter-columns request (kd.bos API); not the real platform.
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType mainEntityType;
    private boolean needFlexField = true;
    private boolean needAliasEmptyFieldProp = true;

    public GetFilterFieldsParameter(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public void setNeedFlexField(boolean needFlexField) {
        this.needFlexField = needFlexField;
    }

    public void setNeedAliasEmptyFieldProp(boolean needAliasEmptyFieldProp) {
        this.needAliasEmptyFieldProp = needAliasEmptyFieldProp;
    }
}
