// Stand-in for the host platform's base of form plug-ins (kd.bos.form.plugin.AbstractFormPlugin); not the real platform.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public abstract class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    public void setView(IFormView view) { this.view = view; }

    public IFormView getView() { return view; }

    public IDataModel getModel() { return view.getModel(); }

    public IPageCache getPageCache() { return view.getPageCache(); }

    public <T extends Control> T getControl(String key) { return view.getControl(key); }

    /** Asks for the clicks of these controls (missing controls are skipped). */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control c = view.getControl(key);
            if (c != null) c.addClickListener(this);
        }
    }

    public void registerListener(EventObject e) { }

    public void afterCreateNewData(EventObject e) { }

    public void afterCopyData(EventObject e) { }

    public void beforeBindData(EventObject e) { }

    public void afterBindData(EventObject e) { }

    public void propertyChanged(PropertyChangedArgs e) { }

    public void afterAddRow(AfterAddRowEventArgs e) { }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) { }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) { }

    public void afterDoOperation(AfterDoOperationEventArgs e) { }

    public void click(EventObject e) { }

    public void closedCallBack(ClosedCallBackEvent e) { }

    public void confirmCallBack(MessageBoxClosedEvent e) { }

    public void afterImportData(ImportDataEventArgs e) { }
}
