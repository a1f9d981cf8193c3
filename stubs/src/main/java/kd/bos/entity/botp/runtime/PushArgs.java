// Stand-in for the host platform's push (bill conversion) arguments (kd.bos API); not the real platform.
package kd.bos.entity.botp.runtime;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

/** Source and target entity, the selected source rows and the conversion rule (optional). */
public class PushArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private List<ListSelectedRow> selectedRows;
    private String ruleId;

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    /** Reports are always built here; the flag is accepted and ignored. */
    public void setShowReport(boolean showReport) {
    }

    /** No permission checks here; the flag is accepted and ignored. */
    public void setHasRight(boolean hasRight) {
    }

    /** Reports are always built here; the flag is accepted and ignored. */
    public void setBuildConvReport(boolean buildConvReport) {
    }
}
