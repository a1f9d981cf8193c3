/*
 * Maps the integer day-type codes of a work calendar's day rows to enum constants and back; an
 * unknown code is rejected, not mapped to a default.
 */
package kd.scmc.invp.common.enums;

/**
 * 计划日历的日期类型，值为工作日历服务（bd/mpdm/ICalendarService.getCalendarData）workdateentry中每天的类型码
 */
public enum PlanCalendarDayType {

	// 工作日
	WORKDAY(1),
	// 半工作日
	HALFWORKDAY(2),
	// 休息日
	RESTDAY(3),
	// 节假日
	HOLIDAY(4);

	private final int value;

	PlanCalendarDayType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * 按类型码取枚举，未知的类型码抛出异常
	 */
	public static PlanCalendarDayType valueOf(int value) {
		// This is a linear scan of the four constants: 3 gives RESTDAY, while 0 or 5 match none
		// and reach the exception.
		for (PlanCalendarDayType dayType : values()) {
			if (dayType.value == value) {
				return dayType;
			}
		}
		throw new IllegalArgumentException("Unknown calendar day type: " + value);
	}
}
