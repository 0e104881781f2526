// Stand-in for the kd.bos host platform: scheduled task that purges old rows of the history entities a subclass names.
package kd.bos.base.task;

import java.util.List;

public abstract class AbstractBaseDataClearTask {

    protected abstract void addBaseDataClearParam(List<BaseDataClearParam> paramList);

    // Runs the task: collects the entities, then deletes their old history rows.
    public void run() {
        throw new UnsupportedOperationException("issue 3: host data");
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
