// Stand-in for the kd.bos host platform: scheduled task that purges old rows of the history entities a subclass names.
package kd.bos.base.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public abstract class AbstractBaseDataClearTask {

    // History rows are kept this many days after they were written (their "createtime").
    public static final int KEEP_DAYS = 30;

    protected abstract void addBaseDataClearParam(List<BaseDataClearParam> paramList);

    // Runs the task: collects the entities, then deletes their rows written more than KEEP_DAYS days ago.
    public void run() {
        List<BaseDataClearParam> params = new ArrayList<>();
        addBaseDataClearParam(params);
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.DAY_OF_MONTH, -KEEP_DAYS);
        for (BaseDataClearParam param : params) {
            DeleteServiceHelper.delete(param.getEntityNumber(),
                    new QFilter[] {new QFilter("createtime", "<", cutoff.getTime())});
        }
    }

    // A history entity to purge.
    public static class BaseDataClearParam {

        private final String entityNumber;

        public BaseDataClearParam(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public String getEntityNumber() {
            return entityNumber;
        }
    }
}
