// Stand-in for the kd.bos host platform: hands out numbers by the entity's code rule.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    // Up to count new numbers for objects like dataEntity of the entity.
    String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count);
}
