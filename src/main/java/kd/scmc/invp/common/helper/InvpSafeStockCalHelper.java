/*
 * Computes safe stock for a list of inventory-level rows under one safe-stock scheme and stores
 * the results. doCal turns each row into a dimension map and sums source-document consumption per
 * business date over a trailing window. From those sums it derives the daily average, safe stock
 * and safe-stock days, and collects one record per key string for saveRecord, which either inserts
 * the records or replaces stored ones that share a key. When the scheme names a write-back field,
 * the chosen value for each row is then written to invp_invlevel and dependent fields are
 * recomputed. Dimension maps and lead times are built as parallel lists, so their indexes must
 * stay aligned.
 */
package kd.scmc.invp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.invp.common.consts.CommonConst;
import kd.scmc.invp.common.consts.InvLevelConstants;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.map.MultiKeyMap;

public class InvpSafeStockCalHelper {

	private static final Log log = LogFactory.getLog(InvpSafeStockCalHelper.class);

	/**
	 * Entry point. A null scheme id or an empty id list returns before anything is loaded. Every
	 * dimension is computed before anything is saved, so saving and write-back each happen once,
	 * at the end.
	 */
	public static void doCal(Object schemeId, List<Object> invLevelIds) {

		if (schemeId == null || invLevelIds.isEmpty()) {
			return;
		}

		// 读取方案
		DynamicObject schemeDym = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "invp_safestock_scheme");

		// region 消耗模型处理
		// 需求映射
		DynamicObject matchDimensionDym = ModelFilterHelper.loadFullDym(schemeDym.getDynamicObject("demmapping"));

		// 读取消耗模型
		DynamicObject modelDym = ModelFilterHelper.loadFullDym(schemeDym.getDynamicObject("consumptionmodel"));

		// 构建unionScan的数据过滤器， qFilter 权限 过滤条件和取值范围过滤条件
		Map<String, QFilter> srcFilterMap = ModelFilterHelper.buildSrcDataFilter(modelDym);

		// 构建 union select 栏目
		Map<String, String> selectFieldMap = ModelFilterHelper.buildSelectFields(modelDym);

		// 相同实体相同的字段和模型字段映射关系
		MultiKeyMap<String, BidiMap<String, String>> fieldMap = ModelFilterHelper.buildFieldMap(modelDym);

		// endregion
		// 取追踪天数
		int traceDays = schemeDym.getInt("tracedays");
		// 计划类型 D,A,B
		String planType = schemeDym.getString("mainplantype");

		// 起始截止日期，按天 fromDate inclu toDate exclu
		Date today = new Date();
		// The window is whole days. It ends at tomorrow's midnight (exclusive) and starts
		// traceDays - 1 days before today's midnight (inclusive), so traceDays 30 covers today
		// plus the 29 days before it.
		Date toDate = shortDate(today, 1);
		Date fromDate = shortDate(today, -traceDays + 1);
		// 更新类型 A(新增)，其余覆盖
		String updateType = schemeDym.getString("updatetype");
		// Only update type A inserts every record as new; any other value replaces stored records
		// that have the same key column.
		boolean addNew = "A".equals(updateType);
		// 系数
		BigDecimal coefficient = schemeDym.getBigDecimal("coefficient");

		// 构造维度
		List<Integer> leadTimes = new ArrayList<>();
		// Fills leadTimes in the same order as the returned list, so leadTimes.get(i) below
		// belongs to dimensionList.get(i).
		List<Map<String, Object>> dimensionList = getDimensionMap(schemeDym, leadTimes, invLevelIds);
		// 明细实体维度和维度字段的映射关系
		Map<String, String> dimensionToRecordMap = getDimensionToRecordMap();

		// 计算每个维度的单日消耗
		Map<String, DynamicObject> recordMap = new HashMap<>(64);

		// 库存位置回写
		String writeBackField = schemeDym.getString("invlevelcolsign");
		// Keyed by inventory-level id. It is filled only when a write-back field is configured and
		// the plan type is periodic, reorder or max-min.
		Map<Object, BigDecimal> updateLevelMap = new HashMap<>(dimensionList.size() * 2);

		for (int i = 0; i < dimensionList.size(); i++) {
			Map<String, Object> dimensionMap = dimensionList.get(i);
			Map<String, QFilter> qFilterMap = new HashMap<>(dimensionList.size());

			Set<String> entityKeySet = srcFilterMap.keySet();
			for (Map.Entry<String, QFilter> entry : srcFilterMap.entrySet()) {
				String entryKey = entry.getKey();
				QFilter entryValue = entry.getValue();
				BidiMap<String, String> modelToSrcFieldMap = fieldMap.get("invp_safestock_model", entryKey);

				// 根据消耗模型的配置，将需求映射配置的匹配字段，和当前维度组合，成为过滤器
				QFilter dimensionQFilter = ModelFilterHelper.buildModelDimensionQFilter(matchDimensionDym, dimensionMap,
						modelToSrcFieldMap);
				// bizdate
				QFilter bizDateFilter = getBizDateFilter(fromDate, toDate, modelToSrcFieldMap);
				// 合成过滤器：实体权限+模型条件+当前维度+业务日期
				QFilter mergeFilter = entryValue.copy().and(dimensionQFilter).and(bizDateFilter);
				// Each source entity gets its own filter. The entry filter is copied first because
				// the same one is reused for every dimension.
				qFilterMap.put(entryKey, mergeFilter);
			}

			// 按日期分组汇总
			BigDecimal summary = new BigDecimal(0);
			// 消耗数组备用
			List<Double> consumptionArray = new ArrayList<>(traceDays);
			// Any failure for one dimension is rethrown with only its message and ends the whole
			// run. Records are saved only after the loop, so nothing is written.
			// 加载 DataSet
			try (DataSet unionDataSet = ModelFilterHelper.loadUnionDataSet(entityKeySet, selectFieldMap, qFilterMap);
					// 日期汇总消耗
					DataSet dataSet = unionDataSet.groupBy(new String[] { "bizdate" }).sum("baseqty").finish()) {
				// Each row is one business date's summed base quantity, so dates with no
				// consumption produce no row.
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					BigDecimal baseQty = row.getBigDecimal("baseqty");
					summary = summary.add(baseQty);
					consumptionArray.add(baseQty.doubleValue());
				}
				// 填充0日消耗
				if (consumptionArray.size() < traceDays) {
					// Pads the missing days with zeros so the deviation is taken over the whole
					// window. The average below likewise divides by traceDays, not by the row
					// count.
					fillConsumptionArray(consumptionArray, traceDays);
				}
				// 日均消耗
				BigDecimal avgConsumption = summary.divide(BigDecimal.valueOf(traceDays), 2, RoundingMode.HALF_UP);
				// 安全库存
				BigDecimal safeStock = calStandardDeviation(consumptionArray, avgConsumption, coefficient.doubleValue(),
						leadTimes.get(i));
				// 安全库存天数
				BigDecimal safeStockDays =
						avgConsumption.compareTo(BigDecimal.ZERO) != 0 ? safeStock.divide(avgConsumption, 2,
								RoundingMode.HALF_UP) : BigDecimal.ZERO;

				// 数值检查
				InvPlanHelper.maxValueCheck(avgConsumption, safeStock, safeStockDays);

				// 需要回写
				if (!StringUtils.isBlank(writeBackField)) {
					Object invLevelId = dimensionMap.get("invlevelid");
					// D: 安全库存天数，A和B：安全库存数量
					if (InvLevelConstants.PLAN_TYPE_PERIODIC.equals(planType)) {
						// Periodic plans store safe-stock days, and reorder and max-min plans
						// store the quantity. Any other plan type leaves this row out of the
						// write-back.
						updateLevelMap.put(invLevelId, safeStockDays);
					} else if (InvLevelConstants.PLAN_TYPE_REORDER.equals(planType) || InvLevelConstants.PLAN_TYPE_MAX_MIN.equals(planType)) {
						updateLevelMap.put(invLevelId, safeStock);
					}
				}
				// 明细数据的 DynamicObject
				String keyCol = getKeyCol(dimensionMap);
				DynamicObject record = generateRecord(schemeDym, dimensionMap, dimensionToRecordMap, avgConsumption,
						safeStock, safeStockDays, keyCol);
				// Dimensions that produce the same key string overwrite one another here, so only
				// the last of them is saved.
				recordMap.put(keyCol, record);
			} catch (Exception e) {
				throw new KDBizException(e.getMessage());
			}
		}

		// 保存记录
		saveRecord(recordMap, addNew);

		// 更新回到库存水位信息表
		if (!StringUtils.isBlank(writeBackField)) {
			writeBack(writeBackField, updateLevelMap, planType);
		}

	}

	@Deprecated
	public static void calculateSafeStock(DynamicObject schemeDym) {
	}

	/**
	 * Loads the listed inventory-level rows with the fields that reCalFieldsValue reads. It sets
	 * the new value on the configured field and saves all rows in one update call.
	 */
	private static void writeBack(String writeBackField, Map<Object, BigDecimal> updateLevelMap, String planType) {
		if (StringUtils.isBlank(writeBackField)) {
			log.info("没有配置库存水位信息字段，无需更新");
			return;
		}

		Set<String> selectFields = buildSelectFields();
		selectFields.add("id");
		selectFields.add(writeBackField);

		// 加载 库存水位
		DynamicObject[] invLevels =
				BusinessDataServiceHelper.load("invp_invlevel", String.join(",", selectFields),
						new QFilter("id", "in", updateLevelMap.keySet()).toArray());

		// 赋安全库存值
		for (DynamicObject invLevel : invLevels) {
			Object pkValue = invLevel.getPkValue();

			// The new value is set before recalculation. If the write-back field is one of the
			// fields reCalFieldsValue reads, the recalculation uses the new value.
			invLevel.set(writeBackField, updateLevelMap.get(pkValue));
			reCalFieldsValue(invLevel, planType);
		}

		// 保存回写
		SaveServiceHelper.update(invLevels, OperateOption.create());
	}

	/**
	 * Fields read or written by reCalFieldsValue; writeBack adds id and the write-back field to
	 * this set.
	 */
	private static Set<String> buildSelectFields() {
		Set<String> selectFields = new HashSet<>(16);

		selectFields.addAll(Arrays.asList("urgentinvdays", "safeinvdays", "leadtime", "tgtinvdays", "orderperiod",
				"reorder", "dailyconsume", "safeinv"));

		return selectFields;
	}

	/**
	 * Periodic: urgent days = lead time + safe days, and target days also adds the order period,
	 * e.g. 3 + 4.40 = 7.40 and 7.40 + 7 = 14.40. Reorder with positive daily consumption: reorder
	 * point = safe stock + daily consumption × lead time, e.g. 26.40 + 6 × 3 = 44.40. Max-min
	 * rows, and reorder rows with zero or negative consumption, are left unchanged.
	 */
	private static void reCalFieldsValue(DynamicObject invLevel, String planType) {
		BigDecimal leadTime = invLevel.getBigDecimal("leadtime");
		BigDecimal dailyConsume = invLevel.getBigDecimal("dailyconsume");

		if (InvLevelConstants.PLAN_TYPE_PERIODIC.equals(planType)) {
			BigDecimal safeInvDays = invLevel.getBigDecimal("safeinvdays");
			BigDecimal urgentDays = leadTime.add(safeInvDays).setScale(2, RoundingMode.HALF_UP);
			BigDecimal tgtDays =
					leadTime.add(safeInvDays).add(invLevel.getBigDecimal("orderperiod")).setScale(2,
							RoundingMode.HALF_UP);

			InvPlanHelper.maxValueCheck(urgentDays, tgtDays);

			invLevel.set("urgentinvdays", urgentDays);
			invLevel.set("tgtinvdays", tgtDays);
		} else if (InvLevelConstants.PLAN_TYPE_REORDER.equals(planType) && dailyConsume.compareTo(BigDecimal.ZERO) > 0) {
			BigDecimal reorder = invLevel.getBigDecimal("safeinv").add(dailyConsume.multiply(leadTime)).setScale(2,
					RoundingMode.HALF_UP);

			InvPlanHelper.maxValueCheck(reorder);

			invLevel.set("reorder", reorder);
		}
	}

	/**
	 * Appends zeros until the list holds traceDays entries.
	 */
	private static void fillConsumptionArray(List<Double> consumptionArray, int traceDays) {
		int size = consumptionArray.size();
		for (int i = size; i < traceDays; i++) {
			consumptionArray.add(0D);
		}
	}

	/**
	 * An empty map returns at once. In replace mode, stored records are matched by keycol, newest
	 * first. The first match supplies the old id and removes the key from recordMap, so older
	 * duplicates are skipped. Matched records are deleted and re-saved under their old ids in a
	 * new transaction, and unmatched ones are then saved as new records outside that transaction.
	 */
	private static void saveRecord(Map<String, DynamicObject> recordMap, boolean addNew) {
		if (recordMap.isEmpty()) {
			return;
		}
		// 补充新增
		if (addNew) {
			SaveServiceHelper.save(recordMap.values().toArray(new DynamicObject[0]));
		} else {
			// Copied so the filter values do not follow recordMap's live key view as entries are
			// removed below.
			Set<String> keySet = new HashSet<>(recordMap.keySet());
			List<DynamicObject> updateList = new ArrayList<>(recordMap.size());
			Set<Long> oldIds = new HashSet<>(recordMap.size());
			// 相同的 keycol 覆盖更新
			try (DataSet oldData =
					QueryServiceHelper.queryDataSet(InvpSafeStockCalHelper.class.getName(), "invp_safestock_record",
							"id,keycol", new QFilter("keycol", "in", keySet).toArray(), "createtime desc")) {
				while (oldData.hasNext()) {
					Row next = oldData.next();
					Long id = next.getLong("id");
					if (id == null) {
						continue;
					}
					String keyCol = next.getString("keycol");
					DynamicObject updateDym = recordMap.remove(keyCol);
					if (updateDym == null) {
						continue;
					}
					oldIds.add(id);
					updateDym.set("id", id);
					updateList.add(updateDym);
				}
			}
			if (!updateList.isEmpty()) {
				// 更新已存在数据，独立事务，在失败的话，可以从日志中确认那些单据是错误的
				try (TXHandle txHandle = TX.requiresNew()) {
					try {
						// Old rows are deleted first and the new objects reuse their ids, so both
						// the delete and the save must succeed. On failure the ids are logged, the
						// transaction is marked for rollback and the exception is rethrown.
						DeleteServiceHelper.delete("invp_safestock_record", new QFilter("id", "in", oldIds).toArray());
						SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
					} catch (Exception e) {
						log.error("更新现有安全库存记录失败，安全库存id：{}", oldIds);
						txHandle.markRollback();
						throw e;
					}
				}
			}
			if (!recordMap.isEmpty()) {
				SaveServiceHelper.save(recordMap.values().toArray(new DynamicObject[0]));
			}
		}
	}

	/**
	 * Maps dimension keys to record fields of the same name; generateRecord uses it to place each
	 * dimension value.
	 */
	@SuppressWarnings("AlibabaUndefineMagicConstant")
	private static Map<String, String> getDimensionToRecordMap() {
		Map<String, String> dimensionToRecordMap = new HashMap<>();
		dimensionToRecordMap.put("bd_material", "bd_material");
		dimensionToRecordMap.put("bd_materialgroupstandard", "bd_materialgroupstandard");
		dimensionToRecordMap.put("bd_materialgroup", "bd_materialgroup");
		dimensionToRecordMap.put("bos_org", "bos_org");
		dimensionToRecordMap.put("bd_warehouse", "bd_warehouse");
		return dimensionToRecordMap;
	}

	/**
	 * Builds an unsaved record holding the computed values, the scheme, its dimension, an enabled
	 * status, the current user and the current time. It then copies every dimension value except
	 * invlevelid into the field named by dimensionToRecordMap.
	 */
	private static DynamicObject generateRecord(DynamicObject scheme, Map<String, Object> dimensionMap,
			Map<String, String> dimensionToRecordMap, BigDecimal avgConsumption, BigDecimal safeStock,
			BigDecimal safeStockDays, String keyColStr) {
		// 设置默认字段
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("invp_safestock_record");
		record.set("modifytime", new Date());
		record.set("consumeperday", avgConsumption);
		record.set("safestock", safeStock);
		record.set("safestockdays", safeStockDays);
		record.set("keycol", keyColStr);
		record.set("scheme", scheme.getPkValue());
		record.set("dimension", scheme.getDynamicObject("dimension"));
		record.set("enable", CommonConst.STATUS_ENABLE);
		record.set("modifier", RequestContext.get().getCurrUserId());
		// 设置动态字段
		for (Map.Entry<String, Object> dimensionEntry : dimensionMap.entrySet()) {
			String dimensionField = dimensionEntry.getKey();
			// 是主键不处理
			if ("invlevelid".equals(dimensionField)) {
				continue;
			}
			String recordField = dimensionToRecordMap.get(dimensionField);
			Object val = dimensionEntry.getValue();
			record.set(recordField, val);
		}
		return record;
	}

	private static String getKeyCol(Map<String, Object> dimensionMap) {
		return BalKeyHelper.calKeyStr(dimensionMap);
	}

	/**
	 * Population standard deviation (dividing by the list size), multiplied by the coefficient and
	 * the square root of lead time, rounded to 2 places. Example: a 5-day window with daily totals
	 * 10 and 20 is padded to [10,20,0,0,0], with average 6.00. The squared deviations are
	 * 16+196+36+36+36 = 320, and 320 / 5 = 64, so the deviation is 8. Coefficient 1.65 and lead
	 * time 4 give 1.65 × 8 × 2 = 26.40, and doCal then gets 26.40 / 6.00 = 4.40 safe-stock days.
	 */
	private static BigDecimal calStandardDeviation(List<Double> consumptionArray, BigDecimal avgConsumption,
			Double coefficient, Integer leadTime) {
		//方差
		int size = consumptionArray.size();
		double variance = 0;
		for (Double consumption : consumptionArray) {
			variance += Math.pow(consumption - avgConsumption.doubleValue(), 2);
		}
		double standardDeviation = Math.sqrt(variance / size);
		//结果 = k * Math.sqrt(pt) * 标准差
		double safeStock = coefficient * standardDeviation * Math.sqrt(leadTime);
		return BigDecimal.valueOf(safeStock).setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * The model's bizdate field is translated to the source entity's own field name. The range
	 * includes fromDate and excludes toDate.
	 */
	private static QFilter getBizDateFilter(Date fromDate, Date toDate, BidiMap<String, String> modelToSrcFieldMap) {
		String srcBillFieldKey = modelToSrcFieldMap.get("bizdate");
		return new QFilter(srcBillFieldKey, ">=", fromDate).and(srcBillFieldKey, "<", toDate);
	}

	/**
	 * Selects id, leadtime and the number of each dimension entry's association object, used as
	 * invp_invlevel field names (duplicates collapse in the set). Each returned row becomes one
	 * map keyed by those names plus invlevelid. Its lead time is appended to leadTimes at the same
	 * index.
	 */
	private static List<Map<String, Object>> getDimensionMap(DynamicObject schemeDym, List<Integer> leadTimes,
			List<Object> invLevelIds) {
		List<Map<String, Object>> mapList = new ArrayList<>(5);
		// 加载维度
		DynamicObject dimension = schemeDym.getDynamicObject("dimension");
		dimension = BusinessDataServiceHelper.loadSingleFromCache(dimension.getPkValue(), "msplan_plan_dimension");
		// 动态实体
		DynamicObjectCollection dimensions = dimension.getDynamicObjectCollection("entryentity");
		// 解析需要select的字段
		Set<String> dimensionKeys = new HashSet<>(invLevelIds.size() * 2);
		for (DynamicObject row : dimensions) {
			String entityKey = row.getString("associationobject.number");
			dimensionKeys.add(entityKey);
		}

		StringBuilder builder = new StringBuilder("id");
		String selectFields = String.join(",", dimensionKeys);
		builder.append(",").append(selectFields);
		builder.append(",").append("leadtime");

		QFilter filter = new QFilter("id", "in", invLevelIds);

		try (DataSet invLevelData = QueryServiceHelper.queryDataSet(ModelFilterHelper.class.getName(), "invp_invlevel",
				builder.toString(), filter.toArray(), null)) {
			while (invLevelData.hasNext()) {
				Row row = invLevelData.next();
				int leadTime = row.getInteger("leadtime");
				leadTimes.add(leadTime);
				Map<String, Object> map = new HashMap<>(4);
				for (String dimensionKey : dimensionKeys) {
					map.put(dimensionKey, row.get(dimensionKey));
				}
				map.put("invlevelid", row.get("id"));
				mapList.add(map);
			}
		}
		return mapList;
	}

	/**
	 * Returns midnight of the given date in the JVM's default time zone, moved by the given number
	 * of days; negative values go back.
	 */
	private static Date shortDate(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

}
