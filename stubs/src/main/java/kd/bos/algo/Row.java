// Stand-in for the kd.bos host platform: one row of a DataSet, read by field name or alias.
package kd.bos.algo;

public interface Row {

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Boolean getBoolean(String field);
}
