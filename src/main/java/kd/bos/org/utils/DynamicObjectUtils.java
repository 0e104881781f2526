/*
 * Copies field values between two data objects of possibly different types, matching their
 * properties by name.
 */
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * 数据对象工具
 */
public class DynamicObjectUtils {

    /**
     * 把源对象的属性值复制到目标对象上同名的属性，分录不复制
     *
     * @param src 源对象
     * @param dest 目标对象
     */
    public static void copy(DynamicObject src, DynamicObject dest) {
        DataEntityPropertyCollection destProperties = dest.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : src.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // Properties that the target type lacks are skipped, so the two types need not match.
            if (destProperties.get(name) == null) {
                continue;
            }
            Object value = src.get(name);
            // Entry collections are left alone when either the source or the target holds one, so
            // the target's entries keep their own rows.
            if (value instanceof DynamicObjectCollection || dest.get(name) instanceof DynamicObjectCollection) {
                continue;
            }
            dest.set(name, value);
        }
    }
}
