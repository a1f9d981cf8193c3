// Stand-in for the host platform's form view (kd.bos.form.IFormView); not the real platform.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getEntityId();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    /** null when the form has no such control. */
    <T extends Control> T getControl(String key);

    void updateView(String key);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    IFormView getParentView();

    IPageCache getPageCache();

    void showTipNotification(String message);

    void showConfirm(String message, String title, MessageBoxOptions options, ConfirmTypes confirmTypes,
            ConfirmCallBackListener callBack, java.util.Map<Integer, String> btnNameMaps, String customValue);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);
}
