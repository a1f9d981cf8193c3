/*
 * Checks each record on save: it must have a business org and a stock level dimension, the org
 * must be allowed to use the material, warehouse or material group the record holds for each
 * dimension item, and each of those three fields set on the record must be an item of its
 * dimension. validate first walks all records. It loads dimension items once per dimension pk and
 * collects material and warehouse ids per org pk. It then queries the permitted ids per org into
 * the instance maps. Only after that does doValidate run, reading those caches record by record.
 */
package kd.scmc.invp.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 保存校验器
 * <p>
 * 校验维度:
 * 业务组织、库存水位维度基础资料权限范围／库存水位维度与维度项匹配校验
 *
 */
public class InvpSafeStockRecSaveValidator extends AbstractValidator {
	/**
	 * Maps org pk to the material ids that org may use, filled by cacheHasPermBaseData; when an
	 * org has no entry, checkPermByDimension skips the material permission check for it.
	 */
	private Map<Object, List<Long>> orgToHasPermMaterialMap = new HashMap<>(64);
	/**
	 * Maps org pk to the material group ids admitted by the group filter from the bd service,
	 * filled by cacheMaterialGroup.
	 */
	private Map<Object, List<Long>> orgToHasPermMaterialGrpMap = new HashMap<>(64);
	private Map<Object, List<Long>> orgToHasPermWarehouseMap = new HashMap<>(64);
	/**
	 * Filters keyed by entity number joined with the org pk, e.g. bd_material and pk 100 give
	 * bd_material100, kept so they are not fetched again.
	 */
	private Map<String, QFilter> baseFilterMap = new HashMap<>(8);

	@Override
	public void validate() {
		// Maps dimension pk to its items; each item is a map with keys entityNumber (the
		// associated object's number) and fieldName (the item's display name).
		Map<Object, List<Map<String, String>>> dimensionMap = new HashMap<>(dataEntities.length);
		Map<Object, List<Long>> orgToMaterialMap = new HashMap<>(64);
		Map<Object, List<Long>> orgToWarehouseMap = new HashMap<>(64);
		for (ExtendedDataEntity extDataEntity : this.dataEntities) {
			DynamicObject entity = extDataEntity.getDataEntity();
			// 取出组织
			DynamicObject org = entity.getDynamicObject("bos_org");
			if (org != null) {
				// 取出库存水位维度
				DynamicObject dimension = entity.getDynamicObject("dimension");
				if (dimension != null) {
					// cacheDimension must run first, because cacheMaterialGroup and
					// cacheBaseDataId read this dimension's items from dimensionMap without a null
					// check.
					cacheDimension(entity, dimensionMap);
					cacheMaterialGroup(entity, dimensionMap);
					// Each call adds this record's ids for the dimension's bd_material and
					// bd_warehouse items to the map it is given, keyed by org pk.
					cacheBaseDataId(entity, org, dimension.getPkValue(), dimensionMap, orgToMaterialMap);
					cacheBaseDataId(entity, org, dimension.getPkValue(), dimensionMap, orgToWarehouseMap);
				}
			}
		}

		// Runs after the loop so the ids of all records of one org are looked up together, in one
		// query per org and entity.
		cacheHasPermBaseData("bd_material", orgToMaterialMap, this.orgToHasPermMaterialMap);
		cacheHasPermBaseData("bd_warehouse", orgToWarehouseMap, this.orgToHasPermWarehouseMap);

		// Records skipped above for lacking an org or dimension get their required-field errors in
		// doValidate.
		doValidate(dimensionMap);
	}

	/**
	 * 逐条校验业务组织、库存水位维度及维度项
	 *
	 * @param dimensionMap 库存水位维度到维度项的缓存
	 */
	private void doValidate(Map<Object, List<Map<String, String>>> dimensionMap) {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject entity = dataEntity.getDataEntity();
			// 取出组织
			DynamicObject bosOrg = entity.getDynamicObject("bos_org");
			if (null == bosOrg) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("请录入“业务组织”。\n", "InvpSafeStockRecSaveValidator_0", "scmc-invp-form"));
			} else {
				// 取出组织编码
				String orgNumber = bosOrg.getString("number");
				DynamicObject dimension = entity.getDynamicObject("dimension");
				// 库存水位维度必录
				if (dimension == null) {
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("请录入“库存水位维度”。\n", "InvpSafeStockRecSaveValidator_3", "scmc-invp-form"));
				} else {
					// 取出水位维度里的所有维度项
					List<Map<String, String>> dimensionEntry = dimensionMap.get(dimension.getPkValue());
					checkBaseDataPerm(dimensionEntry, orgNumber, dataEntity);

					/*
					 * 校验库存水位维度和维度项基础资料要匹配
					 */
					checkDimensionMatching(dimensionEntry, dataEntity);
				}
			}
		}
	}

	/**
	 * 按组织收集单据上物料、仓库的基础资料ID
	 */
	private void cacheBaseDataId(DynamicObject entity, DynamicObject org, Object dimensionPk, Map<Object, List<Map<String, String>>> dimensionMap, Map<Object, List<Long>> orgToBaseDataIdMap) {
		// Reads the items cached by cacheDimension; a dimension with no bd_material or
		// bd_warehouse item adds nothing.
		List<Map<String, String>> dimensionFieldToNameMap = dimensionMap.get(dimensionPk);
		Object orgPk = org.getPkValue();
		for (Map<String, String> map : dimensionFieldToNameMap) {
			String entityNumber = map.get("entityNumber");
			if ("bd_material".equals(entityNumber)) {
				getBaseDataId(entity, orgPk, "bd_material", orgToBaseDataIdMap);
			} else if ("bd_warehouse".equals(entityNumber)) {
				getBaseDataId(entity, orgPk, "bd_warehouse", orgToBaseDataIdMap);
			}
		}
	}

	/**
	 * 取出单据上指定基础资料的ID并按组织归集
	 */
	private void getBaseDataId(DynamicObject entity, Object orgPk, String entityNumber, Map<Object, List<Long>> orgToBaseDataIdMap) {
		DynamicObject baseData = entity.getDynamicObject(entityNumber);
		if (baseData == null) {
			return;
		}
		// computeIfAbsent creates the org's list on first use, so all records of one org share a
		// list and the same id may appear more than once.
		List<Long> baseDataIds = orgToBaseDataIdMap.computeIfAbsent(orgPk, key -> new ArrayList<>());
		// The cast requires the base data pk to be a Long.
		baseDataIds.add((Long) baseData.getPkValue());
	}

	/**
	 * 按组织查询有使用权限的基础资料ID并缓存
	 */
	private void cacheHasPermBaseData(String entityNumber, Map<Object, List<Long>> orgToBaseDataIdMap, Map<Object, List<Long>> orgToHasPermDataMap) {
		for (Map.Entry<Object, List<Long>> entry : orgToBaseDataIdMap.entrySet()) {
			Object orgPk = entry.getKey();
			List<Long> ids = entry.getValue();
			// Orgs with no collected ids are not queried and get no entry, which leaves their
			// permission check skipped later.
			if (orgPk == null || ids == null || ids.isEmpty()) {
				continue;
			}
			if (orgToHasPermDataMap.get(orgPk) != null) {
				return;
			}
			String baseDataFilterCacheKey = entityNumber + orgPk;
			QFilter filter = new QFilter("id", "in", ids);
			QFilter baseFilter = baseFilterMap.get(baseDataFilterCacheKey);
			// When no filter is cached for this entity and org, the platform's base data filter
			// for the org is fetched, ANDed with the id list and stored under the entity+org key.
			if (baseFilter == null) {
				baseFilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, (Long) orgPk);
				if (baseFilter != null) {
					filter = filter.and(baseFilter);
					baseFilterMap.put(baseDataFilterCacheKey, baseFilter);
				}
			}
			// Only rows passing the id list, and the org filter when one was added, come back;
			// e.g. collected ids [1, 2, 3] with only 1 and 3 allowed store [1, 3].
			Map<Object, DynamicObject> hasPermBaseData = getBaseData(filter, entityNumber, "id");
			List<Long> hasPermDataIds = new ArrayList<>(hasPermBaseData.size());
			for (DynamicObject value : hasPermBaseData.values()) {
				hasPermDataIds.add((Long) value.getPkValue());
			}
			orgToHasPermDataMap.put(orgPk, hasPermDataIds);
		}
	}

	/**
	 * 按组织缓存有使用权限的物料分组
	 */
	private void cacheMaterialGroup(DynamicObject entity, Map<Object, List<Map<String, String>>> dimensionMap
	) {
		Object org = entity.get("bos_org");
		DynamicObject dimension = entity.getDynamicObject("dimension");
		if (org == null || dimension == null) {
			return;
		}
		Object orgPk = ((DynamicObject) org).getPkValue();

		List<Map<String, String>> dimensionFieldToNameMap = dimensionMap.get(dimension.getPkValue());

		for (Map<String, String> map : dimensionFieldToNameMap) {
			String entityNumber = map.get("entityNumber");
			if (!"bd_materialgroup".equals(entityNumber)) {
				continue;
			}
			String baseDataFilterCacheKey = entityNumber + orgPk;
			// A group list already loaded for this org by an earlier record is reused.
			if (orgToHasPermMaterialGrpMap.get(orgPk) != null) {
				continue;
			}
			QFilter fs = baseFilterMap.get(baseDataFilterCacheKey);
			if (fs == null) {
				// 取出分组所需的条件
				fs = getGroupFilter(orgPk);
				if (fs != null) {
					baseFilterMap.put(baseDataFilterCacheKey, fs);
				}
				if (fs == null) {
					return;
				}
				// Unlike materials and warehouses, this query is not limited to ids found on the
				// records: it loads every group the org's filter admits.
				Map<Object, DynamicObject> hasPermBaseData = getBaseData(fs, entityNumber, "id");
				List<Long> hasPermDataIds = new ArrayList<>(hasPermBaseData.size());
				for (DynamicObject value : hasPermBaseData.values()) {
					hasPermDataIds.add((Long) value.getPkValue());
				}
				orgToHasPermMaterialGrpMap.put(orgPk, hasPermDataIds);
			}
		}
	}

	/**
	 * 查询物料分组
	 *
	 * @param orgPk 组织 PK
	 * @return 过滤条件
	 */
	private QFilter getGroupFilter(Object orgPk) {
		if (orgPk == null) {
			return null;
		}
		// Calls the bd app's IMasterDataStandardService.getGroupByOrgs for bd_material with a
		// one-element org list and casts the result to a QFilter.
		return (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
				"getGroupByOrgs",
				new Object[]{"bd_material", Collections.singletonList((Long) orgPk), null, Boolean.FALSE});
	}

	/**
	 * 按条件从缓存加载基础资料
	 */
	private Map<Object, DynamicObject> getBaseData(QFilter filter, String entityNumber, String selectFields) {
		// Loads only the selected fields through the platform cache, returning rows keyed by pk;
		// callers here read just the pk values.
		return BusinessDataServiceHelper.loadFromCache(entityNumber, selectFields, filter.toArray());
	}

	/**
	 * 缓存库存水位维度的维度项
	 */
	private void cacheDimension(DynamicObject entity, Map<Object, List<Map<String, String>>> dimensionMap) {
		DynamicObject dimension = entity.getDynamicObject("dimension");
		if (dimension == null) {
			return;
		}
		Object pkValue = dimension.getPkValue();
		// Each dimension pk is loaded once, however many records share it.
		if (dimensionMap.get(pkValue) != null) {
			return;
		}
		// 循环取出水位维度里的所有维度项
		DynamicObject fullDimension = BusinessDataServiceHelper.loadSingleFromCache(dimension.getPkValue(),
				"msplan_plan_dimension",
				"entryentity.dimensionname,entryentity.associationobject");
		DynamicObjectCollection entries = fullDimension.getDynamicObjectCollection("entryentity");
		List<Map<String, String>> dimensionEntry = new ArrayList<>(entries.size());
		for (DynamicObject entry : entries) {
			Map<String, String> dimensionDetail = new HashMap<>(entries.size());
			// Every item row is expected to have an associated object; its number becomes the
			// entityNumber used by all later checks.
			dimensionDetail.put("entityNumber", (entry.getDynamicObject("associationobject").getString("number")));
			dimensionDetail.put("fieldName", (entry.getString("dimensionname")));
			dimensionEntry.add(dimensionDetail);
		}
		dimensionMap.put(pkValue, dimensionEntry);
	}

	/**
	 * 校验维度项基础资料的使用权限
	 */
	private void checkBaseDataPerm(List<Map<String, String>> dimensionEntry, String orgNumber, ExtendedDataEntity dataEntity) {
		for (Map<String, String> dimensionDetail : dimensionEntry) {
			// 取出基础资料的标识
			String entityNumber = dimensionDetail.get("entityNumber");
			// 取出基础资料的名称
			String fieldName = dimensionDetail.get("fieldName");
			// 根据基础资料标识进行校验
			switch (entityNumber) {
				case "bd_material":
					checkPermByDimension(dataEntity, orgToHasPermMaterialMap, orgNumber, entityNumber, fieldName);
					break;
				case "bd_warehouse":
					checkPermByDimension(dataEntity, orgToHasPermWarehouseMap, orgNumber, entityNumber, fieldName);
					break;
				case "bd_materialgroup":
					checkPermByDimension(dataEntity, orgToHasPermMaterialGrpMap, orgNumber, entityNumber, fieldName);
					break;
				// Items of other entity types are neither checked nor rejected here.
				default:
					break;
			}
		}
	}


	/**
	 * 校验库存水位维度和维度项基础资料要匹配
	 */
	private void checkDimensionMatching(List<Map<String, String>> dimensionEntry, ExtendedDataEntity dataEntity) {
		DynamicObject entity = dataEntity.getDataEntity();
		// Only these three fields are compared; e.g. a record holding a warehouse whose dimension
		// has only a bd_material item gets one mismatch error for the warehouse.
		List<String> fields = Arrays.asList("bd_material", "bd_warehouse", "bd_materialgroup");
		for (String field : fields) {
			Object fieldValue = entity.get(field);
			if (fieldValue == null) {
				continue;
			}

			boolean flag = false;
			for (Map<String, String> dimensionDetail : dimensionEntry) {
				String entityNumber = dimensionDetail.get("entityNumber");
				if (field.equals(entityNumber)) {
					flag = true;
					break;
				}
			}
			if (!flag) {
				// The message names the value's entity type by its localized display name, not the
				// dimension item name.
				String fieldLocaleName = ((DynamicObject) fieldValue).getDataEntityType().getDisplayName()
						.getLocaleValue();
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("引入失败，库存水位维度与维度项“{0}”不匹配。\n",
								"InvpSafeStockRecSaveValidator_4", "scmc-invp-form", fieldLocaleName));
			}

		}
	}

	/**
	 * 校验维度权限
	 *
	 * @param dataEntity
	 * @param entityNumber 基础资料标识
	 * @param fieldName    基础资料名称
	 */
	private void checkPermByDimension(ExtendedDataEntity dataEntity, Map<Object, List<Long>> hasPermMap,
			String orgNumber, String entityNumber, String fieldName) {
		DynamicObject entity = dataEntity.getDataEntity();
		// 取出维度项
		DynamicObject fieldValue = entity.getDynamicObject(entityNumber);
		// 维度项名称
		LocaleString fieldNameLocale = new LocaleString(fieldName);
		// 取出组织
		DynamicObject org = entity.getDynamicObject("bos_org");
		// An item whose field is empty on the record is reported as missing, using the item name
		// from the dimension.
		if (fieldValue == null) {
			this.addErrorMessage(dataEntity,
					ResManager.loadKDString("请录入“{0}”。\n", "InvpSafeStockRecSaveValidator_1", "scmc-invp-form",
							fieldNameLocale));
		} else {
			// org is non-null because doValidate only comes here when bos_org is set; a null list
			// means no permission data was loaded for the org, and the check passes.
			List<Long> hasPermDataIds = hasPermMap.get(org.getPkValue());
			// 校验维度项权限
			if (hasPermDataIds != null && !hasPermDataIds.contains((Long) fieldValue.getPkValue())) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("编码为“{0}”的业务组织没有编码为“{1}”的{2}的使用权限。\n",
								"InvpSafeStockRecSaveValidator_2", "scmc-invp-form", orgNumber,
								fieldValue.getString("number"), fieldNameLocale));
			}
		}
	}

}
