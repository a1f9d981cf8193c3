// Stand-in internal (not a platform API): value conversion and comparison for the host stand-in's
// records, queries and filters.
package kd.bos.stub.data;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;

public final class Values {
    private Values() {
    }

    public static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || "0".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0);
    }

    public static Object emptyId(String entity) {
        return Meta.stringPk(entity) ? "" : (Object) 0L;
    }

    /** An id (or record, or id text) turned into the referenced entity's pk type. */
    public static Object toId(String entity, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return emptyId(entity);
        }
        if (Meta.stringPk(entity)) {
            return v.toString();
        }
        return toLong(v);
    }

    public static boolean same(Object a, Object b) {
        return compare(a, b) == 0;
    }

    public static DynamicObjectCollection newCollection(EntryProp p, DynamicObject owner) {
        return p instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection(p.getItemType(), owner)
                : new DynamicObjectCollection(p.getItemType(), owner);
    }

    /** What an empty (null) value of the property reads as. */
    public static Object emptyValue(IDataEntityProperty p) {
        if (p instanceof DecimalProp) {
            return BigDecimal.ZERO;
        }
        if (p instanceof BooleanProp) {
            return Boolean.FALSE;
        }
        if (p instanceof BigIntProp) {
            return 0L;
        }
        return p instanceof IntegerProp ? (Object) 0 : null;
    }

    /** A new record of the type with the defaults of its fields (metadata "default"). */
    public static DynamicObject newObject(DynamicObjectType t) {
        DynamicObject o = new DynamicObject(t);
        for (IDataEntityProperty ip : t.getProperties()) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) ip;
            if (p instanceof PKFieldProp) {
                o.set(p, t instanceof MainEntityType && Meta.stringPk(t.getName()) ? "" : (Object) 0L);
            } else if (p.getDefValue() != null) {
                o.set(p, p.getDefValue());
            } else if (p instanceof BasedataProp) {
                o.set(p, null);
            } else if (p instanceof EntryProp) {
                o.get(p);
            } else if (p instanceof FieldProp && !(p instanceof DateTimeProp)) {
                Object e = emptyValue(p);
                o.set(p, e != null ? e : p instanceof MuliLangTextProp ? new LocaleString("") : "");
            }
        }
        return o;
    }

    /** A value converted to the type of the field it is stored in. */
    public static Object coerce(IDataEntityProperty p, Object v) {
        if (v == null || !(p instanceof FieldProp)) {
            return v instanceof Integer && p instanceof PKFieldProp ? (Object) ((Integer) v).longValue() : v;
        }
        if (p instanceof DecimalProp) {
            return toDecimal(v);
        }
        if (p instanceof BigIntProp) {
            return toLong(v);
        }
        if (p instanceof IntegerProp) {
            return (int) toLong(v);
        }
        if (p instanceof BooleanProp) {
            return toBool(v);
        }
        if (p instanceof DateTimeProp) {
            return toDate(v);
        }
        if (p instanceof PKFieldProp) {
            return v instanceof Number ? (Object) ((Number) v).longValue() : v;
        }
        if (p instanceof MuliLangTextProp) {
            return v instanceof LocaleString ? v : new LocaleString(str(v));
        }
        return str(v);
    }

    public static String str(Object v) {
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return str(((DynamicObject) v).getPkValue());
        }
        return v == null ? null : v.toString();
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = str(v).trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = str(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return v instanceof Double || v instanceof Float ? BigDecimal.valueOf(((Number) v).doubleValue())
                    : BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = str(v).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
            return v == null ? null : new Date(((Date) v).getTime());
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        String s = v.toString().trim().replace('T', ' ');
        if (s.isEmpty()) {
            return null;
        }
        String f = s.length() <= 10 ? "yyyy-MM-dd" : s.length() <= 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss";
        try {
            return new SimpleDateFormat(f).parse(s.length() > 19 ? s.substring(0, 19) : s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + v);
        }
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static boolean numeric(Object v) {
        return v instanceof Number || v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?");
    }

    /** Compares two values leniently (numbers by value, booleans with "1"/"0", dates with date text). */
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if ((a instanceof Number || b instanceof Number) && numeric(a) && numeric(b)) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        return a.toString().compareTo(b.toString());
    }

    /** Elements of a Collection, array or single value. */
    public static Collection<?> items(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Map) {
            return ((Map<?, ?>) v).values();
        }
        if (v != null && v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            java.util.List<Object> l = new java.util.ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                l.add(java.lang.reflect.Array.get(v, i));
            }
            return l;
        }
        return java.util.Collections.singletonList(v);
    }

    public static boolean eq(Object a, Object b) {
        return Objects.equals(a, b) || a != null && b != null && compare(a, b) == 0;
    }
}
