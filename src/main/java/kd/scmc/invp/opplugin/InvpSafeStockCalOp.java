/*
 * Dispatches a safe stock calculation for each selected scheme. One InvpFactorCalHelper is set up
 * with the queue name, the scheme and calculation log entity names, and the SafeStockCalConsumer
 * name. The scheme fields listed in onPreparePropertys are loaded so they are present on the
 * entities handed to dispatch. InvpSafeStockSaveValidator is registered for the operation.
 */
package kd.scmc.invp.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.invp.common.helper.InvpFactorCalHelper;
import kd.scmc.invp.validator.InvpSafeStockSaveValidator;

public class InvpSafeStockCalOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("consumptionmodel");
		e.getFieldKeys().add("invlevel");
		e.getFieldKeys().add("invlevelcol");
		e.getFieldKeys().add("invlevelcolsign");
		e.getFieldKeys().add("demmapping");
		e.getFieldKeys().add("servicelevel");
		e.getFieldKeys().add("coefficient");
		e.getFieldKeys().add("tracedays");
		e.getFieldKeys().add("updatetype");
		e.getFieldKeys().add("calplugin");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new InvpSafeStockSaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		InvpFactorCalHelper calHelper = new InvpFactorCalHelper("kd.scmc.invp.invpcal_queue",
				"invp_safestock_scheme",
				"invp_safestock_callog",
				"SafeStockCalConsumer");
		// The same helper instance serves every entity in the batch, one dispatch call per scheme.
		for (DynamicObject dataEntity : dataEntities) {
			calHelper.dispatch(dataEntity);
		}
	}
}
