// Stand-in for the host platform's date utilities (kd.bos API): the machine's clock; not the real platform.
package kd.bos.service;

import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;

public class KDDateUtils {
    private KDDateUtils() {
    }

    /** Today at 00:00:00. */
    public static Date today() {
        return TimeServiceHelper.today();
    }
}
