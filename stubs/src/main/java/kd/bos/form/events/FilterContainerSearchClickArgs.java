// Stand-in for the kd.bos host platform: the search button of a list filter container was clicked.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<QFilter> fastQFilters;

    public FilterContainerSearchClickArgs(Object source, List<QFilter> fastQFilters) {
        super(source);
        this.fastQFilters = fastQFilters == null ? new ArrayList<>() : fastQFilters;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
