/*
 * Customizes the safe stock record list in three ways. The filter panel gets a default
 * organization item for the bizorg field. Clicking a scheme number opens that record's safe stock
 * scheme read-only in a new main tab instead of running the default link action. Before the "new"
 * operation, the list's organization filter is checked: one selected organization is kept in the
 * page cache under defaultOrg, and otherwise that key is removed.
 */
package kd.scmc.invp.formplugin.list;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.invp.common.helper.PlanViewOrgHelper;

public class InvpSafeStockRecordListPlugin extends AbstractListPlugin {

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		PlanViewOrgHelper.setDefaultOrgItem("invp_safestock_record", commonFilterColumns, "bizorg");
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		
		String fieldName = args.getFieldName();
		if ("scheme_number".equals(fieldName)) {
			// Cancelling stops the platform's own hyperlink handling, so only the scheme form
			// built below is opened.
			args.setCancel(true);
			BillList source = (BillList) args.getHyperLinkClickEvent().getSource();
			Object focusRowPkId = source.getFocusRowPkId();
			// Only the scheme field of the focused row's record is queried; its value becomes the
			// primary key of the scheme form shown in view status.
			DynamicObject record = QueryServiceHelper.queryOne("invp_safestock_record", "scheme", new QFilter("id", "=", focusRowPkId).toArray());
			
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setFormId("invp_safestock_scheme");
			showParameter.setPkId(record.get("scheme"));
			// 设置应用编码
			showParameter.setAppId("invp");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setStatus(OperationStatus.VIEW);
			getView().showForm(showParameter);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		if ("new".equals(key)) {
			ControlFilters controlFilters = ((IListView) getView()).getControlFilters();
			Map<String, ControlFilter> filters = controlFilters.getFilters();
			IPageCache pageCache = getView().getPageCache();
			// Only the bos_org.id filter affects the cache; every other filter key is skipped.
			for (Map.Entry<String, ControlFilter> filterEntry : filters.entrySet()) {
				String filterKey = filterEntry.getKey();
				if (!"bos_org.id".equals(filterKey)) {
					continue;
				}
				ControlFilter value = filterEntry.getValue();
				// Exactly one selected organization is cached as a string and the method returns;
				// with no value or several values the key is removed so no earlier choice lingers.
				// For example, values [101] cache "101", while [101, 102] clear it.
				if(value != null && value.getValue().size() == 1) {
					pageCache.put("defaultOrg", value.getValue().get(0).toString());
					return;
				} else {
					pageCache.remove("defaultOrg");
				}
			}
		}
	}

}
