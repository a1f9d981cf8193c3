/*
 * Builds an in-memory working calendar for one planning organization and answers date arithmetic
 * in working days. The constructor loads the organization's first calendar from the calendar
 * service and sorts its dated entries. It then links each entry to its neighbouring working days
 * and keeps the calendar's weekly rest flags for dates beyond the loaded entries. getDate walks
 * those links and falls back to the weekly pattern when a walk leaves the range. The start and end
 * setters clamp plain day offsets to the first and last loaded working day, so they need at least
 * one loaded working day.
 */
package kd.scmc.invp.business.pojo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.invp.common.enums.PlanCalendarDayType;
import kd.scmc.invp.common.errorcode.InvPlanErrors;
import kd.scmc.invp.common.helper.InvPlanHelper;

@SuppressWarnings("unchecked")
public class PlanCalendar {
	/**
	 * First and last loaded entries whose day type counts as a working day; both stay null when no
	 * entry is one.
	 */
	private InvpDate maxDate = null;
	private InvpDate minDate = null;
	private Long orgId = null;
	private List<InvpDate> dates;
	/**
	 * Maps each loaded date, at midnight, to its index in dates, so lookups must use a normalized
	 * Date.
	 */
	private HashMap<Date, Integer> periods;
	/**
	 * Weekly rest flags, used by search beyond the loaded entries and by the no-working-day
	 * checks.
	 */
	private boolean isSatRest;
	private boolean isSunRest;
	private boolean isMonRest;
	private boolean isTueRest;
	private boolean isWedRest;
	private boolean isThuRest;
	private boolean isFriRest;
	private Date requireStartDate;
	private Date supplyStartDate;
	private Date endDate;
	private static final Log logger = LogFactory.getLog(PlanCalendar.class);


	public PlanCalendar(Long orgId) {
		this.orgId = orgId;
		initData();
	}

	public Date getRequireStartDate() {
		return requireStartDate;
	}
	
	public void setRequireStartDate(Date planDate, int delayPeriod) {
		this.requireStartDate = getStartDate(planDate, delayPeriod);
	}
	
	public Date getSupplyStartDate() {
		return supplyStartDate;
	}
	
	public void setSupplyStartDate(Date planDate, int delayPeriod) {
		this.supplyStartDate = getStartDate(planDate, delayPeriod);
	}

	/**
	 * Subtracts delayPeriod calendar days and keeps planDate's time of day, but never returns
	 * earlier than minDate; a negative delay returns minDate directly. For example, the 10th with
	 * delay 3 gives the 7th, or the 8th if minDate is the 8th.
	 */
	private Date getStartDate(Date planDate, int delayPeriod) {
		if(delayPeriod < 0) {
			return minDate.getDate().getTime();
		}else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(planDate);
			calendar.add(Calendar.DATE, - delayPeriod);
			return calendar.getTime().before(minDate.getDate().getTime()) ? minDate.getDate().getTime() : calendar.getTime();
		}
	}
	
	public Date getEndDate() {
		return endDate;
	}
	
	/**
	 * Adds planOutLook calendar days and caps the result at maxDate.
	 */
	public void setEndDate(Date planDate, int planOutLook) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(planDate);
		calendar.add(Calendar.DATE, planOutLook);
		endDate = calendar.getTime().after(maxDate.getDate().getTime()) ? maxDate.getDate().getTime() : calendar.getTime();
	}

	@SuppressWarnings("rawtypes")
    private void initData() {
		dates = new ArrayList<InvpDate>(16);
		periods = new HashMap<Date, Integer>(16);
		Set<Long> calendarIds =
			(Set<Long>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService",
					"getCalendarIdSet", new Object[] {orgId, "A", "B"});
		if ((calendarIds != null) && !calendarIds.isEmpty()) {
			Long calendarId = new ArrayList<Long>(calendarIds).get(0);
			JSONObject calendarJson =
				(JSONObject) DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService", "getCalendarData",
					new Object[] {orgId, "A", "B", calendarId, null, null});
			// 判断有效性，以及错误提示
			Boolean isSuccess = calendarJson.getBoolean("issuccessful");
			if (!Boolean.TRUE.equals(isSuccess)) {
				throw new KDBizException(InvPlanErrors.getNoWorkCalendar(), calendarJson.getString("msg"));
			}
			// 取休息日
			DynamicObject defCal = BusinessDataServiceHelper.loadSingle(calendarId, "mpdm_calendar",
				"issatrest,issunrest,ismonrest,istuerest,iswedrest,isthurest,isfrirest");
			isSatRest = defCal.getBoolean("issatrest");
			isSunRest = defCal.getBoolean("issunrest");
			isMonRest = defCal.getBoolean("ismonrest");
			isTueRest = defCal.getBoolean("istuerest");
			isWedRest = defCal.getBoolean("iswedrest");
			isThuRest = defCal.getBoolean("isthurest");
			isFriRest = defCal.getBoolean("isfrirest");
			// An all-rest week is rejected here because search could never count a day.
			if (isSatRest && isSunRest && isMonRest && isTueRest && isWedRest && isThuRest && isFriRest) {
				// 没定义工作日
				throw new KDBizException(InvPlanErrors.getNoWorkDayInCalendar());
			}

			JSONArray data = calendarJson.getJSONArray("data");
			if ((data != null) && !data.isEmpty()) {
				JSONObject calendarObj = data.getJSONObject(0);
				JSONObject workDateEntry = calendarObj.getJSONObject("workdateentry");
				// Keys are date strings, sorted by parsed value rather than as text; an unparsable
				// key aborts loading.
				List<String> dateList = new ArrayList<String>(workDateEntry.keySet());
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				dateList.sort((o1, o2) -> {
					try {
						return df.parse(o1).compareTo(df.parse(o2));
					} catch (ParseException e1) {
						logger.error(e1);
						throw new KDBizException(e1.getMessage());
					}
				});
				InvpDate previousWork = null;
				for (int i = 0; i < dateList.size(); i++) {
					Calendar cal = Calendar.getInstance();
					String dateStr = dateList.get(i);
					try {
						cal.setTime(df.parse(dateStr));
					} catch (ParseException e) {
						logger.error(e);
						throw new KDBizException(e.getMessage());
					}
					normalize(cal);
					PlanCalendarDayType dt = PlanCalendarDayType.valueOf(workDateEntry.getInteger(dateStr));

					// 赋值
					InvpDate date = new InvpDate(cal, dt, i);
					dates.add(date);
					periods.put(cal.getTime(), i);

					// Linked before this entry is checked, so a working day points to the working
					// day strictly before it, not to itself.
					date.setPreviousWorkDay(previousWork);
					if (this.isWorkday(dt.getValue())) {
						previousWork = date;
						setNextWork(dates, previousWork, i);
						if (minDate == null) {
							minDate = date;
						}
						maxDate = date;
					}
				}
			} else {
				throw new KDBizException(InvPlanErrors.getNoWorkCalendar(), "data empty");
			}
		} else {
			String planOrgInfo = InvPlanHelper.getPlanOrgInfo(orgId);
			throw new KDBizException(InvPlanHelper.loadKDString("计划组织：{0}，未设置可用的计划日历。",
				"InvPlanInitCalendar_0",planOrgInfo));
		}
	}

	/**
	 * Gives each entry before index len that has no next working day the working day nextDate,
	 * stopping at the first entry already linked. With Mon(work) Tue(rest) Wed(work), reaching Wed
	 * links Tue and Mon; a later Thu links only Wed, then stops at Tue. Entries after the last
	 * working day stay unlinked.
	 */
	private void setNextWork(List<InvpDate> dates, InvpDate nextDate, int len) {
		for (int i = len - 1; i >= 0; i--) {
			InvpDate date = dates.get(i);
			if (date.getNextWorkDay() != null) {
				break;
			} else {
				date.setNextWorkDay(nextDate);
			}
		}
	}

	public InvpDate getMinDate() {
		return minDate;
	}

	public InvpDate getMaxDate() {
		return maxDate;
	}

	public boolean isEmpty() {
		return dates.isEmpty();
	}

	/**
	 * In range it returns the entry's own stored Calendar; otherwise it clones the first (back) or
	 * last (forward) entry so stored data is untouched, then steps the remaining n with the weekly
	 * pattern.
	 */
	private Calendar getWorkDate(Calendar cal, InvpDate invpDate, boolean isBack, int n) {
		if (invpDate != null) {
			return invpDate.getDate();
		} else {
			if (isBack) {
				//计划日期向前查找
				// 小于初始日期了 往前计算
				InvpDate date = dates.get(0);
				cal = (Calendar) date.getDate().clone();
			} else {
				// 大于结束日期了 往后计算
				InvpDate date = dates.get(dates.size() - 1);
				cal = (Calendar) date.getDate().clone();
			}
			this.search(isBack, cal, n);
			return cal;
		}
	}

	/**
	 * Inside the loaded range it follows working-day links: with n of 0 the normalized date's
	 * entry is returned even on a rest day, and from a rest day the first step reaches the nearest
	 * working day in that direction. Outside the range only the weekly flags apply.
	 */
	public Calendar getDate(Date date, boolean isBack, int n) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		normalize(cal);
		date = cal.getTime();
		Date calStart = dates.get(0).getDate().getTime();
		Date calEnd = dates.get(dates.size() - 1).getDate().getTime();
		if (date.compareTo(calStart) >= 0 && date.compareTo(calEnd) <= 0) {
			// 日期在初始日期和结束日期之间
			InvpDate invpDate = dates.get(periods.get(date));
			if (invpDate != null) {
				if (isBack) {
					while (n > 0 && invpDate != null) {
						invpDate = invpDate.getPreviousWorkDay();
						n--;
					}
				} else {
					while (n > 0 && invpDate != null) {
						invpDate = invpDate.getNextWorkDay();
						n--;
					}
				}
			}
			// The step that ran off the links was already counted, so it is given back: with n 3
			// and one earlier working day the loop ends with n 1, leaving 2 steps.
			if (invpDate == null) {
				n++;
			}
			return this.getWorkDate(cal, invpDate, isBack, n);
		} else {
			// 日期在初始日期和结束日期之外
			this.search(isBack, cal, n);
			return cal;
		}
	}

	/**
	 * Moves cal in place one day at a time, counting only weekdays not flagged as rest; n of 0 or
	 * less leaves it unchanged. From a Friday with weekends off, n 1 forward ends on Monday.
	 */
	private void search(boolean isBack, Calendar cal, int n) {
		if (this.isMonRest && this.isTueRest && this.isWedRest && this.isThuRest && this.isFriRest && this.isSatRest
				&& this.isSunRest) {
			throw new KDBizException(
					new ErrorCode("NO_WORK_DAYS", InvPlanHelper.loadKDString("日历无工作日设置，超出计划日历时间计算失败。","PlanCalendar_1")));
		}

		while (n > 0) {
			if (isBack) {
				cal.add(Calendar.DAY_OF_MONTH, -1);
			} else {
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			int dayInWeek = cal.get(Calendar.DAY_OF_WEEK);
			switch (dayInWeek) {
				case Calendar.MONDAY:{
					if (this.isMonRest) {
						// continue restarts the while loop, skipping the decrement for a rest day.
						continue;
					}
					break;
				}
				case Calendar.TUESDAY:{
					if (this.isTueRest) {
						continue;
					}
					break;
				}
				case Calendar.WEDNESDAY:{
					if (this.isWedRest) {
						continue;
					}
					break;
				}
				case Calendar.THURSDAY:{
					if (this.isThuRest) {
						continue;
					}
					break;
				}
				case Calendar.FRIDAY:{
					if (this.isFriRest) {
						continue;
					}
					break;
				}
				case Calendar.SATURDAY:{
					if (this.isSatRest) {
						continue;
					}
					break;
				}
				case Calendar.SUNDAY:{
					if (this.isSunRest) {
						continue;
					}
				}
				default:
					break;
			}
			n--;
		}
	}
	
	/**
	 * Half working days count as working days for links, minDate and maxDate.
	 */
	private boolean isWorkday(int dateType) {
		return (dateType == PlanCalendarDayType.WORKDAY.getValue())
				|| (dateType == PlanCalendarDayType.HALFWORKDAY.getValue());
	}

	/**
	 * Strips the time of day so equal dates match as periods keys.
	 */
	public static void normalize(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

}
