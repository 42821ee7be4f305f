// Stand-in for the platform class kd.bos.orm.query.QFilter: a filter evaluated in memory against stored rows.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class QFilter {

    private final String property;
    private final String operator;
    private final Object value;
    /** Filters joined to this one, in order: each entry is {"and" or "or", QFilter}. */
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String operator, Object value) {
        this.property = property;
        this.operator = operator.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String operator, Object value) {
        return and(new QFilter(property, operator, value));
    }

    public QFilter or(String property, String operator, Object value) {
        joined.add(new Object[]{"or", new QFilter(property, operator, value)});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Host: whether a stored row passes this filter and those joined to it. */
    public boolean matches(DynamicObject row) {
        boolean result = matchesOwn(row);
        for (Object[] join : joined) {
            boolean other = ((QFilter) join[1]).matches(row);
            result = "and".equals(join[0]) ? result && other : result || other;
        }
        return result;
    }

    /** Host: whether a row passes every filter of the array; null or empty passes all. */
    public static boolean matchesAll(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matchesOwn(DynamicObject row) {
        for (Object actual : pathValues(row, property)) {
            if (test(actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object actual) {
        switch (operator) {
            case "=":
                return Values.same(actual, value);
            case "!=":
                return !Values.same(actual, value);
            case ">":
                return order(actual) > 0;
            case "<":
                return order(actual) < 0;
            case "in":
                return valueList().stream().anyMatch(v -> Values.same(actual, v));
            case "not in":
                return valueList().stream().noneMatch(v -> Values.same(actual, v));
            case "is not null":
                return !Values.isEmpty(actual);
            default:
                throw new IllegalArgumentException("operator not supported: " + operator);
        }
    }

    /** The sign of actual against the value; 0 when either is empty or they can't be ordered. */
    private int order(Object actual) {
        Integer c = Values.isEmpty(actual) ? null : Values.compare(actual, value);
        return c == null ? 0 : Integer.signum(c);
    }

    private List<Object> valueList() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /**
     * The values a property path reaches from a row: "a.b" walks references and entries, an entry field gives one
     * value per row, a reference compared as such gives its id.
     */
    static List<Object> pathValues(DynamicObject row, String path) {
        List<Object> current = Collections.singletonList(row);
        for (String step : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject obj = Store.get().full((DynamicObject) o);
                Object v = "id".equalsIgnoreCase(step) ? obj.getPkValue() : obj.get(step);
                if (v instanceof Collection) {
                    next.addAll((Collection<?>) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        List<Object> result = new ArrayList<>(current);
        if (result.isEmpty()) {
            result.add(null);
        }
        return result;
    }

    @Override
    public String toString() {
        return property + " " + operator + " " + valueList();
    }
}
