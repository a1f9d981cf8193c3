// Stand-in for the host platform's transaction handle (kd.bos API): closing commits, or rolls back after markRollback;
// not the real platform.
package kd.bos.db.tx;

import kd.bos.stub.data.Db;

public class TXHandle implements AutoCloseable {
    private final Db.Tx tx;

    TXHandle(Db.Tx tx) {
        this.tx = tx;
    }

    public void markRollback() {
        tx.markRollback();
    }

    @Override
    public void close() {
        tx.close();
    }
}
