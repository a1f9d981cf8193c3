/*
 * Tests the "stop" operation of invp_planlog from start to finish. Fixture records are loaded, and
 * the cache status, progress and distributed lock that a running plan leaves are set up by hand.
 * Stop is then run on one log that is accepted and one that is refused. Each outcome is checked in
 * three places: the FSTATUS column, the status InvpLogHelper holds, and whether the org's lock can
 * be taken again.
 */
package kd.scmc.invp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.data.DataLoader;
import kd.scmc.invp.common.helper.InvpLogHelper;

/** Stop of a plan from its log (InvPlanStopOp on invp_planlog's "stop"). */
class InvPlanStopOpTest {

    /**
     * Reads FSTATUS of one plan-log row straight from the scm route with plain SQL, so the value
     * is what was actually written; returns null when no row has that id.
     */
    static String status(long id) {
        return DB.query(DBRoute.of("scm"), "SELECT FSTATUS FROM T_INVP_PLANLOG WHERE FID = ?", new Object[] { id },
                rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void stopsARunningPlanAndRefusesAFinishedOne() throws Exception {
        DataLoader.load(getClass().getResourceAsStream("/kd/scmc/invp/planstop/stop.json"));
        // what a run leaves while it runs: cache status and progress, the org's lock held
        InvpLogHelper.setPlanLogStatus("H10-RUN-1", "A");
        InvpLogHelper.initLogRate("H10-RUN-1");
        String lockName = RequestContext.get().getTenantId() + "-invplan-2000301";
        DLock run = DLock.create(lockName);
        // The first tryLock must win and a second handle on the same name must lose, which proves
        // the lock is really held before stop runs.
        assertTrue(run.tryLock());
        assertFalse(DLock.create(lockName).tryLock());

        // Log 2000311 belongs to the running plan set up above.
        OperationResult r = OperationServiceHelper.executeOperate("stop", "invp_planlog", new Object[] { 2000311L }, OperateOption.create());
        assertTrue(r.isSuccess(), r.getMessage());
        // After stop, the row holds "D", the helper's status is gone and a fresh handle can take
        // the lock; it is unlocked again so the lock does not stay held after the test.
        assertEquals("D", status(2000311L));
        assertNull(InvpLogHelper.getPlanLogStatus("H10-RUN-1"));
        DLock next = DLock.create(lockName);
        assertTrue(next.tryLock());
        next.unlock();

        // Log 2000312 is stored with status "B", so stop is refused with the not-running message
        // and the row keeps "B".
        r = OperationServiceHelper.executeOperate("stop", "invp_planlog", new Object[] { 2000312L }, OperateOption.create());
        assertFalse(r.isSuccess());
        assertEquals("状态不为运行中，不能手工终止。", r.getMessage());
        assertEquals("B", status(2000312L));
    }
}
