// Stand-in for the host platform's operation plug-in base (kd.bos API); not the real platform.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** Operation plug-in; the operation service (kd.bos.stub.operation.Operations) calls these in order. */
public abstract class AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
