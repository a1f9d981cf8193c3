/*
 * Extends the factor template edit plugin for the daily-average-consumption model settings bill.
 * F7 lookups for inventory level and consumption model are limited by the creation org's base-data
 * control and enabled status, and are cancelled with a tip while no creation org is set. Clicks on
 * the inventory-level field and the pre-rule field open selector forms. Their results come back
 * through closedCallBack, which writes the chosen field text and key, or the rule's JSON and
 * formula, into the model. propertyChanged keeps dependent values in step and clears hidden keys
 * when the visible field is cleared.
 */
package kd.scmc.invp.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.invp.business.strategy.FilterStrategy;
import kd.scmc.invp.common.helper.DataModelHelper;
import kd.scmc.invp.common.helper.FormShowHelper;
import kd.scmc.invp.common.helper.FormUtil;

/**
 * 日均消耗模型设置单据详情页
 */
public class InvpDailyAvgConsumptionEditPlugin extends InvpFactorTplEditPlugin implements BeforeF7SelectListener, BeforeFilterF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("invlevelfield", "prerule");
		// F7 listeners go on six fields, but beforeF7Select here adds filters only for invlevel,
		// matchdimension and consumptionmodel; the rest fall to the superclass.
		FormUtil.addF7Listener(this, "invlevel", "matchdimension", "consumptionmodel", "dimension", "plangroup", "planner");
		FilterGrid filterGrid = getView().getControl("selectrule");
		// F7 pickers opened inside the selectrule filter grid also come to this plugin's
		// beforeF7Select.
		filterGrid.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// The superclass handles its fields first; the switch below then adds filters for the
		// fields this bill owns.
		super.beforeF7Select(evt);
		String fieldKey = evt.getProperty().getName();

		switch (fieldKey) {
			case "invlevel":
				beforeF7WithInvLevel(evt);
				break;
			case "matchdimension":
				// The match-dimension filter lives in the superclass and uses the key returned by
				// getMatchDimensionKey.
				beforeF7WithMatchDimension(evt);
				break;
			case "consumptionmodel":
				beforeF7WithModel(evt);
				break;
			default:
				break;
		}
	}

	/**
	 * Feeds the superclass the pairing rule in both directions, so a dictionary entry recorded
	 * either way round is matched.
	 */
	@Override
	protected QFilter getMatchConfFilter() {
		// 关联匹配字典-满足  目标实体=模型 &&  源实体=库存层级
		//         或   目标实体=库存层级 &&  源实体=模型
		QFilter forward = new QFilter("tgtentity", QCP.equals, "invp_dac_model");
		forward = forward.and("srcentity", QCP.equals, "invp_invlevel");
		QFilter reverse = new QFilter("tgtentity", QCP.equals, "invp_invlevel");
		reverse = reverse.and("srcentity", QCP.equals, "invp_dac_model");
		return forward.or(reverse);
	}


	/**
	 * 过滤 库存层级
	 * 按创建组织的基础数据控制过滤 && 启用状态=启用
	 */
	private void beforeF7WithInvLevel(BeforeF7SelectEvent evt) {
		// The create org is required because the base-data filter is scoped to its primary key;
		// without it the picker cannot be limited.
		Object planOrg = this.getModel().getValue("createorg");
		if (planOrg == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入创建组织。", "InvpDailyAvgConsumptionEditPlugin_0", "scmc-invp-form"));
			evt.setCancel(true);
			return;
		}
		DynamicObject planOrgDy = (DynamicObject) planOrg;
		// The org primary key is cast to Long, so the org field must hold a long-keyed entity.
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("invp_invlevel", (Long) planOrgDy.getPkValue());
		filter.and("enable", QCP.equals, Boolean.TRUE);
		evt.addCustomQFilter(filter);
	}

	/**
	 * 过滤 模型
	 * 业务实体=日均消耗模型 && 启用状态=启用 && 按创建组织的基础数据控制过滤
	 */
	private void beforeF7WithModel(BeforeF7SelectEvent evt) {
		Object planOrg = this.getModel().getValue("createorg");
		if (planOrg == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入创建组织。", "InvpDailyAvgConsumptionEditPlugin_0", "scmc-invp-form"));
			evt.setCancel(true);
			return;
		}
		DynamicObject planOrgDy = (DynamicObject) planOrg;
		// Models are kept by the shared model register, so base-data control is computed on that
		// register and combined with a business-entity check.
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("invp_model_register", (Long) planOrgDy.getPkValue());
		QFilter qFilter = new QFilter("businessentity", QCP.equals, "invp_dac_model");
		qFilter.and("enable", QCP.equals, "1");
		qFilter.and(baseDataFilter);
		evt.addCustomQFilter(qFilter);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change entry is read, so each branch below acts on a single new value.
		Object newValue = changeSet[0].getNewValue();
		changeSet[0].getOldValue();
		switch (propertyName) {
			case "basedatetype":
				this.basedatetypeChange(newValue);
				break;
			case "prerule":
				this.preruleChange(newValue);
				break;
			case "invlevelfield":
				invlevelFieldChange(newValue);
				break;
			case "mainplantype":
				// The inventory-level field choices depend on the main plan type (see
				// getSelectField), so changing the plan type clears the earlier choice.
				this.getModel().setValue("invlevelfield", null);
				break;
			default:
				break;
		}
	}

	@Override
	protected String getMatchDimensionKey() {
		return "matchdimension";
	}

	private void invlevelFieldChange(Object newValue) {
		// Only clearing is handled here; a non-empty value is written together with its key in
		// closeCallSetEntryField.
		if (ObjectUtils.isEmpty(newValue)) {
			DataModelHelper.clearField(this.getModel(), "invlevelfieldkey");
		}
	}

	private void preruleChange(Object newValue) {
		int rowIdx = this.getModel().getEntryCurrentRowIndex("exceptionentry");
		if (ObjectUtils.isEmpty(newValue)) {
			// Clears the hidden JSON and formula of the current exception row so no stale rule
			// stays behind the emptied display field.
			DataModelHelper.clearEntryField(getModel(), rowIdx, new String[]{"prerulejson_tag", "preruleformula_tag"});
		}
	}

	private void basedatetypeChange(Object newValue) {
		int rowIdx = this.getModel().getEntryCurrentRowIndex("matchentry");
		// Base date type "A" resets the date selector of the current match-entry row to 0.
		if ("A".equals(newValue)) {
			this.getModel().setValue("dateselector", 0, rowIdx);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		IDataModel model = this.getModel();
		Control control = (Control) evt.getSource();
		String fieldKey = control.getKey();
		switch (fieldKey) {
			case "invlevelfield":
				clickInvLevelField();
				break;
			case "prerule":
				clickPreRule(model);
				break;
			default:
				break;
		}
	}


	private void clickPreRule(IDataModel model) {
		int currentRowIndex = model.getEntryCurrentRowIndex("exceptionentry");
		// Opens the entry filter form against the model entity for the current exception row;
		// "prerule" is also the action id that closedCallBack matches.
		FormShowHelper.showEntryFilterForm(this, model, "invp_dac_model", currentRowIndex, "prerulejson_tag", "prerule");

	}


	/**
	 * 打开 库存层级字段 选择界面
	 */
	private void clickInvLevelField() {
		List<String> fields = new ArrayList(4);
		//定制字段
		fields.addAll(getSelectField());

		// The column tree offers only the relation fields found by getSelectField; when none are
		// found the list is empty.
		FilterStrategy filterStrategy = new FilterStrategy(fields);
		FormShowHelper.showColsTreeForm(this, "invp_invlevel", filterStrategy, null, false, "invlevelfield");
	}

	/**
	 * 查询固定层级因子（按ID）中与当前主计划类型匹配的库存层级关联字段
	 */
	private Set<String> getSelectField() {
		Set<String> result = new HashSet(16);

		String planType = (String) this.getModel().getValue("mainplantype");
		// Reads one fixed level-factor record, taking only its entry rows whose plan type equals
		// the current main plan type and whose related entity is inventory level.
		QFilter filter = (new QFilter("id", QCP.equals, 1763869143305945088L))
				.and("enable", QCP.equals, "1").and("entryentity.plantype",
						QCP.equals, planType)
				.and("entryentity.relentity", QCP.equals, "invp_invlevel");
		// The try-with-resources closes the DataSet even if iteration throws.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "invp_levelfactor", "id,entryentity.relfieldkey as relfieldkey", filter.toArray(), null)) {
			Iterator<Row> iterator = dataSet.iterator();

			while (iterator.hasNext()) {
				Row row = iterator.next();
				String fieldKey = row.getString("relfieldkey");
				// Blank keys are skipped and the set removes duplicates, so each related field
				// appears once.
				if (StringUtils.isNotEmpty(fieldKey)) {
					result.add(fieldKey);
				}
			}
		}

		return result;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		String returnData = (String) evt.getReturnData();
		IDataModel dataModel = this.getModel();
		IPageCache pageCache = this.getPageCache();
		// A callback without an action id or return data is ignored; the return data is cast to
		// String, so each handled action must return text.
		if (actionId != null && returnData != null) {
			switch (actionId) {
				case "invlevelfield":
					closeCallSetEntryField(returnData, "invlevelfield", "invlevelfieldkey", "invp_invlevel");
					break;
				case "prerule":
					// Writes the returned rule into the display field and its hidden JSON and
					// formula tags.
					FormShowHelper.closeCallSetEntryFilter(dataModel, pageCache, returnData, "prerule", "prerulejson_tag", "preruleformula_tag");
					break;
				default:
					break;
			}

		}
	}


	public void closeCallSetEntryField(String returnData, String field, String fieldKey, String entityKey) {
		IDataModel model = this.getModel();
		// Only the first element of the returned JSON array is used, and an empty or null array
		// leaves the model unchanged.
		JSONArray jsonArr = SerializationUtils.fromJsonString(returnData, JSONArray.class);
		if (jsonArr != null && !jsonArr.isEmpty()) {
			Map<String, EntityType> entryMap = MetadataServiceHelper.getDataEntityType(entityKey).getAllEntities();
			JSONObject jsonObject = jsonArr.getJSONObject(0);
			// An id that names one of the entity's entries means an entry node was chosen rather
			// than a field, so a tip is shown and nothing is written.
			if (entryMap.containsKey(jsonObject.get("id"))) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择具体的字段。", "InvpMatchConfigEditPlugin_2", "scmc-invp-form"));
			} else {
				// The display text and the field key are written as a pair, without a row index,
				// into the fields named by the caller.
				model.setValue(field, jsonObject.get("text"));
				model.setValue(fieldKey, jsonObject.get("id"));
			}
		}

	}
}
