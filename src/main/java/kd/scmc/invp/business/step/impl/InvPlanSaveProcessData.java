/*
 * Plan step whose innerExecute only calls its private saveMatchDetail method.
 */
package kd.scmc.invp.business.step.impl;

import kd.scmc.invp.business.step.AbstractInvPlanStep;

public class InvPlanSaveProcessData extends AbstractInvPlanStep {
	@Override
	public void innerExecute() {
		saveMatchDetail();
	}

	private void saveMatchDetail() {
	}
}
