// Stand-in for the other application's work-calendar service (bd/mpdm ICalendarService) that the
// module calls by name; not the real product. It reads the stand-in entity mpdm_calendar: the
// calendars of a planning org, each with a date range whose days are work or rest days by the
// weekday rest flags, and a date entry (dateentry) whose rows override single days.
// Day-type codes (mpdm_calendar.json, datetype): 1 workday, 2 half workday, 3 rest day, 4 holiday.
package kd.bd.mpdm;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalendarService {
    public static final int WORKDAY = 1;
    public static final int RESTDAY = 3;
    private static final String ENTITY = "mpdm_calendar";
    private static final String[] REST_FLAGS =
        {"ismonrest", "istuerest", "iswedrest", "isthurest", "isfrirest", "issatrest", "issunrest"};

    /** Ids of the enabled calendars of the org whose calendar type is one of the given types, in id order. */
    public Set<Long> getCalendarIdSet(Object orgId, String type1, String type2) {
        QFilter filter = new QFilter("org", "=", toLong(orgId)).and("calendartype", "in", Arrays.asList(type1, type2))
            .and("enable", "=", Boolean.TRUE);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        Collections.sort(ids);
        return new LinkedHashSet<>(ids);
    }

    /**
     * {"issuccessful", "msg", "data": [{"id", "number", "workdateentry": {"yyyy-MM-dd": day type}}]}
     * for the days of the calendar between start and end (null: no bound); no days give an empty data.
     */
    public JSONObject getCalendarData(Object orgId, String type1, String type2, Object calendarId, Date start, Date end) {
        JSONObject result = new JSONObject();
        Long calId = toLong(calendarId);
        if (!getCalendarIdSet(orgId, type1, type2).contains(calId)) {
            result.put("issuccessful", Boolean.FALSE);
            result.put("msg", "日历" + calId + "不是组织" + orgId + "可用的计划日历。");
            return result;
        }
        QFilter byId = new QFilter("id", "=", calId);
        DynamicObject head = QueryServiceHelper.query(ENTITY,
            "number,startdate,enddate," + String.join(",", REST_FLAGS), byId.toArray()).get(0);
        Map<LocalDate, Integer> days = new TreeMap<>();
        LocalDate from = day((Date) head.get("startdate"));
        LocalDate to = day((Date) head.get("enddate"));
        for (LocalDate d = from; d != null && to != null && !d.isAfter(to); d = d.plusDays(1)) {
            days.put(d, restDay(head, d.getDayOfWeek()) ? RESTDAY : WORKDAY);
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY,
            "dateentry.date as date,dateentry.datetype as datetype", byId.toArray())) {
            Object type = row.get("datetype");
            if (row.get("date") != null && type != null && !type.toString().isEmpty()) {
                days.put(day((Date) row.get("date")), Integer.valueOf(type.toString()));
            }
        }
        JSONObject entry = new JSONObject(new LinkedHashMap<>());
        LocalDate lo = day(start);
        LocalDate hi = day(end);
        days.forEach((d, type) -> {
            if ((lo == null || !d.isBefore(lo)) && (hi == null || !d.isAfter(hi))) {
                entry.put(d.toString(), type);
            }
        });
        JSONArray data = new JSONArray();
        if (!entry.isEmpty()) {
            JSONObject calendar = new JSONObject();
            calendar.put("id", calId);
            calendar.put("number", head.getString("number"));
            calendar.put("workdateentry", entry);
            data.add(calendar);
        }
        result.put("issuccessful", Boolean.TRUE);
        result.put("data", data);
        return result;
    }

    private static boolean restDay(DynamicObject head, DayOfWeek dow) {
        return head.getBoolean(REST_FLAGS[dow.getValue() - 1]);
    }

    private static LocalDate day(Date date) {
        return date == null ? null : LocalDate.parse(new SimpleDateFormat("yyyy-MM-dd").format(date));
    }

    private static Long toLong(Object id) {
        return id == null ? null : Long.valueOf(id.toString());
    }
}
