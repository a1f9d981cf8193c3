/*
 * Drives a dialog that edits a filter condition for a target bill type. On bind it reads the
 * custom params "number" and "filter", loads the target entity's filterable fields into the grid
 * without flex and auxiliary-property fields, then restores any saved condition. Clicking OK
 * serializes the grid's condition to JSON, hands it back to the parent together with the "row" and
 * "number" it was opened with, and closes the dialog.
 */
package kd.scmc.invp.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 页面过滤条件设置界面
 *
 */
public class ConditionSetupEditPlugin extends AbstractBillPlugIn {

	/**
	 * Key of the filter grid control; both binding and the OK click look it up by this key.
	 */
	protected final static String FILTERGRIDAP = "filtergridap";
	/**
	 * 确认按钮
	 */
	private final static String BTNOK = "btnok";
	/**
	 * 辅助属性
	 */
	public static final String AUXPTY = "auxpty";
	/**
	 * Map key under which each column produced by EntityTypeUtil.createFilterColumns carries its
	 * field path.
	 */
	public static final String FIELD_NAME = "fieldName";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter parameter = getView().getFormShowParameter();
		Map<String, Object> parameterParams = parameter.getCustomParams();

		String filter = (String) parameterParams.get("filter");
		String number = (String) parameterParams.get("number");
		// Without a target bill number the grid gets no columns and no saved condition, so the
		// dialog shows an unconfigured grid.
		if (!StringUtils.isNotEmpty(number)) {
			return;
		}
		FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
		// Columns must be set first because that call also resets the grid to an empty condition;
		// applying the saved filter afterwards keeps it from being wiped.
		setFilterByDestBillType(number, filterGrid);
		if (StringUtils.isNotEmpty(filter)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
			filterGrid.SetValue(filterCondition);
			filterGrid.getFilterGridState();
		}
		getView().updateView(FILTERGRIDAP);
	}

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(BTNOK);
	}

	@Override
	public void click(EventObject evt) {
		Control btn = (Control) evt.getSource();
		Map<String, Object> params = new HashMap(16);
		String key = btn.getKey();
		if (BTNOK.equals(key)) {
			FilterGrid filterGrid = getView().getControl(FILTERGRIDAP);
			FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
			String filter = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
			FormShowParameter parameter = getView().getFormShowParameter();
			Map<String, Object> parameterParams = parameter.getCustomParams();

			// The int cast unboxes the param, so the caller must pass "row" or this throws a
			// NullPointerException.
			int row = (Integer) parameterParams.get("row");
			String number = (String) parameterParams.get("number");

			params.put("filter", filter);
			params.put("row", row);
			params.put("number", number);

			// The returned map echoes "row" and "number" unchanged so the parent can tell which of
			// its rows the new filter belongs to.
			getView().returnDataToParent(params);
			getView().close();
		}
	}

	/**
	 * 按目标单据类型设置过滤条件组件的可选字段
	 *
	 * @param number   目标单据类型number
	 * @param filterGrid 过滤条件组件
	 */
	private void setFilterByDestBillType(String number, FilterGrid filterGrid) {
		// The number is resolved to a main entity type, and its filter columns are built with
		// flex-panel fields and alias-empty properties excluded.
		if (number == null || filterGrid == null) {
			return;
		}
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(number);
		GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(mainEntityType);
		// 设置不需要 entitytype 为flexpanelap的字段
		getFilterFieldsParameter.setNeedFlexField(false);
		getFilterFieldsParameter.setNeedAliasEmptyFieldProp(false);
		List<Map<String, Object>> cols = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
		// 过滤掉辅助属性
		cols = cols.stream().filter(col -> {
			String fieldName = (String) col.get(FIELD_NAME);
			// For example "material.auxpty" is dropped by endsWith, "material.auxpty.name" is
			// dropped by contains, and a top-level "auxpty" with no dot is kept.
			return !fieldName.endsWith("." + AUXPTY) && !fieldName.contains("." + AUXPTY + ".");
		}).collect(Collectors.toList());
		//设置实体编号
		filterGrid.setEntityNumber(mainEntityType.getName());
		filterGrid.setFilterColumns(cols);
		// Starts the grid from an empty condition so that columns from an earlier bill type leave
		// no stale rows behind.
		filterGrid.SetValue(new FilterCondition());

	}


}
