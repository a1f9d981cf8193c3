/*
 * Seeds per-organization inventory-planning setup data. getOrgIdsByPlanView lists the
 * organizations to work on. initConfigData records pending init items for an organization.
 * initInvPlanData then builds the matching records from templates in the classpath resource
 * "/quickinit-data" through execInit, and marks the tracking rows done with direct SQL. Algorithm
 * config records are created after the algorithm registers, because their entries take the
 * register ids in order.
 */
package kd.scmc.invp.business;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.scmc.invp.common.consts.InvpPlanCalConst;
import kd.scmc.invp.common.enumeration.InitContextEnum;

public class InvpInitModelHelper {

	private static final Log logger = LogFactory.getLog(InvpInitModelHelper.class);

	/**
	 * Returns the org of each bos_org_structure row that is in the plan view and flagged as a
	 * control unit. An org found in several rows appears once, and the set is empty when nothing
	 * matches.
	 */
	public static Set<Long> getOrgIdsByPlanView() {
		Set<Long> idSet = new HashSet<>(16);
		QFilter viewFilter = new QFilter("view", "=", InvpPlanCalConst.PLAN_VIEW_ID);
		QFilter ctrlFilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
		String selectFields = "org,isctrlunit";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(InvpInitModelHelper.class.getName(), "bos_org_structure",
				selectFields, new QFilter[] { viewFilter, ctrlFilter }, null)) {
			while(dataSet.hasNext()) {
				Row row = dataSet.next();
				long id = row.getLong("org");
				idSet.add(id);
			}
		}
		logger.info("获取到的计划控制视图组织ID集合为：" + idSet);
		return idSet;
	}

	/**
	 *
	 * @param orgId 使用组织id
	 */
	public static void initConfigData(long orgId) {
		QFilter qFilter = new QFilter("org", "=", orgId);
		List<DynamicObject> list = new ArrayList<>(8);
		// Starts from every InitContextEnum constant and removes those the org already has rows
		// for, so only missing items are created. Code "A" maps to ResModule and "B" to
		// AlgoModule; any other code is ignored.
		List<InitContextEnum> values = new ArrayList<>(Arrays.asList(InitContextEnum.values()));
		try (DataSet initItems = QueryServiceHelper.queryDataSet(InvpInitModelHelper.class.getName(),
				"invp_init_model", "modelitem", new QFilter[] { qFilter }, null)) {
			while(initItems.hasNext()) {
				Row row = initItems.next();
				String initType = row.getString("modelitem");
				InitContextEnum initEnum = null;
				switch (initType) {
					case "A":
						initEnum = InitContextEnum.ResModule;
						break;
					case "B":
						initEnum = InitContextEnum.AlgoModule;
						break;
					default:
				}
				if (initEnum != null) {
					values.remove(initEnum);
				}
			}
		}
		for (InitContextEnum initContextEnum : values) {
			DynamicObject data = BusinessDataServiceHelper.newDynamicObject("invp_init_model");
			data.set("org", orgId);
			data.set("createtime", new Date());
			data.set("creator", RequestContext.get().getCurrUserId());
			// New rows start with initstatus "B"; initInvPlanData sets it to "A" once the data has
			// been generated.
			data.set("initstatus", "B");
			data.set("inittext", initContextEnum.getValue());
			String modelItem = "";
			// Reverses the code mapping used above; any other constant is saved with an empty
			// modelitem.
			switch (initContextEnum){
				case ResModule:
					modelItem = "A";
					break;
				case AlgoModule:
					modelItem = "B";
					break;
				default:
					break;
			}
			data.set("modelitem", modelItem);
			list.add(data);
		}
		// When the org already has every item, nothing is saved; the list is empty in that case
		// too.
		if (values.isEmpty()) {
			return;
		}
		SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
	}

	/**
	 *
	 * @param useOrgId 组织id
	 * @param ids	 预测模型id
	 * @param initEnums	初始化范围
	 */
	public static void initInvPlanData(long useOrgId, List<Long> ids, List<InitContextEnum> initEnums) {
		// Nothing is generated or updated when either list is empty.
		if (ids.isEmpty() || initEnums.isEmpty()) {
			return;
		}
		// Org and user are loaded once and passed down, so every generated record gets the same
		// org, creator and modifier.
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(useOrgId, "bos_org");
		Long userId = RequestContext.get().getCurrUserId();
		DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
		for (InitContextEnum initEnum : initEnums) {
			switch (initEnum){
				case ResModule:
					List<String> modelList = Arrays.asList("avgconsumptiondata", "demandmodeldata", "supplymodeldata"
							, "safestockdata");
					// ResModule builds invp_model_register records from these four template keys.
					execInit("invp_model_register", modelList, useOrgId, userId, org, user, null);
					break;
				case AlgoModule:
					initAlgoModule(useOrgId, userId, org, user);
					break;
				default:
			}
		}
		// One timestamp is shared by all rows. The update runs only after every chosen item was
		// generated, since execInit throws on a failed save or submit. It writes t_invp_initmodel
		// directly, by id, without an entity save.
		Timestamp timestamp = new Timestamp(new Date().getTime());
		String updateSql = "update t_invp_initmodel set finitstatus = 'A',fmodifierid = ?, fmodifytime = ? where fid = ?";
		List<Object[]> params = new ArrayList<>(ids.size());
		for (Long id : ids) {
			params.add(new Object[] {userId, timestamp, id});
		}
		DB.executeBatch(new DBRoute("scm"), updateSql, params);
	}

	private static void initAlgoModule(long orgId, Long userId, DynamicObject org, DynamicObject user) {
		//注册
		List<String> algoSteps = Arrays.asList("algoregister01", "algoregister02", "algoregister03", "algoregister04",
				"algoregister05", "algoregister06","algoregister07","algoregister08", "algoregister09", "algoregister10");
		// The registers must be saved first: their ids, in the order their templates appear in the
		// resource file, are written into the config entries.
		List<Long> registerIds = execInit("invp_algoregister", algoSteps, orgId, userId, org, user, null);
		execInit("invp_algoconfig", Collections.singletonList("algoconfig"), orgId, userId, org, user, registerIds);

	}

	/**
	 * Builds one record per template found for sourceNums, saves it, and returns the new ids. It
	 * returns an empty list, with no save, when no template matched.
	 */
	private static List<Long> execInit(String entity, List<String> sourceNums, long orgId, Long userId
			, DynamicObject org, DynamicObject user, List<Long> registerIds) {
		List<String> initResources = getInitResources(sourceNums);
		List<Long> result = new ArrayList<>(initResources.size());
		List<DynamicObject> saveData =  new ArrayList<>(initResources.size());
		MainEntityType dt = MetadataServiceHelper.getDataEntityType(entity);
		ORM orm = ORM.create();
		// Ids are generated before saving so that id and masterid can share the value and the
		// caller can link to the records.
		long []ids = orm.genLongIds(dt, initResources.size());
		for (int i = 0; i < initResources.size(); i++) {
			String resources = initResources.get(i);
			Object[] deserialize = DynamicObjectSerializeUtil.deserialize(resources, dt);
			// The deserialized template is cloned, then its id, org, audit fields and control
			// strategy are overwritten for this org and user.
			DynamicObject newData = (DynamicObject) OrmUtils.clone(deserialize[0], dt, true, true);
			Date date = new Date();
			String strgy = BaseDataServiceHelper.getBdCtrlStrgy(entity, String.valueOf(orgId));
			newData.set("masterid", ids[i]);
			newData.set("org", org);
			newData.set("org_id", orgId);
			newData.set("createorg", org);
			newData.set("createorg_id", orgId);
			newData.set("id", ids[i]);
			newData.set("createtime", date);
			newData.set("modifytime", date);
			newData.set("creator", user);
			newData.set("creator_id", userId);
			newData.set("modifier", user);
			newData.set("modifier_id", userId);
			newData.set("ctrlstrategy", strgy);
			// The number comes from the code rule when it yields one; otherwise the template's
			// number is kept.
			String newNumber = CodeRuleServiceHelper.getNumber(entity, newData, "");
			if (!StringUtils.isBlank(newNumber)) {
				newData.set("number", newNumber);
			}
			//算法配置表 entryentity分录 算法为空，注册表算法不为空，需要处理
			if ("invp_algoconfig".equals(entity) && registerIds != null) {
				DynamicObjectCollection collection = newData.getDynamicObjectCollection("entryentity");
				for (int j = 0; j < collection.size(); j++) {
					DynamicObject entry = collection.get(j);
					entry.set("algorithm", registerIds.get(j));
					entry.set("algorithm_id", registerIds.get(j));
				}
			}
			saveData.add(newData);
			result.add(ids[i]);
		}
		if (saveData.isEmpty()) {
			return new ArrayList<>();
		}
		OperationResult operationResult = OperationServiceHelper.executeOperate("save", entity
				, saveData.toArray(new DynamicObject[0]), OperateOption.create());
		// On a failed save, all error and validation messages are joined under the entity's
		// display name and thrown as one exception.
		if (!operationResult.isSuccess()) {
			StringBuilder tip = new StringBuilder();
			String msg = ResManager.loadKDString("生成的", "InvpInitModelHelper_0", "scmc-invp-formplugin", new Object[0]);
			tip.append(msg).append(saveData.get(0).getDataEntityType().getDisplayName().getLocaleValue()).append(":\r\n");
			List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
			for (IOperateInfo info : allErrorOrValidateInfo) {
				tip.append(info.getMessage()).append("\r\n");
			}
			throw new KDBizException(tip.toString());
		}

		// Register and config records are also submitted after saving; model-register records stay
		// only saved. A failed submit logs each message and then throws.
		if ("invp_algoregister".equals(entity) || "invp_algoconfig".equals(entity)) {
			OperationResult submitResult = OperationServiceHelper.executeOperate("submit", entity
					, saveData.toArray(new DynamicObject[0]), OperateOption.create());
			if (!submitResult.isSuccess()) {
				List<IOperateInfo> submitErrInfos = submitResult.getAllErrorOrValidateInfo();
				submitErrInfos.forEach(info -> {
					logger.error(info.getMessage());
				});
				throw new KDBizException(submitResult.getMessage());
			}
		}

		return result;
	}

	// a line naming one of the source numbers is followed by the line holding its serialized data
	private static List<String> getInitResources(List<String> sourceNums) {
		// Blank lines are skipped only while looking for a key, so the line after a key is taken
		// even if blank. A key on the last line adds nothing. Results follow file order, and a key
		// that appears twice yields two templates.
		List<String> sources = new ArrayList<>(4);
		InputStream in = InvpInitModelHelper.class.getResourceAsStream("/quickinit-data");
		// A missing resource gives an empty list, so execInit saves nothing and returns no ids.
		if (in == null) {
			return sources;
		}
		try (BufferedReader isr = new BufferedReader(new InputStreamReader(in));){
			String line;
			boolean takeNextLine = false;
			while((line = isr.readLine())!= null) {
				if (takeNextLine) {
					sources.add(line);
					takeNextLine = false;
					continue;
				}
				if (StringUtils.isBlank(line)) {
					continue;
				}
				if (sourceNums.contains(line)) {
					takeNextLine = true;
				}
			}
		} catch (IOException e) {
			// Read errors are logged, not thrown; the lines read before the error are still
			// returned.
			logger.error(InvpInitModelHelper.class.getName() + ":" + e.getMessage());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				logger.error(InvpInitModelHelper.class.getName() + ":" + e.getMessage());
			}
		}
		return sources;
	}


}
