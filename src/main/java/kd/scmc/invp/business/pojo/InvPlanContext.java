/*
 * Holds the shared state of one plan calculation run: the parsed scheme, org, date, calculation
 * number, lock and calendar, the demand and supply rows as untyped Object arrays with their field
 * lists and String-to-Integer maps, plan advice objects, and match bookkeeping. Every setter
 * stores the reference it is given, and every getter returns the stored reference, so callers that
 * read a collection and then change it change the context itself. A few fields are created here
 * and have no setter (matchEntrySeq, matchResultHelper), so one context always owns exactly one
 * counter and one helper. The rest stay null until their setter runs.
 */
package kd.scmc.invp.business.pojo;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.scmc.invp.common.helper.MatchResultHelper;

/**
 * 一次计划计算任务的上下文信息
 * 包括编号，参数，日历数据等
 */
public class InvPlanContext implements Serializable {

	/**
	 * Scheme built from the stored plan scheme; its settings are read through this object rather
	 * than copied into the context.
	 */
	private InvPlanScheme scheme;

	private Long planOrg;

	private Date planDate;

	private String calcNum;

	private Long matchDetailId;

	/**
	 * Distributed lock handed in by the caller; this class only stores it and never acquires or
	 * releases it.
	 */
	private DLock lock;

	private Long schemeId;

	private PlanCalendar planCalendar;

	/**
	 * Each key maps to a list of untyped Object[] rows; nothing here checks that the rows agree
	 * with supplyFields or supplyFieldIndexMap, so whoever sets them must keep them in step.
	 */
	private Map<String, List<Object[]>> supplyBillMap;

	/**
	 * Same shape as supplyBillMap but for demand rows, paired with demandFields and
	 * demandFieldIndexMap.
	 */
	private Map<String, List<Object[]>> demandBillMap;

	private Map<String, Integer> demandFieldIndexMap;

	private Map<String, Integer> supplyFieldIndexMap;

	private List<String> demandFields;

	private List<String> supplyFields;

	private Map<String,String> demand2MatchMap;

	private Map<String,String> supply2MatchMap;

	//计划建议
	private Map<String, DynamicObject> planAdviseMap;

	//需审核的计划建议
	private Set<Object> auditAdviseIds = new HashSet<>();

	//排计范围
	private Map<String, Map<String, Object>> calRange;

	/**
	 * Starts at 1 and has no setter, so every caller shares this one counter; a first
	 * getAndIncrement returns 1 and the next returns 2, even across threads.
	 */
	private AtomicInteger matchEntrySeq = new AtomicInteger(1);

	//层级库存数据
	private Map<Long, DynamicObject> invLevelMap = new HashMap<>();

	//批量计算
	private Boolean batchCal;

	//日志ID
	private Long logId;

	private Map<String,Integer> matchEntryIndexMap;

	/**
	 * One helper per context with no setter, so every caller of getMatchResultHelper works on the
	 * same instance.
	 */
	private MatchResultHelper matchResultHelper = new MatchResultHelper();

	// 是否是debug模式
	private boolean debugMode = false;

	public InvPlanScheme getScheme() {
		return scheme;
	}

	public void setScheme(InvPlanScheme scheme) {
		this.scheme = scheme;
	}

	public Long getPlanOrg() {
		return planOrg;
	}

	public void setPlanOrg(Long planOrg) {
		this.planOrg = planOrg;
	}

	public String getCalcNum() {
		return calcNum;
	}

	public void setCalcNum(String calcNum) {
		this.calcNum = calcNum;
	}

	public Long getMatchDetailId() {
		return matchDetailId;
	}

	public void setMatchDetailId(Long matchDetailId) {
		this.matchDetailId = matchDetailId;
	}

	public DLock getLock() {
		return lock;
	}

	public void setLock(DLock lock) {
		this.lock = lock;
	}

	public Long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
	}

	public Date getPlanDate() {
		return planDate;
	}

	public void setPlanDate(Date planDate) {
		this.planDate = planDate;
	}

	public PlanCalendar getPlanCalendar() {
		return planCalendar;
	}

	/**
	 * The parameter is named orgCalendar but is stored as planCalendar and returned by
	 * getPlanCalendar.
	 */
	public void setPlanCalendar(PlanCalendar orgCalendar) {
		this.planCalendar = orgCalendar;
	}

	public Map<String, List<Object[]>> getSupplyBillMap() {
		return supplyBillMap;
	}

	public void setSupplyBillMap(Map<String, List<Object[]>> supplyBillMap) {
		this.supplyBillMap = supplyBillMap;
	}

	public Map<String, List<Object[]>> getDemandBillMap() {
		return demandBillMap;
	}

	public void setDemandBillMap(Map<String, List<Object[]>> demandBillMap) {
		this.demandBillMap = demandBillMap;
	}

	public Map<String, String> getDemand2MatchMap() {
		return demand2MatchMap;
	}

	public void setDemand2MatchMap(Map<String, String> demand2MatchMap) {
		this.demand2MatchMap = demand2MatchMap;
	}

	public Map<String, String> getSupply2MatchMap() {
		return supply2MatchMap;
	}

	public void setSupply2MatchMap(Map<String, String> supply2MatchMap) {
		this.supply2MatchMap = supply2MatchMap;
	}

	public Map<String, DynamicObject> getPlanAdviseMap() {
		return planAdviseMap;
	}

	public void setPlanAdviseMap(Map<String, DynamicObject> planAdviseMap) {
		this.planAdviseMap = planAdviseMap;
	}

	/**
	 * Returns the live set, so adding an id here records it in the context with no setter call.
	 */
	public Set<Object> getAuditAdviseIds() {
		return auditAdviseIds;
	}

	public void setAuditAdviseIds(Set<Object> auditAdviseIds) {
		this.auditAdviseIds = auditAdviseIds;
	}

	public Map<String, Integer> getDemandFieldIndexMap() {
		return demandFieldIndexMap;
	}

	public void setDemandFieldIndexMap(Map<String, Integer> demandFieldIndexMap) {
		this.demandFieldIndexMap = demandFieldIndexMap;
	}

	public Map<String, Integer> getSupplyFieldIndexMap() {
		return supplyFieldIndexMap;
	}

	public void setSupplyFieldIndexMap(Map<String, Integer> supplyFieldIndexMap) {
		this.supplyFieldIndexMap = supplyFieldIndexMap;
	}

	public List<String> getDemandFields() {
		return demandFields;
	}

	public void setDemandFields(List<String> demandFields) {
		this.demandFields = demandFields;
	}

	public List<String> getSupplyFields() {
		return supplyFields;
	}

	public void setSupplyFields(List<String> supplyFields) {
		this.supplyFields = supplyFields;
	}

	public Map<String, Map<String, Object>> getCalRange() {
		return calRange;
	}

	public void setCalRange(Map<String, Map<String, Object>> calRange) {
		this.calRange = calRange;
	}

	/**
	 * Returns the live counter rather than its value, which is why no setter exists.
	 */
	public AtomicInteger getMatchEntrySeq() {
		return matchEntrySeq;
	}

	public Map<Long, DynamicObject> getInvLevelMap() {
		return invLevelMap;
	}

	public void setInvLevelMap(Map<Long, DynamicObject> invLevelMap) {
		this.invLevelMap = invLevelMap;
	}

	public Boolean getBatchCal() {
		return batchCal;
	}

	public void setBatchCal(Boolean batchCal) {
		this.batchCal = batchCal;
	}

	public Long getLogId() {
		return logId;
	}

	public void setLogId(Long logId) {
		this.logId = logId;
	}

	public Map<String,Integer> getMatchEntryIndexMap() {
		return matchEntryIndexMap;
	}

	public void setMatchEntryIndexMap(Map<String,Integer> matchEntryIndexMap) {
		this.matchEntryIndexMap = matchEntryIndexMap;
	}

	public MatchResultHelper getMatchResultHelper() {
		return matchResultHelper;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}
}
