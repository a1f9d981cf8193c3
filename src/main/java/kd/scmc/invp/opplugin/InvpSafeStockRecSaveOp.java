/*
 * Derives two values on each safe stock record before it is saved. Safe stock days are safe stock
 * divided by daily consumption. The key column is built by BalKeyHelper from the record's values
 * for the fields named in its dimension's entries. The organization, material, material group,
 * group standard, warehouse and dimension fields are loaded so those values are present on the
 * record.
 */
package kd.scmc.invp.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.invp.common.helper.BalKeyHelper;
import kd.scmc.invp.validator.InvpSafeStockRecSaveValidator;

public class InvpSafeStockRecSaveOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("bos_org");
		fieldKeys.add("bd_material");
		fieldKeys.add("bd_materialgroup");
		fieldKeys.add("bd_materialgroupstandard");
		fieldKeys.add("bd_warehouse");
		fieldKeys.add("dimension");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new InvpSafeStockRecSaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			calSafeStockDays(dataEntity);
			calKeyCol(dataEntity);
		}
	}

	private void calSafeStockDays(DynamicObject dataEntity) {
		Object stock = dataEntity.get("safestock");
		Object consume = dataEntity.get("consumeperday");
		// Missing stock or consumption clears the days rather than keeping an earlier value.
		if (stock == null || consume == null) {
			dataEntity.set("safestockdays", null);
			return;
		}
		BigDecimal consumePerDay = new BigDecimal(consume.toString());
		// Zero consumption also clears the days, which avoids dividing by zero.
		if (consumePerDay.compareTo(BigDecimal.ZERO) == 0) {
			dataEntity.set("safestockdays", null);
			return;
		} 
		BigDecimal safeStock = new BigDecimal(stock.toString());
		// The result is rounded half up to two decimals and stored as a double; for example, 100 /
		// 3 gives 33.33.
		BigDecimal safeStockDays = safeStock.divide(consumePerDay, 2, RoundingMode.HALF_UP);
		dataEntity.set("safestockdays", safeStockDays.doubleValue());
	}


	private void calKeyCol(DynamicObject dataEntity) {
		DynamicObject dimension = dataEntity.getDynamicObject("dimension");
		// Without a dimension the key column is left unchanged.
		if (dimension == null) {
			return;
		}
		DynamicObjectCollection entryEntity = dimension.getDynamicObjectCollection("entryentity");
		Map<String, Object> dimensionMap = new HashMap<>(4);
		for (DynamicObject entry : entryEntity) {
			// Each entry's association object number is used as a field key on the record, and the
			// record's value for that key goes into the map; entries with a blank number are
			// skipped.
			String entityNumber = entry.getString("associationobject.number");
			if (StringUtils.isBlank(entityNumber)) {
				continue;
			}
			Object recordDimensionValue = dataEntity.get(entityNumber);
			dimensionMap.put(entityNumber, recordDimensionValue);
		}
		String keyCol = BalKeyHelper.calKeyStr(dimensionMap);
		dataEntity.set("keycol", keyCol);
	}

}
