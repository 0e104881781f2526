// Stand-in for the kd.bos host platform: a query condition (property, compare, value) with and/or nesting.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    // The filters joined to this one, in order; this filter's own condition comes first.
    public List<QFilterNest> getNests() {
        return nests;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value instanceof Object[] ? JSON.toJSON(value) : value);
        JSONArray nestArray = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject nestJson = new JSONObject(true);
            nestJson.put("op", nest.getOp());
            nestJson.put("f", nest.getFilter().toJson());
            nestArray.add(nestJson);
        }
        json.put("nests", nestArray);
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        Object value = json.get("v");
        if (value instanceof JSONArray) {
            value = new ArrayList<Object>((JSONArray) value);
        }
        QFilter filter = new QFilter(json.getString("p"), json.getString("cp"), value);
        JSONArray nestArray = json.getJSONArray("nests");
        if (nestArray != null) {
            for (int i = 0; i < nestArray.size(); i++) {
                JSONObject nestJson = nestArray.getJSONObject(i);
                QFilter nested = fromJson(nestJson.getJSONObject("f"));
                if ("or".equals(nestJson.getString("op"))) {
                    filter.or(nested);
                } else {
                    filter.and(nested);
                }
            }
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(property).append(' ').append(cp);
        if (value instanceof Collection || value instanceof Object[]) {
            text.append(' ').append(JSON.toJSONString(value));
        } else if (value instanceof String) {
            text.append(" '").append(value).append('\'');
        } else if (value != null || !"is null".equals(cp)) {
            text.append(' ').append(value);
        }
        if (nests.isEmpty()) {
            return text.toString();
        }
        StringBuilder all = new StringBuilder("(").append(text).append(')');
        for (QFilterNest nest : nests) {
            all.append(' ').append(nest.getOp().toUpperCase()).append(" (").append(nest.getFilter()).append(')');
        }
        return all.toString();
    }

    // One filter joined to another with "and" or "or".
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
