/*
 * Base for save-time services that work over one batch of org entities. The constructor stores the
 * context, the entities and a shared result map, takes the change-data provider from the context,
 * and then makes sure the map holds five empty buckets, one per key constant below. Subclasses
 * implement execute and read or write those buckets by key, so one map can carry results from one
 * service to the next.
 */
package kd.bos.org.opplugin.save;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.CostLog;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgChangeDataProvider;
import kd.bos.org.opplugin.model.OrgOpContext;

public abstract class AbstractOrgSaveOpService {

    protected static final Log logger = LogFactory.getLog(AbstractOrgSaveOpService.class);

    @Deprecated
    protected CostLog log = new CostLog(logger);

    protected final OrgOpContext orgOpContext;

    protected final DynamicObject[] dataEntities;

    protected final OrgChangeDataProvider changeDataProvider;

    /**
     * Keyed by the five constants below; each value is a map of a different type, so subclasses
     * cast it on every get.
     */
    protected Map<String, Object> changedDataMap;

    protected static final String VIEW_CHANGED = "viewChanged";

    protected static final String PROPERTY_CHANGED = "propertyChanged";

    protected static final String LEAF_CHANGED = "leafChanged";

    protected static final String YZJ_CHANGED = "yzjChanged";

    protected static final String TIMEZONE_CHANGED = "timezoneChanged";

    public AbstractOrgSaveOpService(OrgOpContext orgOpContext, DynamicObject[] dataEntities,
        Map<String, Object> changedDataMap) {
        this.orgOpContext = orgOpContext;
        this.dataEntities = dataEntities;
        this.changedDataMap = changedDataMap;
        this.changeDataProvider = this.orgOpContext.getChangeDataProvider();
        this.initChangedDataMap();
    }

    private void initChangedDataMap() {

        if (this.changedDataMap == null) {
            this.changedDataMap = new HashMap<>(8);
        }

        // A map that already holds entries is kept unchanged, so a map handed on from an earlier
        // service keeps its buckets and gets no new ones.
        if (!this.changedDataMap.isEmpty()) {
            return;
        }

        // The entity count only sets the initial size of the buckets; it caps nothing.
        int count = this.dataEntities.length;

        Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewDeletedMap = new HashMap<>(count);
        this.changedDataMap.put(VIEW_CHANGED, orgViewDeletedMap);

        Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewPropertyChangedMap = new HashMap<>(count);
        this.changedDataMap.put(PROPERTY_CHANGED, orgViewPropertyChangedMap);

        Map<Long, Set<Long>> viewOrgMap = new HashMap<>(count);
        this.changedDataMap.put(LEAF_CHANGED, viewOrgMap);

        Map<Long, String> orgYzjOrgIdMap = new HashMap<>(count);
        this.changedDataMap.put(YZJ_CHANGED, orgYzjOrgIdMap);

        Map<Long, DynamicObject> timezoneMap = new HashMap<>(count);
        this.changedDataMap.put(TIMEZONE_CHANGED, timezoneMap);
    }

    public abstract void execute();
}
