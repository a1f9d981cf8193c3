// Stand-in for the host platform's selected list rows (kd.bos API); not the real platform.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** Rows selected in a list (handed back by a lookup list). */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;
}
