package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the host platform's query filter, evaluated in memory: {@code =}, {@code !=},
 * {@code in}, {@code <=} and {@code >=}, joined with {@link #and}. A dotted property reads through
 * references and across entry rows, any row matching.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** Stand-in: whether the object passes this filter and those joined to it. */
    public boolean test(DynamicObject object) {
        List<Object> found = new ArrayList<>();
        collect(object, property.split("\\."), 0, found);
        boolean matched = false;
        for (Object candidate : found) {
            matched |= matches(candidate);
        }
        for (QFilter filter : ands) {
            matched &= filter.test(object);
        }
        return matched;
    }

    private static void collect(Object current, String[] path, int index, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, index, found);
            }
        } else if (index == path.length || current == null) {
            found.add(current);
        } else {
            collect(((DynamicObject) current).get(path[index]), path, index + 1, found);
        }
    }

    private boolean matches(Object candidate) {
        switch (cp) {
            case "=":
                return compare(candidate, value) == 0;
            case "!=":
                return compare(candidate, value) != 0;
            case "in":
                for (Object one : (Collection<?>) value) {
                    if (compare(candidate, one) == 0) {
                        return true;
                    }
                }
                return false;
            case "<=":
                return candidate != null && value != null && compare(candidate, value) <= 0;
            case ">=":
                return candidate != null && value != null && compare(candidate, value) >= 0;
            default:
                // Compare types other than these five, such as like, > or <, throw here, though
                // the platform's QFilter accepts them.
                throw new IllegalArgumentException("unsupported compare type " + cp);
        }
    }

    /** Stand-in: orders two values, a reference by its pk, numbers by value, dates by time, the rest by their text; null first. */
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }
}
