/*
 * Mutable input for saving an organization view schema: an existing id or a custom id for a new
 * schema, number, name, and the view type as both code and id. The two ids are boxed Long, so an
 * absent value is null, while viewTypeId defaults to 0.
 */
package kd.bos.org.model;

/**
 * 视图方案保存参数：有id时修改该方案，否则按customId新增方案
 */
public class ViewSchemaParam {

    /**
     * 已存在的方案id
     */
    private Long id;
    /**
     * 新增方案时指定的id
     */
    private Long customId;
    /**
     * 编码
     */
    private String number;
    /**
     * 名称
     */
    private String name;
    /**
     * 视图类型（业务职能编码）
     */
    private String viewType;
    /**
     * 视图类型id（业务职能id）
     */
    private long viewTypeId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCustomId() {
        return customId;
    }

    public void setCustomId(Long customId) {
        this.customId = customId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public long getViewTypeId() {
        return viewTypeId;
    }

    public void setViewTypeId(long viewTypeId) {
        this.viewTypeId = viewTypeId;
    }
}
