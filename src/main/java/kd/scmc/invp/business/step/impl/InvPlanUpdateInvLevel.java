/*
 * Inventory plan step that delegates its execution to the updateInvLevel method.
 */
package kd.scmc.invp.business.step.impl;

import kd.scmc.invp.business.step.AbstractInvPlanStep;

public class InvPlanUpdateInvLevel extends AbstractInvPlanStep {
    @Override
    public void innerExecute() {
        this.updateInvLevel();
    }

    private void updateInvLevel() {
    }
}
