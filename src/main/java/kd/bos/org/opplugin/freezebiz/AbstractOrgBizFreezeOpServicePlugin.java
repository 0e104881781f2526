/*
 * Base plugin for freezing or unfreezing an organization's structures per business. When
 * validators are added, it parses the orgBizHandover option into orgBizHandoverMap, and subclasses
 * pass that map and orgViewErrorMap, by reference, to their validators, which record failed views
 * in orgViewErrorMap. In the transaction step, isfreeze is set on every structure row whose view
 * belongs to a listed business and has no recorded error. So onAddValidators must run before
 * beginOperationTransaction.
 */
package kd.bos.org.opplugin.freezebiz;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.org.opplugin.AbstractOrgChangeOpPlugin;
import kd.bos.org.utils.OrgChangeType;

/**
 *
 * 业务组织冻结、解冻操作插件基类
 *
 */
public abstract class AbstractOrgBizFreezeOpServicePlugin extends AbstractOrgChangeOpPlugin {
    /**
     * 操作参数：组织业务交接组织映射表的JSON，{组织ID:{业务ID:交接组织ID}}
     */
    public static final String OPTION_ORG_BIZ_HANDOVER = "orgBizHandover";

    /**
     * 组织业务交接组织映射表，key:组织ID，value: map,key:业务ID，value:交接组织ID（0表示没有）
     */
    protected Map<Long, Map<Long, Long>> orgBizHandoverMap = new HashMap<>(16);

    /**
     * 组织视图错误，key:组织ID，value: map,key:视图ID，value:错误信息
     */
    protected Map<Long, Map<Long, Set<String>>> orgViewErrorMap = new HashMap<>(16);

    /**
     * Loads the header fields that validators report with and the structure fields used here:
     * structure.view gives the view ID and structure.isfreeze is the column written in the
     * transaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("structure.view");
        e.getFieldKeys().add("structure.longnumber");
        e.getFieldKeys().add("structure.fullname");
        e.getFieldKeys().add("structure.isfreeze");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The handover map must be filled before any validator reads it.
        initOrgBizHandoverMap();
        onAddOrgValidators(e);
    }

    /**
     * 添加冻结、解冻共用的校验器
     */
    protected void onAddOrgValidators(AddValidatorsEventArgs e) {
    }

    /**
     * 冻结或解冻组织在各业务视图中的组织结构，有错误的视图不处理
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // BIZFREEZE writes true and any other change type writes false.
        boolean isFreeze = getOrgChangeType() == OrgChangeType.BIZFREEZE;
        for (DynamicObject orgObj : e.getDataEntities()) {
            long orgId = orgObj.getLong("id");
            // An organization missing from the option gets an empty map, so none of its rows
            // change.
            Map<Long, Long> bizHandoverMap = this.orgBizHandoverMap.getOrDefault(orgId, new HashMap<>(0));
            Map<Long, Set<String>> viewErrorMap = this.orgViewErrorMap.getOrDefault(orgId, new HashMap<>(0));
            for (DynamicObject structureObj : orgObj.getDynamicObjectCollection("structure")) {
                long viewId = structureObj.getLong("view");
                // Example: for option {"10":{"5":0}} and a view 7 whose business is 5, the view-7
                // row of org 10 is updated unless a validator recorded an error for org 10, view
                // 7.
                if (bizHandoverMap.containsKey(this.orgOpContext.getDataProvider().getViewBizId(viewId))
                    && !viewErrorMap.containsKey(viewId)) {
                    structureObj.set("isfreeze", isFreeze);
                }
            }
        }
    }

    private void initOrgBizHandoverMap() {
        // A missing or blank option leaves the map empty, so the transaction changes nothing.
        String handover = this.getOption().getVariableValue(OPTION_ORG_BIZ_HANDOVER, "");
        if (StringUtils.isBlank(handover)) {
            return;
        }
        JSONObject orgJson = JSONObject.parseObject(handover);
        for (String orgId : orgJson.keySet()) {
            JSONObject bizJson = orgJson.getJSONObject(orgId);
            Map<Long, Long> bizHandoverMap = this.orgBizHandoverMap.computeIfAbsent(Long.valueOf(orgId),
                k -> new HashMap<>(4));
            for (String bizId : bizJson.keySet()) {
                // A null handover value is stored as 0, meaning no handover organization, and a
                // non-numeric key makes Long.valueOf throw NumberFormatException.
                Long handoverOrgId = bizJson.getLong(bizId);
                bizHandoverMap.put(Long.valueOf(bizId), handoverOrgId == null ? 0L : handoverOrgId);
            }
        }
    }
}
