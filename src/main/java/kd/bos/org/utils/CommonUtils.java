/*
 * Static helpers for org code. They turn two numbers into a whole percentage and read default view
 * ids for enabled, visible, base-maintained business types with raw SQL. They also map view ids to
 * the orgs at the root of those views, and load event subscriptions whose service config turns on
 * the ischeckreport parameter. getBizAppId ignores its argument and returns null.
 */
package kd.bos.org.utils;

import com.alibaba.fastjson.JSONObject;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CommonUtils {

    @Deprecated
    public static String getBizAppId(String appObjCode){
        return null;
    }

    /**
     * b is tested first, so (0, 0) returns 100 and not 0.
     */
    public static int calPercent(double a, double b) {
        if (b == 0) {
           //无分母比例为1
            return 100;
        }
        if (a == 0) {
           //无分子比例为0
            return 0;
        }
        // For a = 1 and b = 3, res is 0.333…, the percent format with no fraction digits gives
        // "33%", and dropping the last character leaves 33. Rounding follows the format's default
        // half-even mode, so 0.125 becomes "12%".
        double res = a / b;
        NumberFormat instance = NumberFormat.getPercentInstance();
        instance.setMinimumFractionDigits(0);
        String format = instance.format(res);
        return Integer.parseInt(format.substring(0, format.length() - 1));
    }

    /**
     * 查询启用、可见且基础资料维护的业务对应的默认视图ID
     *
     * @return 视图ID集合
     */
    public static Set<Object> queryBaseViewIds() {
        Set<Object> showViewIds = new HashSet<>();
        StringBuilder urcQuery = new StringBuilder();
        // The DB route comes from the bos_org_viewschema entity's metadata, so the raw SQL runs on
        // the database that holds that table.
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType("bos_org_viewschema");
        String dbRouteKey = dt.getDBRouteKey();

        urcQuery.append(" select vs.fid,vs.fnumber,vs.ftreetype,biz.fnumber,biz.fname,biz.ffieldname,biz.fpropertyname from t_org_bizlist biz ");
        urcQuery.append(" inner join t_org_viewschema vs ");
        urcQuery.append(" on biz.fid = vs.ftreetypeid ");
        // Only default view schemas are kept, and each business-list flag must equal '1'.
        urcQuery.append(" where biz.fenable = '1' and biz.fvisiable = '1' and biz.fbasemaintain = '1' and vs.fisdefault='1'; ");

        try (DataSet ds = DB.queryDataSet(CommonUtils.class.getName(), DBRoute.of(dbRouteKey), urcQuery.toString())) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                // Only the view schema id (fid) is collected from each row; the set removes
                // duplicates.
                showViewIds.add(iter.next().get("fid"));
            }
        }
        return showViewIds;
    }



    public static Map<Object, DynamicObject> loadViewIdRootOrgObjMap(Collection<Object> viewIds){
        //key viewId 视图ID
        Map<Object,DynamicObject> res = new HashMap<>(16);
        // Loads from cache, keyed by org id, the orgs that have a structure row with viewparent 0
        // and a view among viewIds.
        QFilter[] filters = new QFilter[]{
                new QFilter("structure.viewparent","=",0),
                new QFilter("structure.view","in",viewIds)
        };
        //key orgId 组织ID
        Map<Object, DynamicObject> rootOrgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org", filters);
        for(Iterator<Map.Entry<Object, DynamicObject>> iterator = rootOrgObjMap.entrySet().iterator();iterator.hasNext();){
            Map.Entry<Object, DynamicObject> next = iterator.next();
            DynamicObject rootOrgObj = next.getValue();
            DynamicObjectCollection structureDoc = rootOrgObj.getDynamicObjectCollection("structure");
            for(DynamicObject structure : structureDoc){
                // Every parentless row with a view in a loaded org is mapped, including rows whose
                // view is not in viewIds. If several orgs are roots of the same view, whichever
                // comes last in iteration wins.
                if(structure.get("viewparent") == null && structure.getDynamicObject("view") != null){
                    Object viewId = structure.getDynamicObject("view").getPkValue();
                    res.put(viewId,rootOrgObj);
                }
            }
        }
        return res;
    }

    public static Map<Object, DynamicObject> loadSubscriptionEvents(String entityId,String operation){
        QFilter[] filters =  new QFilter[]{
                new QFilter("event.entity","=",entityId),
                new QFilter("event.opernumber","=",operation)
        };
        // Only the name and serviceconfig fields are loaded for subscriptions matching both the
        // entity and the operation number.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("evt_subscription", "name,serviceconfig", filters);
        for(Iterator<Map.Entry<Object, DynamicObject>> iterator = objectDynamicObjectMap.entrySet().iterator();iterator.hasNext();){
            Map.Entry<Object, DynamicObject> next = iterator.next();
            DynamicObject subscriptionObj = next.getValue();
            // 只保留服务配置中 ischeckreport 为 true 的订阅
            boolean isCheckReport = isCheckReport(subscriptionObj.getString("serviceconfig"));
            if(!isCheckReport){
                // Removing through the iterator drops the entry during iteration without a
                // ConcurrentModificationException. The loaded map itself is filtered and returned.
                iterator.remove();
            }
        }
        return objectDynamicObjectMap;
    }
    private static boolean isCheckReport(String strConfig){
        if(strConfig == null){
            return false;
        }
        // A null config, a type other than "class", a missing "value" object or a missing
        // operateparamsconf each give false below.
        JSONObject jsonConfig = (JSONObject) JSONObject.parse(strConfig);
        String type = jsonConfig.getString("type");
        JSONObject value = jsonConfig.getJSONObject("value");
        if(type == null || !"class".equals(type)){
            return false;
        }
        if(value == null){
            return false;
        }
        if((value.getString("operateparamsconf")) == null){
            return false;
        }
        String operateParamsConf = value.getString("operateparamsconf");
        String[] operateParams = operateParamsConf.split(",");
        if (operateParams != null && operateParams.length > 0){
            for (int i = 0; i < operateParams.length; i++) {
                // Each comma-separated token loses one character at each end and is then split on
                // "/". For example, "(0/IsCheckReport/true)" becomes "0/IsCheckReport/true",
                // giving three parts.
                String operateParamsIndex = operateParams[i].substring(1, operateParams[i].length()-1);
                String[] operateParam = operateParamsIndex.split("/");
                // Tokens with fewer than three parts are skipped, and parts after the third are
                // ignored.
                if(operateParam == null || operateParam.length < 3){
                    continue;
                }
                String source = operateParam[0];
                String paramKey = operateParam[1];
                String paramValue = operateParam[2];
                // Source must be "0" and the value exactly "true", while the key is compared
                // ignoring case.
                if("0".equals(source)
                        && "ischeckreport".equalsIgnoreCase(paramKey)
                        && "true".equals(paramValue)){
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
