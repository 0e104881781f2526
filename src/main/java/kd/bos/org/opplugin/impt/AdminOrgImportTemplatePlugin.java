/*
 * Import template plugin for administrative organizations: the view drop-down offers only view
 * number 01, and the pattern list is inherited.
 */
package kd.bos.org.opplugin.impt;

import java.util.ArrayList;
import java.util.List;

public class AdminOrgImportTemplatePlugin extends OrgImportTemplatePlugin {
    @Override
    protected List<String> getViewNumbers() {
        List<String> viewNumbers = new ArrayList<>(1);
        // 管理组织只能选择管理组织的结构
        viewNumbers.add("01");
        return viewNumbers;
    }
}
