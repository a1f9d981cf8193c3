/*
 * Fills derived inventory level values on save wherever the user left them at zero. Lead time
 * falls back to the sum of pre-processing, delivery and post-processing time. For the periodic
 * plan type, the order period comes from today's date and the sorted supply days, and urgent and
 * target inventory days default from safe days, lead time and order period. For the reorder type,
 * the reorder point defaults to daily consumption times lead time plus safe stock.
 * InvpInvLevelSaveValidator is registered for this operation.
 */
package kd.scmc.invp.opplugin;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.invp.common.consts.InvLevelConstants;
import kd.scmc.invp.common.helper.InvPlanHelper;
import kd.scmc.invp.validator.InvpInvLevelSaveValidator;

public class InvpInvLevelSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("status");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new InvpInvLevelSaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			doBillAlgorithm(bill);
		}
	}

	private void doBillAlgorithm(final DynamicObject bill) {
		String mainPlanType = bill.getString("mainplantype");
		BigDecimal preProcessTime = bill.getBigDecimal("preprocessingtime");
		BigDecimal deliveryTime = bill.getBigDecimal("deliverytime");
		BigDecimal postProcessTime = bill.getBigDecimal("postprocessingtime");
		BigDecimal leadTime = bill.getBigDecimal("leadtime");

		// A nonzero lead time is kept as entered; only zero is replaced, for example 1 + 3 + 1
		// gives 5.
		if (leadTime.compareTo(BigDecimal.ZERO) == 0) {
			leadTime = preProcessTime.add(deliveryTime).add(postProcessTime);
			bill.set("leadtime", leadTime);
		}

		if(InvLevelConstants.PLAN_TYPE_PERIODIC.equals(mainPlanType)) {
			DynamicObjectCollection supplyDays = bill.getDynamicObjectCollection("supplyday");
			Calendar calendar = Calendar.getInstance();
			// With no supply days the order period is set to zero.
			if (supplyDays == null || supplyDays.isEmpty()) {
				bill.set("orderperiod", BigDecimal.ZERO);
			} else {
				List<Integer> supplyDayList = supplyDays.stream()
						.map(supplyDay -> supplyDay.getDynamicObject("fbasedataid").getInt("value"))
						.collect(Collectors.toList());
				// getOrderPeriod receives the supply days in ascending order.
				supplyDayList.sort(Comparator.comparingInt(obj -> obj));

				String supplyType = bill.getString("supplytype");
				if (supplyType.equals(InvLevelConstants.SUPPLY_TYPE_WEEK)) {
					// 取当前星期
					int currentDay = InvPlanHelper.castWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
					// Weekly supply uses 7 as the day count for both the current and the next
					// cycle.
					int orderPeriod = InvPlanHelper.getOrderPeriod(currentDay, supplyDayList, 7, 7);
					bill.set("orderperiod", new BigDecimal(orderPeriod).setScale(0));
				} else {
					// 取当前天
					int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
					// Monthly supply passes this month's and next month's day counts, for example
					// 31 for January then 28 or 29 for February. The calendar is moved ahead only
					// after the current day and count have been read.
					int curDayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
					calendar.add(Calendar.MONTH, 1);
					int nextDayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
					int orderPeriod = InvPlanHelper.getOrderPeriod(currentDay, supplyDayList,
							curDayCount, nextDayCount);
					bill.set("orderperiod", new BigDecimal(orderPeriod).setScale(0));
				}
			}
			BigDecimal safeInvDays = bill.getBigDecimal("safeinvdays");
			BigDecimal urgentInvDays = bill.getBigDecimal("urgentinvdays");

			if (urgentInvDays.compareTo(BigDecimal.ZERO) == 0) {
				// For example, 3 safe days plus a lead time of 5 gives 8 urgent days.
				urgentInvDays = safeInvDays.add(leadTime);
				bill.set("urgentinvdays", urgentInvDays);
			}
	
			// The value is read back from the bill, so it is zero without supply days and the
			// computed period otherwise.
			BigDecimal orderPeriod = bill.getBigDecimal("orderperiod");
			BigDecimal tarInvDays = bill.getBigDecimal("tgtinvdays");
			if (tarInvDays.compareTo(BigDecimal.ZERO) == 0) {
				// For example, 3 safe days + 5 lead + 4 order period = 12 target days.
				tarInvDays = safeInvDays.add(leadTime).add(orderPeriod);
				bill.set("tgtinvdays", tarInvDays);
			}
		}
		if(InvLevelConstants.PLAN_TYPE_REORDER.equals(mainPlanType)) {
			BigDecimal dailyConsume = bill.getBigDecimal("dailyconsume");
			BigDecimal safeInv = bill.getBigDecimal("safeinv");
			BigDecimal reOrder = bill.getBigDecimal("reorder");
			
			if (reOrder.compareTo(BigDecimal.ZERO) == 0) {
				// For example, consuming 10 per day over a lead time of 5, plus 20 safe stock,
				// gives a reorder point of 70.
				reOrder = dailyConsume.multiply(leadTime).add(safeInv);
				bill.set("reorder", reOrder);
			}
			
		}
	}
}
