/*
 * Operation service plugin for sync task records. Before validators run, it names the report, org
 * and user entities whose reference checks are skipped on delete. After the operation transaction,
 * it collects the selected rows' ids and passes them to YzjSyncTaskClear.execute when the
 * operation is delete.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncTaskClear;

/**
 * 云之家数据同步服务Plugin 主要处理单据的删除
 *
 */
public class YzjSyncTaskOperaServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 删除时忽略这些实体的引用校验
        this.getOption().setVariableValue("ignorerefentityids", "bos_yzj_syncreport,bos_yzj_org,bos_yzj_user");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<ExtendedDataEntity> selectRows = e.getSelectedRows();
        // No selected rows means there are no ids to clear.
        if (Utils.isListEmpty(selectRows)) {
            return;
        }
        List<Long> taskIds = new ArrayList<Long>(selectRows.size());
        for (ExtendedDataEntity dataEntity : selectRows) {
            DynamicObject obj = dataEntity.getDataEntity();
            taskIds.add(obj.getLong("id"));
        }
        // Lowercased so that, for example, "Delete" also matches.
        String operationKey = e.getOperationKey().toLowerCase();
        // 删除操作
        if ("delete".equals(operationKey)) {
            YzjSyncTaskClear.execute(taskIds);
        }
    }
}
