// Stand-in for the host platform's field control (kd.bos.form.field.FieldEdit); not the real platform.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.stub.form.FormView;

public class FieldEdit extends Control {
    public FieldEdit(String key, FormView view) { super(key, view); }

    public void setMustInput(boolean mustInput) { view.setMustInput(key, mustInput); }

    /**
     * This stub only logs the caption, while the platform shows it as the field's label.
     */
    public void setCaption(LocaleString caption) { view.note("caption " + key + " = " + caption.getLocaleValue()); }

    public IDataEntityProperty getProperty() { return view.getModel().getDataEntityType().findProperty(key); }
}
