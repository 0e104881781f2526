/*
 * Immutable pair of separators, fixed at construction: one joins long numbers and one joins full
 * names when a child is appended to its parent in OrgOperationUtils.generateStructureEntry.
 */
package kd.bos.org.model;

/**
 * 组织的层级分隔符：长编码分隔符与长名称分隔符
 */
public class OrgSeparation {

    /**
     * 长编码分隔符
     */
    private String longNumberSep;
    /**
     * 长名称分隔符
     */
    private String fullNameSep;

    public OrgSeparation(String longNumberSep, String fullNameSep) {
        this.longNumberSep = longNumberSep;
        this.fullNameSep = fullNameSep;
    }

    public String getLongNumberSep() {
        return longNumberSep;
    }

    public String getFullNameSep() {
        return fullNameSep;
    }
}
