/*
 * Registers InvpInvLevelSubmitValidator by adding it directly to the operation's validator list,
 * and does nothing else.
 */
package kd.scmc.invp.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scmc.invp.validator.InvpInvLevelSubmitValidator;

public class InvpInvLevelSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new InvpInvLevelSubmitValidator());
	}

}
