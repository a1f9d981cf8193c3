// Stand-in for the host platform's parameter of a form to show (kd.bos.form.FormShowParameter); not the real platform.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String pageId;
    private String appId;
    private OperationStatus status;
    private CloseCallBack closeCallBack;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private final List<String> custPlugins = new ArrayList<>();

    public String getFormId() { return formId; }

    public void setFormId(String formId) { this.formId = formId; }

    public void setPageId(String pageId) { this.pageId = pageId; }

    public void setAppId(String appId) { this.appId = appId; }

    public void setStatus(OperationStatus status) { this.status = status; }

    public CloseCallBack getCloseCallBack() { return closeCallBack; }

    public void setCloseCallBack(CloseCallBack closeCallBack) { this.closeCallBack = closeCallBack; }

    public Map<String, Object> getCustomParams() { return customParams; }

    public void setCustomParams(Map<String, Object> customParams) { this.customParams = customParams; }

    public void setCustomParam(String key, Object value) { customParams.put(key, value); }

    public OpenStyle getOpenStyle() { return openStyle; }

    public void addCustPlugin(String className) { custPlugins.add(className); }

    public List<String> getCustPlugins() { return custPlugins; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("{formId=").append(formId);
        if (openStyle.getShowType() != null) sb.append(", showType=").append(openStyle.getShowType());
        if (status != null) sb.append(", status=").append(status);
        if (appId != null) sb.append(", appId=").append(appId);
        if (pageId != null) sb.append(", pageId=").append(pageId);
        if (!customParams.isEmpty()) {
            Map<String, Object> shown = new LinkedHashMap<>();
            customParams.forEach((k, v) -> shown.put(k, v instanceof String && ((String) v).length() > 80 ? ((String) v).substring(0, 77) + "..." : v));
            sb.append(", customParams=").append(shown);
        }
        if (!custPlugins.isEmpty()) sb.append(", custPlugins=").append(custPlugins);
        if (closeCallBack != null) sb.append(", closeCallBack=").append(closeCallBack.getActionId());
        return sb.append(extra()).append('}').toString();
    }

    protected String extra() { return ""; }
}
