/*
 * Reads a field declared in the given class, private ones included, from the target object, or
 * from a static field when the target is null; any lookup or access failure is rethrown as
 * IllegalStateException naming the class and field.
 */
package com.cyroza.architect.dynamicadmin.utils;

import java.lang.reflect.Field;

/**
 * 反射工具
 */
public class ReflectUtil {

    /**
     * 读取declaringClass中声明的field,包括private的;target为null时读取static field
     */
    public static Object getFieldValue(Object target, String fieldName, Class<?> declaringClass) {
        try {
            Field field = declaringClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + declaringClass.getName() + "." + fieldName, e);
        }
    }
}
