/*
 * Matches grouped demand rows against supply rows inside a date window, turns any shortfall that
 * the chosen planning strategy reports into purchase plan advices, and then lets the inventory
 * level occupy the supplies that are left. Demands and supplies are Object[] rows read and written
 * through the field index maps on ctx, so quantities and dates change in place and later demands
 * see what earlier ones left. Every match, level occupation and leftover supply becomes a
 * match-result entry through ctx's MatchResultHelper, numbered from ctx's shared sequence. New
 * advices are collected as invp_plan_advice objects, merged by the scheme's merge fields, and
 * stored on ctx after all groups are done. The wholeAdjustIds set records which supply entries
 * have already had a whole-bill adjustment, and it lasts as long as this step instance.
 */
package kd.scmc.invp.business.step.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.invp.business.pojo.AdjustInfo;
import kd.scmc.invp.business.pojo.FieldMapConf;
import kd.scmc.invp.business.pojo.InvPlanScheme;
import kd.scmc.invp.business.pojo.MatchGroup;
import kd.scmc.invp.business.pojo.PlanCalendar;
import kd.scmc.invp.business.step.AbstractInvPlanStep;
import kd.scmc.invp.business.step.strategy.IInvPlanStrategy;
import kd.scmc.invp.business.step.strategy.InvPlanMinMaxStrategy;
import kd.scmc.invp.business.step.strategy.InvPlanPeriodicStrategy;
import kd.scmc.invp.business.step.strategy.InvPlanReorderPointStrategy;
import kd.scmc.invp.common.helper.InvPlanHelper;
import kd.scmc.invp.common.helper.MatchResultHelper;

/**
 *采购计算
 * 
 */
public class InvPlanCalcPurDemand extends AbstractInvPlanStep {
	//整单调整的id
	private Set<Long> wholeAdjustIds = new HashSet<Long>();
	/**
	 * Runs the whole calculation in one pass through matchDemandAndSupply.
	 */
	@Override
	public void innerExecute() {

		// 需求与供应的匹配计算
		matchDemandAndSupply();
	}

	/**
	 * 根据配置项build结果实体
	 * 
	 * @param mergeBillFields
	 * @param planAdviseMap
	 * @param planAdvise
	 */
	private void buildAdviseInfo(List<String> mergeBillFields, Map<String, DynamicObject> planAdviseMap,
			Map<String, Object> planAdvise) {
		// Advices with equal merge keys share one header, and each one adds an entry row to it.
		// getMergeKey returns an empty key only when no merge fields are configured; in that case
		// every advice gets its own header, keyed by its generated id.
		String mergeKey = getMergeKey(planAdvise, mergeBillFields);
		if (!StringUtils.isEmpty(mergeKey)) {
			if (!planAdviseMap.containsKey(mergeKey)) {
				planAdviseMap.put(mergeKey, createNewAdvise(planAdvise));
			}
		} else {
			DynamicObject newAdvise = createNewAdvise(planAdvise);
			mergeKey = newAdvise.getString("id");
			planAdviseMap.put(mergeKey, newAdvise);
		}

		// The header's id is written back as the advice's billno, which matchDemandAndSupply
		// collects so it can recognise supply rows built from new advices.
		DynamicObject adviseInfo = planAdviseMap.get(mergeKey);
		planAdvise.put("billno", adviseInfo.getString("id"));

		// 生成新的实体分录
		createNewAdviseEntry(adviseInfo, planAdvise);

	}

	/**
	 * 生成实体分录信息
	 * 
	 * @param adviseInfo
	 * @param planAdvise
	 */
	private void createNewAdviseEntry(DynamicObject adviseInfo, Map<String, Object> planAdvise) {
		// seq is the collection size after addNew, so entries are numbered from 1 in insertion
		// order. The value is also put in the map, so the loop below copies it again along with
		// the other entry fields.
		DynamicObject entry = adviseInfo.getDynamicObjectCollection("entryentity").addNew();
		int seq = adviseInfo.getDynamicObjectCollection("entryentity").size();
		entry.set("seq", seq);
		planAdvise.put("entryentity.seq", seq);
		for (Entry<String, Object> adviseEntry : planAdvise.entrySet()) {
			// Any key that contains "entryentity" goes to the entry with that prefix removed; for
			// example "entryentity.qty" sets qty. createNewAdvise copies all other keys to the
			// header.
			if (adviseEntry.getKey().contains("entryentity")) {
				entry.set(adviseEntry.getKey().replace("entryentity.", ""), adviseEntry.getValue());
			}
		}
	}

	/**
	 * 创建新的建议
	 * 
	 * @param planAdvise
	 * @return
	 */
	private DynamicObject createNewAdvise(Map<String, Object> planAdvise) {
		// Builds an invp_plan_advice header with a new global id and copies every key that does
		// not contain "entryentity"; entry fields are left to createNewAdviseEntry.
		DynamicObject adviseInfo = BusinessDataServiceHelper.newDynamicObject("invp_plan_advice");
		// 生成主键
		Long id = DB.genGlobalLongId();
		adviseInfo.set("id", id);

		for (Map.Entry<String, Object> adviseMap : planAdvise.entrySet()) {
			if (!adviseMap.getKey().contains("entryentity")) {
				adviseInfo.set(adviseMap.getKey(), adviseMap.getValue());
			}
		}
		return adviseInfo;
	}

	/**
	 * 根据传入的需求生成计划建议map数据
	 * 
	 * @param lastDemandData
	 * @param resultMapConf
	 * @param invLevelEntry
	 * @param orderQty
	 * @return Map<String, Object> planAdvise
	 */
	private Map<String, Object> demand2Advise(Map<String, Object> lastDemandData, FieldMapConf resultMapConf,
			DynamicObject invLevelEntry, BigDecimal orderQty) {
		//生成业务建议信息
		Map<String, Object> planAdvise = resultMapConf.getTargetValue(lastDemandData);
		// The mapped demand values come first and the calculation fields then override them. qty,
		// confirmqty and unpushqty all end up equal to orderQty, and the planner and plan group
		// come from the inventory level row.
		planAdvise.put("entryentity.unpushqty", planAdvise.getOrDefault("entryentity.qty", BigDecimal.ZERO));
		planAdvise.put("plancalnum", ctx.getCalcNum());
		planAdvise.put("planscheme", ctx.getSchemeId());
		planAdvise.put("org", ctx.getPlanOrg());
		planAdvise.put("creator", RequestContext.get().getCurrUserId());
		planAdvise.put("entryentity.planuser", invLevelEntry.get("planner"));
		planAdvise.put("entryentity.plangroup", invLevelEntry.get("plangroup"));
		planAdvise.put("entryentity.qty", orderQty);
		planAdvise.put("entryentity.confirmqty", orderQty);

		planAdvise.put("entryentity.unpushqty", orderQty);
		return planAdvise;
	}

	/**
	 * 新生成的建议转为供应后与当前需求进行匹配
	 * 
	 * @param demandBill
	 * @param advise2Supply
	 * @param dateMsg
	 */
	private void matchDemAndAdviseSup(Object[] demandBill, Object[] advise2Supply, String dateMsg) {
		// Matches the current demand against one supply row built from a new advice. Nothing
		// happens once the demand's remaining qty is zero or less, which is the case for every
		// extra reorder-point copy after the first one has covered the demand.
		Integer demandQtyIndex = ctx.getDemandFieldIndexMap().get("qty");
		Integer supplyQtyIndex = ctx.getSupplyFieldIndexMap().get("baseqty");

		// 匹配需求和供应
		BigDecimal demandQty = (BigDecimal) demandBill[demandQtyIndex];
		if (ctx.isDebugMode()) {
			infoMsgBuilder.append("advise match demandQty:").append(demandQty).append("\n");
		}

		if (demandQty.compareTo(BigDecimal.ZERO) > 0) {
			// A null supply quantity counts as zero.
			BigDecimal supplyBaseQty = advise2Supply[supplyQtyIndex] == null ? BigDecimal.ZERO
					: (BigDecimal) advise2Supply[supplyQtyIndex];

			if (ctx.isDebugMode()) {
				infoMsgBuilder.append("advise match supplyBaseQty:").append(supplyBaseQty).append("\n");
			}

			// Takes the smaller of the two. For example, a demand of 40 against an advice supply
			// of 100 matches 40, leaving the supply at 60 and the demand at 0.
			BigDecimal matchQty = demandQty.compareTo(supplyBaseQty) < 0 ? demandQty : supplyBaseQty;
			if (ctx.isDebugMode()) {
				infoMsgBuilder.append("advise match matchQty:").append(matchQty).append("\n");
			}

			// 写入匹配结果
			addMatchResultEntry(demandBill, advise2Supply, new AdjustInfo("A", BigDecimal.ZERO, null), matchQty,
					dateMsg);
			// The match is recorded with no adjustment ("A", zero, no date), and dateMsg lists any
			// advice dates before the plan date; both rows are then reduced in place.
			advise2Supply[supplyQtyIndex] = supplyBaseQty.subtract(matchQty);
			demandBill[demandQtyIndex] = demandQty.subtract(matchQty);
		}
	}

	/**
	 * 完成需求与供应的匹配
	 */
	private Map<Long, MatchGroup> matchDemandAndSupply() {
		// 获取计划方案的调整信息
		InvPlanScheme scheme = ctx.getScheme();
		// The number of days a supply may lie before (delay) or after (lead) a demand's date and
		// still match it; supplyBeginDate and supplyEndDate below apply them.
		Integer allowDelayTime = scheme.getAllowDelayTime();
		Integer allowLeadTime = scheme.getAllowLeadTime();
		// The keys of adjustPolicyMap are source bill entity numbers, read from each supply's
		// srcbill column.
		Map<String, String> adjustPolicyMap = scheme.getAdjustPolicyMap();

		Map<String, Integer> supplyFieldIndex = ctx.getSupplyFieldIndexMap();
		Map<String, Integer> demandFieldIndex = ctx.getDemandFieldIndexMap();
		Map<Long, MatchGroup> matchGroupMap = new HashMap<>();

		// Column positions in the Object[] rows. Each field name must exist in its index map, or
		// unboxing the null to int throws.
		int demandQtyIndex = demandFieldIndex.get("qty");
		int demandNumIndex = demandFieldIndex.get("billno");
		int supplyQtyIndex = supplyFieldIndex.get("baseqty");
		int supplyNumIndex = supplyFieldIndex.get("billno");
		int demandDateIndex = demandFieldIndex.get("demanddate");
		int levelMatchKeyIndex = demandFieldIndex.get("invlevelmatchkey");
		int supplyDateIndex = supplyFieldIndex.get("supplydate");
		int supplyBillTypeIndex = supplyFieldIndex.get("srcbill");
		int supplyEntryIdIndex = supplyFieldIndex.get("billentryid");

		// getStrategy picks reorder point, periodic or min-max logic from the scheme's main plan
		// type.
		IInvPlanStrategy invPlanStrategy = getStrategy();
		Boolean leadTimeLackAsc = scheme.getLeadTimeLackAsc();
		// 生成建议时需要使用工作日历计算提前期
		PlanCalendar planCalendar = ctx.getPlanCalendar();
		// LinkedHashMap keeps the advice headers in creation order.
		Map<String, DynamicObject> planAdviseMap = new LinkedHashMap<>();
		List<String> mergeBillFields = scheme.getMergeBillFields();
		// newAdviceNums spans all groups and is used by the sort below to rank supplies that come
		// from new advices.
		Set<Object> newAdviceNums = new HashSet<>();

		Map<String, List<Object[]>> demandBillMap = ctx.getDemandBillMap();
		// Each key groups demands with the supplies stored under the same key in ctx's supply map.
		for (Entry<String, List<Object[]>> billMapEntry : demandBillMap.entrySet()) {
			String matchKey = billMapEntry.getKey();
			if (ctx.isDebugMode()) {
				infoMsgBuilder.append("matchKey:").append(matchKey).append("\n");
			}
			List<Object[]> demandBills = billMapEntry.getValue();
			if (demandBills.isEmpty()) {
				if (ctx.isDebugMode()) {
					infoMsgBuilder.append("no demand bill").append("\n");
				}
				continue;
			}
			Map<String, List<Object[]>> supplyBillMap = ctx.getSupplyBillMap();

			// A missing supply list is created and stored, so that advice supplies added for this
			// key stay in ctx's supply map.
			if (!supplyBillMap.containsKey(matchKey)) {
				supplyBillMap.put(matchKey, new ArrayList<Object[]>());
			}
			List<Object[]> invpSupplyBill = supplyBillMap.get(matchKey);
			// The inventory level is read from the first demand only and is then used for every
			// demand in the group. A group whose level key is absent from the calculation range is
			// skipped entirely, so its demands and supplies are neither matched nor occupied.
			Object[] demandBill = demandBills.get(0);
			String invLevelMatchKey = (String) demandBill[levelMatchKeyIndex];
			// 不在计算范围内的库存水位跳过
			if (ctx.getCalRange().get(invLevelMatchKey) == null) {
				continue;
			} 
			Long invLevelId = (Long) ctx.getCalRange().get(invLevelMatchKey).get("id");
			DynamicObject invLevelInfo = ctx.getInvLevelMap().get(invLevelId);
			for (Iterator<Object[]> demandIterator = demandBills.iterator(); demandIterator.hasNext();) {
				demandBill = demandIterator.next();
				if (ctx.isDebugMode()) {
					infoMsgBuilder.append("demandBillNum:").append(demandBill[demandNumIndex]).append("\n");
				}
				// Dates are normalised with getPureDate and written back into the row, so
				// comparisons and match entries use the same value.
				Date demandDate = (Date) demandBill[demandDateIndex];
				demandDate = InvPlanHelper.getPureDate(demandDate);
				demandBill[demandDateIndex] = demandDate;
				if (ctx.isDebugMode()) {
					infoMsgBuilder.append("demandDate:").append(demandDate).append("\n");
				}
				BigDecimal usableBaseQty = BigDecimal.ZERO;
				BigDecimal demandBaseQty = (BigDecimal) demandBill[demandQtyIndex];

				if (ctx.isDebugMode()) {
					infoMsgBuilder.append("demandQty:").append(demandBaseQty).append("\n");
				}
				// usableBaseQty starts at minus the demand and gains the full remaining qty of
				// each supply inside the window, so it is net availability. For example, a demand
				// of 100 with supplies of 30 and 50 in the window gives -20 for the strategy.
				usableBaseQty = usableBaseQty.subtract(demandBaseQty);
				// The window is inclusive at both ends. With allowDelayTime 2 and allowLeadTime 3,
				// a demand on day 10 accepts supplies dated day 8 through day 13.
				Date supplyBeginDate = getPastOrFutureDate(demandDate, -1 * allowDelayTime);
				Date supplyEndDate = getPastOrFutureDate(demandDate, allowLeadTime);
				if (ctx.isDebugMode()) {
					infoMsgBuilder.append("supplyBeginDate:").append(supplyBeginDate).append("\t");
					infoMsgBuilder.append("supplyEndDate:").append(supplyEndDate).append("\n");
				}
				for (Iterator<Object[]> supplyIterator = invpSupplyBill.iterator(); supplyIterator.hasNext();) {
					Object[] supplyBill = supplyIterator.next();
					String entityNum = (String) supplyBill[supplyBillTypeIndex];
					if (ctx.isDebugMode()) {
						infoMsgBuilder.append("supplyEntityNum:").append(entityNum).append("\n");
					}
					BigDecimal supplyBaseQty = (BigDecimal) supplyBill[supplyQtyIndex];
					if (ctx.isDebugMode()) {
						infoMsgBuilder.append("supplyBaseQty:").append(supplyBaseQty).append("\n");
					}
					
					// Rows that are already used up are removed through the iterator, which avoids
					// a concurrent modification error while looping.
					if (supplyBaseQty.compareTo(BigDecimal.ZERO) == 0) {
						supplyIterator.remove();
						continue;
					}
					Date supplyDate = (Date) supplyBill[supplyDateIndex];
					supplyDate = InvPlanHelper.getPureDate(supplyDate);
					supplyBill[supplyDateIndex] = supplyDate;
					if (ctx.isDebugMode()) {
						infoMsgBuilder.append("supplyDate:").append(supplyDate).append("\n");
					}
					// 判断能否匹配上
					if (supplyDate.compareTo(supplyBeginDate) >= 0 && supplyDate.compareTo(supplyEndDate) <= 0) {
						// 如果属于该供应，开始检查剩余补货能力及剩余量
						usableBaseQty = usableBaseQty.add(supplyBaseQty);
						// 能够匹配上
						BigDecimal matchBaseQty = demandBaseQty.compareTo(supplyBaseQty) > 0 ? supplyBaseQty
								: demandBaseQty;
						if (ctx.isDebugMode()) {
							infoMsgBuilder.append("matchBaseQty:").append(matchBaseQty).append("\n");
						}
						String adjustPolicy = adjustPolicyMap.get(entityNum);
						if (ctx.isDebugMode()) {
							infoMsgBuilder.append("adjustPolicy:").append(adjustPolicy).append("\n");
						}
						Long entryId = (Long) supplyBill[supplyEntryIdIndex];
						// A demand that is already fully matched gives matchBaseQty 0, so no entry
						// is written, although the supply has still been counted in usableBaseQty
						// above.
						if (matchBaseQty.compareTo(BigDecimal.ZERO) != 0) {
							AdjustInfo adjustInfo = buildAdjustInfo(demandDate, entryId, supplyBaseQty, supplyDate,
									matchBaseQty, adjustPolicy);
							addMatchResultEntry(demandBill, supplyBill, adjustInfo, matchBaseQty, "");
							// Under whole-bill policy "A" the supply's date is moved to the
							// suggested date, so later demands test the window against the
							// adjusted date.
							if ("A".equals(adjustPolicy) && adjustInfo.getAdjustDate() != null) {
								supplyBill[supplyDateIndex] = adjustInfo.getAdjustDate();
							}
							demandBaseQty = demandBaseQty.subtract(matchBaseQty);
							supplyBaseQty = supplyBaseQty.subtract(matchBaseQty);

							// Both remaining quantities are written back to their rows; this is
							// how later demands and the occupation pass see what has been
							// consumed.
							demandBill[demandQtyIndex] = demandBaseQty;
							supplyBill[supplyQtyIndex] = supplyBaseQty;
						}
						// Removing zero rows keeps them out of later demands and out of the level
						// occupation pass.
						if (((BigDecimal) supplyBill[supplyQtyIndex]).compareTo(BigDecimal.ZERO) == 0) {
							supplyIterator.remove();
						}
					}
				}
				if (ctx.isDebugMode()) {
					infoMsgBuilder.append("usableBaseQty:").append(usableBaseQty).append("\n");
				}
				// The strategy decides from net availability and the level whether an advice is
				// needed and how much to order; an order quantity of zero or less creates nothing.
				if (invPlanStrategy.needCreateAdvise(usableBaseQty, invLevelInfo)) {
					BigDecimal orderQty = invPlanStrategy.calcOrderQty(usableBaseQty, invLevelInfo);
					if (ctx.isDebugMode()) {
						infoMsgBuilder.append("orderQty:").append(orderQty).append("\n");
					}
					if (orderQty.compareTo(BigDecimal.ZERO) > 0) {
						// 根据当前需求单据和成单信息生成建议
						FieldMapConf resultMapConf = scheme.getDemandModel().getResultMapConf();
						// getBillMap turns the demand row into a field map for the scheme's result
						// mapping.
						Map<String, Object> lastDemandData = getBillMap(demandBill, demandFieldIndex);
						Map<String, Object> planAdvise = demand2Advise(lastDemandData, resultMapConf, invLevelInfo,
								orderQty);

						// calcAdviseDate derives the advice dates from the demand date before the
						// map is turned into a supply.
						calcAdviseDate(leadTimeLackAsc, planCalendar, demandDate, invLevelInfo, planAdvise);
						if (ctx.isDebugMode()) {
							infoMsgBuilder.append("create one advise").append("\n");
						}
						// 使用list用于存放当前建议 可能出现多条建议
						List<Map<String, Object>> adviseList = new ArrayList<>();
						adviseList.add(planAdvise);
						// Adding the order to usableBaseQty lets the reorder-point loop below stop
						// once availability no longer calls for an advice.
						usableBaseQty = usableBaseQty.add(orderQty);

						// 如果是再订购点方式，则需要循环判断是否需要不断创建建议
						if ("A".equals(scheme.getMainPlanType())) {
							// Reorder point keeps adding copies of the same advice, each adding
							// orderQty, while the strategy still asks for one; ++i < 100 caps the
							// list at 100 advices. The copies are shallow and are made before
							// buildAdviseInfo runs, so billno and the entry seq are written into
							// each map separately.
							int i = 0;
							while (invPlanStrategy.needCreateAdvise(usableBaseQty, invLevelInfo) && ++i < 100) {
								Map<String, Object> newPlanAdvise = new HashMap<>();
								newPlanAdvise.putAll(planAdvise);
								adviseList.add(newPlanAdvise);
								usableBaseQty = usableBaseQty.add(orderQty);
								if (ctx.isDebugMode()) {
									infoMsgBuilder.append("reorder type create one advise ").append("\n");
								}
							}
						}

						// Each advice is merged into a header, turned into a supply row appended
						// to this key's supply list, and matched at once against the current
						// demand. The appended rows are also visible to later demands in the same
						// group.
						for (Map<String, Object> advise : adviseList) {
							buildAdviseInfo(mergeBillFields, planAdviseMap, advise);
							newAdviceNums.add(advise.get("billno"));
							Object[] advise2Supply = advise2Supply(advise);
							invpSupplyBill.add(advise2Supply);

							String dateMsg = getAdviseDateExpMsg(advise);
							matchDemAndAdviseSup(demandBill, advise2Supply, dateMsg);
						}
					}
				}
			}
			// 需求处理完成，开始处理库存水位占用
			BigDecimal occupyQty = invPlanStrategy.calcOccupyQty(invLevelInfo);
			if (ctx.isDebugMode()) {
				infoMsgBuilder.append("level occupy start").append("\n");
				infoMsgBuilder.append("occupyQty:").append(occupyQty).append("\n");
			}
			// After all demands of the group, the level's occupation quantity from the strategy is
			// spread over the remaining supplies; unOccupyQty tracks how much is still to be
			// occupied.
			BigDecimal unOccupyQty = occupyQty;
			// 对supply进行排序，优先处理即时库存供应，其次是新生成建议的供应
			invpSupplyBill.sort((bill1,bill2) -> {
				String entityNum1 = (String) bill1[supplyBillTypeIndex];
				String entityNum2 = (String) bill2[supplyBillTypeIndex];
				// The ranks are 1 for real-time balance rows (im_inv_realbalance), 2 for rows
				// whose billno belongs to a new advice, and 3 for all others. List.sort is stable,
				// so rows of equal rank keep their order.
				int order1 = 3;
				int order2 = 3;
				if ("im_inv_realbalance".equals(entityNum1)) {
					order1 = 1;
				} else if (newAdviceNums.contains(bill1[supplyNumIndex])) {
					order1 = 2;
				}

				if ("im_inv_realbalance".equals(entityNum2)) {
					order2 = 1;
				} else if (newAdviceNums.contains(bill2[supplyNumIndex])) {
					order2 = 2;
				}
				return order1 - order2;
			});

			for (Object[] supplyBill : invpSupplyBill) {
				// 占用对所有供应均有效
				String entityNum = (String) supplyBill[supplyBillTypeIndex];
				BigDecimal supplyBaseQty = (BigDecimal) supplyBill[supplyQtyIndex];
				if (ctx.isDebugMode()) {
					infoMsgBuilder.append("supplyEntity:").append(entityNum).append("\t");
					infoMsgBuilder.append("supplyNumber:").append(supplyBill[supplyNumIndex]).append("\t");
					infoMsgBuilder.append("supplyBaseQty:").append(supplyBaseQty).append("\n");
				}

				// Rows with no positive quantity neither occupy anything nor get a cancel entry.
				if (supplyBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
					continue;
				}
				String adjustPolicy = adjustPolicyMap.get(entityNum);
				if (unOccupyQty.compareTo(BigDecimal.ZERO) > 0) {
					// Occupies the smaller of the remainder and the supply. Under whole-bill
					// policy "A" the whole supply is taken instead, so unOccupyQty can go negative
					// and end occupation; for example, a remainder of 10 on an "A" supply of 25
					// records 25 and leaves -15.
					BigDecimal matchQty = unOccupyQty.compareTo(supplyBaseQty) > 0 ? supplyBaseQty : unOccupyQty;
					// 如果是整单调整，则按供应数量写入匹配实体
					if ("A".equals(adjustPolicy)) {
						matchQty = supplyBaseQty;
					}
					if (ctx.isDebugMode()) {
						infoMsgBuilder.append("adjustPolicy").append(adjustPolicy).append("\t");
						infoMsgBuilder.append("matchQty").append(matchQty).append("\n");
					}
					// addLevelMatchResultEntry receives the remainder as it was before this
					// subtraction.
					addLevelMatchResultEntry(occupyQty, matchQty, unOccupyQty, supplyBill, invLevelInfo);
					supplyBaseQty = supplyBaseQty.subtract(matchQty);
					supplyBill[supplyQtyIndex] = supplyBaseQty;
					unOccupyQty = unOccupyQty.subtract(matchQty);
				}
				// Any quantity still left after occupation is recorded as a cancel entry unless
				// the policy is "C", so a supply with no policy entry is cancelled as well.
				if (supplyBaseQty.compareTo(BigDecimal.ZERO) > 0 && !"C".equals(adjustPolicy)) {
					if (ctx.isDebugMode()) {
						infoMsgBuilder.append("cancelQty").append(supplyBaseQty).append("\n");
					}
					addCancelMatchResultEntry(supplyBill);
				}
				if (ctx.isDebugMode()) {
					infoMsgBuilder.append("level occupy end").append("\n");
				}
			}

		}

		// Advice headers reach later steps only through ctx, and they are set once, after every
		// group.
		ctx.setPlanAdviseMap(planAdviseMap);
		return matchGroupMap;
	}

	/**
	 * 返回附加日期逻辑说明信息
	 * @param advise
	 * @return
	 */
	private String getAdviseDateExpMsg(Map<String, Object> advise) {
		// Builds the text about advice dates that fall before the plan date. Keys missing from the
		// map are skipped; finishdate and startdate are missing when calcAdviseDate uses the
		// single lead time.
		Date planDate = ctx.getPlanDate();
		Date prepareDate = (Date) advise.get("entryentity.plandate");
		Date startDate = (Date) advise.get("entryentity.startdate");
		Date finishDate = (Date) advise.get("entryentity.finishdate");
		StringBuilder expMsgSb = new StringBuilder();
		if (prepareDate != null && prepareDate.before(planDate)) {
			expMsgSb.append(InvPlanHelper.loadKDString("新增计划准备日期在过去", "InvPlanCalcPurDemand_5")).append("\n");
		}
		if (startDate != null && startDate.before(planDate)) {
			expMsgSb.append(InvPlanHelper.loadKDString("新增计划开始日期在过去", "InvPlanCalcPurDemand_6")).append("\n");
		}
		if (finishDate != null && finishDate.before(planDate)) {
			expMsgSb.append(InvPlanHelper.loadKDString("新增计划结束日期在过去", "InvPlanCalcPurDemand_7")).append("\n");
		}
		return expMsgSb.toString();
	}

	/**
	 * 根据库存水位的各段周期计算建议的各个日期
	 * 
	 * @param leadTimeLackAsc
	 * @param planCalendar
	 * @param demandDate
	 * @param invLevelInfo
	 * @param planAdvise
	 */
	private void calcAdviseDate(Boolean leadTimeLackAsc, PlanCalendar planCalendar, Date demandDate,
			DynamicObject invLevelInfo, Map<String, Object> planAdvise) {
		// 周期包括前处理、交货和后处理时间
		int postTime = invLevelInfo.getInt("postprocessingtime");
		// The split path runs only when post-processing, delivery and pre-processing times are all
		// positive; otherwise the level's lead time alone sets the prepare date.
		int deliveryTime = invLevelInfo.getInt("deliverytime");
		int preTime = invLevelInfo.getInt("preprocessingtime");
		int leadTime = invLevelInfo.getInt("leadtime");

		Date usableDate;
		Date planFinishDate;
		Date planStartDate;
		Date planPrepareDate;

		// 三个周期都大于0时分段计算日期，否则按提前期整体计算
		if (postTime > 0 && deliveryTime > 0 && preTime > 0) {

			usableDate = demandDate;
			// 按后处理、交货、前处理的顺序向前求每一段的日期
			planFinishDate = planCalendar.getDate(usableDate, true, postTime).getTime();
			planStartDate = planCalendar.getDate(planFinishDate, true, deliveryTime).getTime();
			// If this prepare date is before the plan date and leadTimeLackAsc is true, the chain
			// below restarts from the plan date and runs forward, so the usable date can land
			// after the demand date. leadTimeLackAsc is unboxed only in that case and must then be
			// non-null.
			planPrepareDate = planCalendar.getDate(planStartDate, true, preTime).getTime();
			// 准备日期早于计划日期且需要向后顺推时
			if (planPrepareDate.before(ctx.getPlanDate()) && leadTimeLackAsc) {
				// 固定到计划日期
				planPrepareDate = ctx.getPlanDate();
				// 按前处理、交货、后处理的顺序向后求每一段的日期
				planStartDate = planCalendar.getDate(planPrepareDate, false, preTime).getTime();
				planFinishDate = planCalendar.getDate(planStartDate, false, deliveryTime).getTime();
				usableDate = planCalendar.getDate(planFinishDate, false, postTime).getTime();
			}

			// The split path fills all four dates; the lead-time path below fills only date and
			// plandate.
			planAdvise.put("entryentity.date", usableDate);
			planAdvise.put("entryentity.finishdate", planFinishDate);
			planAdvise.put("entryentity.startdate", planStartDate);
			planAdvise.put("entryentity.plandate", planPrepareDate);

		} else {
			// For example, a lead time of 5 from D gives a prepare date of D-5. If that is before
			// the plan date P and ascending is set, prepare becomes P and the usable date becomes
			// P+5, in calendar steps.
			usableDate = demandDate;
			// 按提前期向前推算准备日期
			planPrepareDate = planCalendar.getDate(usableDate, true, leadTime).getTime();
			// 求完如果发现有早于计划日期的
			if (planPrepareDate.before(ctx.getPlanDate()) && leadTimeLackAsc) {
				// 固定到计划日期
				planPrepareDate = ctx.getPlanDate();
				// 重新按照向后算，此时生成日期晚于需求日期
				usableDate = planCalendar.getDate(planPrepareDate, false, leadTime).getTime();
			}
			planAdvise.put("entryentity.date", usableDate);
			planAdvise.put("entryentity.plandate", planPrepareDate);
		}

	}

	/**
	 * 计划建议转供应单据
	 * 
	 * @param planAdvise
	 * @return
	 */
	private Object[] advise2Supply(Map<String, Object> planAdvise) {
		// Maps the advice through the scheme's result-to-supply mapping, so it has the same shape
		// as the supply rows read earlier; originbaseqty keeps a copy of the mapped baseqty.
		FieldMapConf result2supMapConf = ctx.getScheme().getSupplyModel().getResult2supMapConf();
		Map<String, Object> supplyBill = result2supMapConf.getTargetValue(planAdvise);
		// 额外记录原始基本单位数量
		supplyBill.put("originbaseqty", supplyBill.get("baseqty"));

		// 设置匹配维度字段
		List<String> matchFields = ctx.getScheme().getDemand2SupplyMatchCof().getFields("invp_supply_model");
		// flexmetricid holds the joined match dimensions built by getMatchDimensionValue.
		supplyBill.put("flexmetricid", getMatchDimensionValue(supplyBill, matchFields));

		Map<String, Integer> supFieldIndex = ctx.getSupplyFieldIndexMap();
		// Every key the mapping produces, plus originbaseqty and flexmetricid, must exist in the
		// supply index map, or unboxing its null index throws. Columns with no mapped value stay
		// null.
		Object[] supplyValues = new Object[supFieldIndex.size()];
		for (Map.Entry<String, Object> supplyBillEntry : supplyBill.entrySet()) {
			supplyValues[supFieldIndex.get(supplyBillEntry.getKey())] = supplyBillEntry.getValue();
		}
		return supplyValues;
	}

	/**
	 * 获取所有匹配字段的id,字符串相连
	 * 
	 * @param supplyBill
	 * @param matchFields
	 * @return
	 */
	private String getMatchDimensionValue(Map<String, Object> supplyBill, List<String> matchFields) {
		// Each field adds its value, or its id when it is a DynamicObject, or "null" when it is
		// absent, followed by "$". For example, a material object with id 12 and a missing unit
		// gives "12$null$".
		StringBuilder fieldSb = new StringBuilder();
		Object fieldValue = null;
		for (String matchField : matchFields) {
			fieldValue = supplyBill.get(matchField);
			if (supplyBill.get(matchField) instanceof DynamicObject) {
				fieldValue = ((DynamicObject) supplyBill.get(matchField)).get("id");
			}
			if (fieldValue == null) {
				fieldValue = "null";
			}
			fieldSb.append(fieldValue).append("$");
		}
		return fieldSb.toString();
	}

	/**
	 * Joins values the same way as getMatchDimensionValue but uses the raw value's string form and
	 * does not extract ids. With no merge fields the key is empty, which buildAdviseInfo treats as
	 * "do not merge".
	 */
	private String getMergeKey(Map<String, Object> planAdvise, List<String> mergeBillFields) {
		StringBuilder mergeKeyBuilder = new StringBuilder();
		for (String mergeBillField : mergeBillFields) {
			if (planAdvise.containsKey(mergeBillField)) {
				mergeKeyBuilder.append(planAdvise.get(mergeBillField));
			} else {
				mergeKeyBuilder.append("null");
			}
			mergeKeyBuilder.append("$");
		}
		return mergeKeyBuilder.toString();
	}

	/**
	 * Writes the match entry for an inventory level occupying a supply. Supply fields are copied,
	 * the level stands in as the demand (type invp_invlevel, its number, entry seq 0), and the
	 * supply date fills demanddate.
	 */
	private void addLevelMatchResultEntry(BigDecimal occupyQty, BigDecimal matchQty, BigDecimal unOccupyQty,
			Object[] supplyBill, DynamicObject invLevelInfo) {
		Map<String, Integer> supplyFieldIndexMap = ctx.getSupplyFieldIndexMap();
		Long matchResultId = ctx.getMatchDetailId();
		Map<String, Integer> matchEntryIndexMap = ctx.getMatchEntryIndexMap();
		MatchResultHelper matchResultHelper = ctx.getMatchResultHelper();

		Object[] matchResultEntry = matchResultHelper.newEntry();
		matchResultEntry[matchEntryIndexMap.get("id")] = matchResultId;
		matchResultEntry[matchEntryIndexMap.get("entryid")] = DB.genGlobalLongId();
		Map<String, String> supplyFieldMap = ctx.getSupply2MatchMap();
		for (Entry<String, String> supplyEntry : supplyFieldMap.entrySet()) {
			Object supplyValue = supplyBill[supplyFieldIndexMap.get(supplyEntry.getValue())];
			// Empty values are skipped, so the column keeps whatever newEntry put there; dates are
			// converted to Timestamp.
			if (!ObjectUtils.isEmpty(supplyValue)) {
				if (supplyValue instanceof Date) {
					supplyValue = new Timestamp(((Date) supplyValue).getTime());
				}
				matchResultEntry[matchEntryIndexMap.get(supplyEntry.getKey())] = supplyValue;
			}
		}

		matchResultEntry[matchEntryIndexMap.get("supplyqty")] = matchQty;
		// demandqty is the remainder before this occupation and srcdemandqty is the level's full
		// occupation quantity. For example, an occupation of 50 over supplies of 30 and 40 gives
		// the entries (30, 50, 50) and then (20, 20, 50) as supplyqty, demandqty and srcdemandqty.
		matchResultEntry[matchEntryIndexMap.get("demandqty")] = unOccupyQty;
		matchResultEntry[matchEntryIndexMap.get("srcdemandqty")] = occupyQty;
		Object supplyDate = supplyBill[supplyFieldIndexMap.get("supplydate")] == null ? null
				: new Timestamp(((Date) supplyBill[supplyFieldIndexMap.get("supplydate")]).getTime());
		matchResultEntry[matchEntryIndexMap.get("demanddate")] = supplyDate;
		matchResultEntry[matchEntryIndexMap.get("dembilltype")] = "invp_invlevel";
		matchResultEntry[matchEntryIndexMap.get("billno")] = invLevelInfo.get("number");
		matchResultEntry[matchEntryIndexMap.get("dembillseq")] = 0; // 由于需求是水位，分录号没有，填写0
		matchResultEntry[matchEntryIndexMap.get("adjustsuggest")] = "A";
		String expMsg = InvPlanHelper.loadKDString("库存水位占用", "InvPlanCalcPurDemand_0");
		matchResultEntry[matchEntryIndexMap.get("exception")] = expMsg;
		matchResultEntry[matchEntryIndexMap.get("exception_tag")] = expMsg;
		// seq comes from the counter shared by all three entry writers, so entries are numbered in
		// write order across groups.
		matchResultEntry[matchEntryIndexMap.get("seq")] = ctx.getMatchEntrySeq().getAndIncrement();

		matchResultHelper.addEntry(matchResultEntry);

		// processDataCount counts every entry written.
		processDataCount++;
	}

	/**
	 * 供应被取消时也写入结果实体
	 * 
	 * @param supplyBill
	 */
	private void addCancelMatchResultEntry(Object[] supplyBill) {
		Map<String, Integer> supplyFieldIndexMap = ctx.getSupplyFieldIndexMap();
		// Records leftover supply: supplyqty is the row's remaining baseqty after matching and
		// occupation, adjustsuggest is "F", and no demand fields are set.
		BigDecimal supplyQty = (BigDecimal) supplyBill[supplyFieldIndexMap.get("baseqty")];
		Long matchResultId = ctx.getMatchDetailId();
		MatchResultHelper matchResultHelper = ctx.getMatchResultHelper();

		Object[] matchResultEntry = matchResultHelper.newEntry();
		Map<String, Integer> matchEntryIndexMap = ctx.getMatchEntryIndexMap();
		matchResultEntry[matchEntryIndexMap.get("id")] = matchResultId;
		matchResultEntry[matchEntryIndexMap.get("entryid")] = DB.genGlobalLongId();
		Map<String, String> supplyFieldMap = ctx.getSupply2MatchMap();
		for (Entry<String, String> supplyEntry : supplyFieldMap.entrySet()) {
			Object supplyValue = supplyBill[supplyFieldIndexMap.get(supplyEntry.getValue())];
			if (!ObjectUtils.isEmpty(supplyValue)) {
				if (supplyValue instanceof Date) {
					supplyValue = new Timestamp(((Date) supplyValue).getTime());
				}
				matchResultEntry[matchEntryIndexMap.get(supplyEntry.getKey())] = supplyValue;
			}
		}
		matchResultEntry[matchEntryIndexMap.get("supplyqty")] = supplyQty;
		matchResultEntry[matchEntryIndexMap.get("adjustsuggest")] = "F";
		matchResultEntry[matchEntryIndexMap.get("seq")] = ctx.getMatchEntrySeq().getAndIncrement();

		matchResultHelper.addEntry(matchResultEntry);
		processDataCount++;
	}

	/**
	 * 构建一条匹配结果实体，并保存到matchResultHelper中
	 * 
	 * @param demandBill
	 * @param supplyBill
	 * @param adjustInfo
	 * @param matchQty
	 * @param dateMsg
	 */
	private void addMatchResultEntry(Object[] demandBill, Object[] supplyBill, AdjustInfo adjustInfo,
			BigDecimal matchQty, String dateMsg) {
		// Builds one demand-supply match entry with the matched quantity, the adjustment fields
		// and a warning text.
		StringBuilder expMsgSb = new StringBuilder();
		
		Map<String, Integer> supplyFieldIndexMap = ctx.getSupplyFieldIndexMap();
		Map<String, Integer> demandFieldIndexMap = ctx.getDemandFieldIndexMap();
		Long matchResultId = ctx.getMatchDetailId();
		Map<String, Integer> matchEntryIndexMap = ctx.getMatchEntryIndexMap();
		MatchResultHelper matchResultHelper = ctx.getMatchResultHelper();

		Object[] matchResultEntry = matchResultHelper.newEntry();
		matchResultEntry[matchEntryIndexMap.get("id")] = matchResultId;
		matchResultEntry[matchEntryIndexMap.get("entryid")] = DB.genGlobalLongId();
 
		Map<String, String> demandFieldMap = ctx.getDemand2MatchMap();
		Map<String, String> supplyFieldMap = ctx.getSupply2MatchMap();
		// Demand fields are copied first and supply fields second, so a match column mapped from
		// both sides ends up with the supply value.
		for (Entry<String, String> demandEntry : demandFieldMap.entrySet()) {
			Object demandValue = demandBill[demandFieldIndexMap.get(demandEntry.getValue())];
			if (!ObjectUtils.isEmpty(demandValue)) {
				if (demandValue instanceof Date) {
					demandValue = new Timestamp(((Date) demandValue).getTime());
				}
				matchResultEntry[matchEntryIndexMap.get(demandEntry.getKey())] = demandValue;
			}
		}
		for (Entry<String, String> supplyEntry : supplyFieldMap.entrySet()) {
			Object supplyValue = supplyBill[supplyFieldIndexMap.get(supplyEntry.getValue())];
			if (!ObjectUtils.isEmpty(supplyValue)) {
				if (supplyValue instanceof Date) {
					supplyValue = new Timestamp(((Date) supplyValue).getTime());
				}
				matchResultEntry[matchEntryIndexMap.get(supplyEntry.getKey())] = supplyValue;
			}
		}

		// Warnings are collected in this order: a demand date before the plan date, a supply date
		// before the plan date, dateMsg, then the adjustment direction.
		Date planDate = ctx.getPlanDate();
		Date demandDate = (Date) demandBill[demandFieldIndexMap.get("demanddate")];
		Date supplyDate = (Date) supplyBill[supplyFieldIndexMap.get("supplydate")];
		if (demandDate != null && demandDate.before(planDate)) {
			expMsgSb.append(InvPlanHelper.loadKDString("需求日期在过去", "InvPlanCalcPurDemand_3")).append("\n");
		}
		if (supplyDate != null && supplyDate.before(planDate)) {
			expMsgSb.append(InvPlanHelper.loadKDString("供应日期在过去", "InvPlanCalcPurDemand_4")).append("\n");
		}
		expMsgSb.append(dateMsg);

		matchResultEntry[matchEntryIndexMap.get("supplyqty")] = matchQty;
		// Both callers pass a newly built AdjustInfo. "B" adds the advance text and "D" adds the
		// postpone text.
		if (adjustInfo != null) {
			String adjustType = adjustInfo.getAdjustType();
			matchResultEntry[matchEntryIndexMap.get("adjustsuggest")] = adjustType;
			if ("B".equals(adjustType)) {
				expMsgSb.append(InvPlanHelper.loadKDString("建议提前", "InvPlanCalcPurDemand_1")).append("\n");
			}
			if ("D".equals(adjustType)) {
				expMsgSb.append(InvPlanHelper.loadKDString("建议延后", "InvPlanCalcPurDemand_2")).append("\n");
			}
			matchResultEntry[matchEntryIndexMap.get("adjustqty")] = adjustInfo.getAdjustQty();
			Object adjustDate = adjustInfo.getAdjustDate() == null ? null
					: new Timestamp(adjustInfo.getAdjustDate().getTime());
			matchResultEntry[matchEntryIndexMap.get("adjustdate")] = adjustDate;
		}
		matchResultEntry[matchEntryIndexMap.get("seq")] = ctx.getMatchEntrySeq().getAndIncrement();
		String expMsg = expMsgSb.toString();
		// exception_tag keeps the full text. exception is cut to 200 characters only when the text
		// is longer than 250, so a 260-character text is stored as 200 characters while a
		// 250-character text stays whole.
		matchResultEntry[matchEntryIndexMap.get("exception_tag")] = expMsg;
		// 为防止文本溢出，超过250个字符时exception只取前200个字符
		if (expMsg.length() > 250) {
			expMsg = expMsg.substring(0, 200);
		}
		matchResultEntry[matchEntryIndexMap.get("exception")] = expMsg;

		matchResultHelper.addEntry(matchResultEntry);

		processDataCount++;
	}

	/**
	 * 根据需求、供应日期及供应数量，调整建议计算明细构造调整建议信息
	 * 
	 * @param demandDate
	 * @param entryId
	 * @param supplyBaseQty
	 * @param supplyDate
	 * @param matchQty
	 * @param adjustPolicy
	 * @return
	 */
	private AdjustInfo buildAdjustInfo(Date demandDate, Long entryId, BigDecimal supplyBaseQty, Date supplyDate,
			BigDecimal matchQty, String adjustPolicy) {
		// With no policy, or with policy "C", the result is always no adjustment ("A", zero, no
		// date). Otherwise a supply dated before the demand gives "D", one dated after gives "B",
		// and one on the same day gives "A".
		String adjustType = "A";
		BigDecimal adjustBaseQty = BigDecimal.ZERO;
		Date adjustDate = null;
		if (!StringUtils.isEmpty(adjustPolicy) && !"C".equals(adjustPolicy)) {
			if (supplyDate.before(demandDate)) {
				adjustType = "D";
			}
			if (supplyDate.after(demandDate)) {
				adjustType = "B";
			}
			if (!adjustType.equals("A")) {
				// For "B" or "D" the supply is suggested to move to the demand date for the
				// matched quantity.
				adjustDate = demandDate;
				adjustBaseQty = matchQty;
				if ("A".equals(adjustPolicy)) {
					// Under whole-bill policy "A" only the first adjustment of a supply entry
					// counts. wholeAdjustIds.add returns true once per entry id, and that first
					// adjustment covers the entry's whole remaining quantity; later matches of the
					// same entry fall back to no adjustment. For example, an entry of 80 dated
					// after two demands of 30 gets "B" for 80 on the first match and "A" on the
					// second.
					if (wholeAdjustIds.add(entryId)) {
						adjustBaseQty = supplyBaseQty;
					} else {
						adjustType = "A";
						adjustBaseQty = BigDecimal.ZERO;
						adjustDate = null;
					}
				}
			}
		}
		if (ctx.isDebugMode()) {
			infoMsgBuilder.append("adjustType:").append(adjustType).append("\t");
			infoMsgBuilder.append("adjustBaseQty:").append(adjustBaseQty).append("\t");
			infoMsgBuilder.append("adjustDate:").append(adjustDate).append("\n");
		}

		return new AdjustInfo(adjustType, adjustBaseQty, adjustDate);
	}

	/**
	 * 将原日期按天数向前或向后偏移
	 * 
	 * @param originDate
	 * @param dayCount
	 * @return
	 */
	private Date getPastOrFutureDate(Date originDate, int dayCount) {
		// Adds whole days in the default time zone through Calendar, so negative counts move
		// backward and month or year ends roll over.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(originDate);
		calendar.add(Calendar.DAY_OF_MONTH, dayCount);
		return calendar.getTime();
	}

	/**
	 * Main plan type "A" selects reorder point and "D" selects periodic; anything else keeps
	 * min-max. A switch on a null String throws, so the scheme must supply a plan type.
	 */
	private IInvPlanStrategy getStrategy() {
		String planType = ctx.getScheme().getMainPlanType();
		// 默认最小最大库存
		IInvPlanStrategy invPlanStrategy = new InvPlanMinMaxStrategy();
		switch (planType) {
		case "A":
			invPlanStrategy = new InvPlanReorderPointStrategy();
			break;
		case "D":
			invPlanStrategy = new InvPlanPeriodicStrategy();
			break;
		default:
			break;
		}
		return invPlanStrategy;
	}

	/**
	 * Rebuilds a row as a field name to value map using the index map, which is the reverse of how
	 * advise2Supply fills an array; every index must fall inside the row.
	 */
	public Map<String, Object> getBillMap(Object[] bill, Map<String, Integer> indexMap) {
		Map<String, Object> demandData = new HashMap<>(16);
		for (Map.Entry<String, Integer> indexEntry : indexMap.entrySet()) {
			demandData.put(indexEntry.getKey(), bill[indexEntry.getValue()]);
		}
		return demandData;
	}
}
