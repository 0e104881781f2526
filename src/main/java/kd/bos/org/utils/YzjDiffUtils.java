/*
 * Returns the string form of the map's "error" entry, or an empty string when that entry is absent
 * or null.
 */
package kd.bos.org.utils;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class YzjDiffUtils {

    private static final Log log = LogFactory.getLog(YzjDiffUtils.class);


    public static String getErrorMessage(Map<String, Object> yzjdata){
        Object error = yzjdata.get("error");
        if(error != null){
            return error.toString();
        }
        return "";
    }
}
