/*
 * Sets a header field, or chosen fields of one entry row, to null on a form data model.
 */
package kd.scmc.invp.common.helper;

import kd.bos.entity.datamodel.IDataModel;

public class DataModelHelper {

    /**
     * 清空表头字段
     */
    public static void clearField(IDataModel model, String key) {
        model.setValue(key, null);
    }

    /**
     * 清空分录某一行的字段
     */
    public static void clearEntryField(IDataModel model, int rowIndex, String... keys) {
        // Every key is cleared on the same row, and passing no keys changes nothing.
        for (String key : keys) {
            model.setValue(key, null, rowIndex);
        }
    }
}
