// Stand-in for the kd.bos host platform: a DataSet over rows already read into memory (columns by name, the first of
// equal names wins, names compared ignoring case).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ListDataSet implements DataSet {

    private final List<String> names;
    private final List<Object[]> rows;
    private int next;

    public ListDataSet(List<String> names, List<Object[]> rows) {
        this.names = names;
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ListRow(rows.get(next++));
    }

    // The rows not read yet, sorted by the fields (each "name" or "name desc"); nulls first.
    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = new ArrayList<>(rows.subList(next, rows.size()));
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            int index = index(parts[0]);
            Comparator<Object[]> byField = (a, b) -> compare(a[index], b[index]);
            order = order.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? byField.reversed()
                    : byField);
        }
        sorted.sort(order);
        return new ListDataSet(names, sorted);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b)
                : a.toString().compareTo(b.toString());
    }

    private int index(String name) {
        int index = names.indexOf(name);
        for (int i = 0; index < 0 && i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                index = i;
            }
        }
        if (index < 0) {
            throw new IllegalArgumentException("No field " + name + " in " + names);
        }
        return index;
    }

    @Override
    public void close() {
        next = rows.size();
    }

    private final class ListRow implements Row {

        private final Object[] values;

        private ListRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[index(field)];
        }

        @Override
        public String getString(String field) {
            Object value = get(field);
            return value == null ? null : value.toString();
        }

        @Override
        public Long getLong(String field) {
            Object value = get(field);
            if (value == null || value instanceof Number) {
                return value == null ? null : ((Number) value).longValue();
            }
            if (value instanceof Boolean) {
                return ((Boolean) value) ? 1L : 0L;
            }
            String text = value.toString().trim();
            return text.isEmpty() ? null : new BigDecimal(text).longValue();
        }

        @Override
        public Boolean getBoolean(String field) {
            Object value = get(field);
            if (value == null || value instanceof Boolean) {
                return Boolean.TRUE.equals(value);
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            String text = value.toString().trim();
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
    }
}
