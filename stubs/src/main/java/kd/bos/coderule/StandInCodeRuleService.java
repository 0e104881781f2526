// Stand-in for the kd.bos host platform: the code rule service. Its one rule for every entity: numbers are serials of
// at least six digits, following the highest all-digit number of the entity's rows and the serials handed out since.
package kd.bos.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.servicehelper.QueryServiceHelper;

public class StandInCodeRuleService implements ICodeRuleService {

    private static final Map<String, Long> LAST_SERIALS = new ConcurrentHashMap<>();

    static {
        StandInDatabase.addResetListener(LAST_SERIALS::clear);
    }

    /**
     * dataEntity and orgId are ignored here, while the platform's code rules can depend on both.
     */
    @Override
    public String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        synchronized (LAST_SERIALS) {
            long last = LAST_SERIALS.getOrDefault(entityNumber, 0L);
            for (DynamicObject row : QueryServiceHelper.query(entityNumber, "number", null)) {
                String number = row.getString("number");
                if (number != null && number.matches("\\d{1,9}")) {
                    last = Math.max(last, Long.parseLong(number));
                }
            }
            String[] numbers = new String[count];
            for (int i = 0; i < count; i++) {
                numbers[i] = String.format("%06d", ++last);
            }
            LAST_SERIALS.put(entityNumber, last);
            return numbers;
        }
    }
}
