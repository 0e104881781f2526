// Stand-in for the kd.bos host platform: a log that records the time costs of steps.
package kd.bos.base.utils;

import kd.bos.logging.Log;

public class CostLog {

    private final Log log;

    public CostLog(Log log) {
        this.log = log;
    }
}
