// Stand-in for the platform's class: a filter of = and in, joined by and; values compare by their text form.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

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

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            ands.add(filter);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the row passes this filter and every filter joined to it. */
    public boolean test(DynamicObject row) {
        String actual = text(DataStore.valueOf(row, property.trim()));
        boolean pass;
        if ("=".equals(cp)) {
            pass = actual != null && actual.equals(text(value));
        } else if ("in".equalsIgnoreCase(cp)) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            pass = actual != null && values != null && values.stream().anyMatch(one -> actual.equals(text(one)));
        } else {
            // This stub handles only = and in, and throws on any other compare sign; the
            // platform's QFilter also takes other compare signs, such as > and like.
            throw new UnsupportedOperationException("the stand-in filters only by = and in, not " + cp);
        }
        return pass && ands.stream().allMatch(filter -> filter.test(row));
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
