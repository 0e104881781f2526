/*
 * Registers the entities bos_org_history and bos_org_structure_history, in that order, as targets
 * of the inherited base-data clearing task.
 */
package kd.bos.org.task;

import java.util.List;

import kd.bos.base.task.AbstractBaseDataClearTask;

/**
 * 组织变更历史记录清理器
 */
public class OrgHistoryClearTask extends AbstractBaseDataClearTask {

    @Override
    protected void addBaseDataClearParam(List<BaseDataClearParam> paramList) {

        BaseDataClearParam param = new BaseDataClearParam("bos_org_history");
        paramList.add(param);

        param = new BaseDataClearParam("bos_org_structure_history");
        paramList.add(param);
    }
}
