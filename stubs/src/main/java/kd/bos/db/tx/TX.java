// Stand-in for the host platform's transactions (kd.bos API) over the stand-in's H2 database. A transaction opened inside
// another is a savepoint of it (its rollback is its own; it commits with the outer one); not the
// real platform.
package kd.bos.db.tx;

import kd.bos.stub.data.Db;

public class TX {
    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle(Db.begin());
    }
}
