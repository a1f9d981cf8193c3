/*
 * Node for one plan calendar day, holding its date, day type and position in the calendar's day
 * list. It also holds links to the previous and next work days, which stay null until set through
 * the setters.
 */
package kd.scmc.invp.business.pojo;

import java.util.Calendar;

import kd.scmc.invp.common.enums.PlanCalendarDayType;

/**
 * 计划日历中的一天，带前一个工作日和后一个工作日的链接
 */
public class InvpDate {

    private final Calendar date;

    private final PlanCalendarDayType dayType;

    // 在日历日期列表中的位置
    private final int index;

    private InvpDate previousWorkDay;

    private InvpDate nextWorkDay;

    public InvpDate(Calendar date, PlanCalendarDayType dayType, int index) {
        this.date = date;
        this.dayType = dayType;
        this.index = index;
    }

    public Calendar getDate() {
        return date;
    }

    public PlanCalendarDayType getDayType() {
        return dayType;
    }

    public int getIndex() {
        return index;
    }

    public InvpDate getPreviousWorkDay() {
        return previousWorkDay;
    }

    public void setPreviousWorkDay(InvpDate previousWorkDay) {
        this.previousWorkDay = previousWorkDay;
    }

    public InvpDate getNextWorkDay() {
        return nextWorkDay;
    }

    public void setNextWorkDay(InvpDate nextWorkDay) {
        this.nextWorkDay = nextWorkDay;
    }
}
