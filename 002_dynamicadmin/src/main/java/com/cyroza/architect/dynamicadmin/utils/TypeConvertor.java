/*
 * Turns strings into Java values. Type names become Class objects, and values become primitives,
 * their wrappers or Strings, which are the only types isTypeSupported accepts.
 * convertFromTypeString and convertToMethodArgs work as a pair: the first gives parameter types,
 * and the second converts each value to the type at the same position. A null list in either
 * stands for no arguments.
 */
package com.cyroza.architect.dynamicadmin.utils;

import java.util.List;

import org.apache.commons.lang.ClassUtils;

/**
 * 字符串与基本类型,包装类型和String之间的转换
 */
public class TypeConvertor {

    /**
     * 基本类型,包装类型和String
     */
    public static boolean isTypeSupported(Class<?> type) {
        // wrapperToPrimitive gives null for any class that is not a primitive wrapper, so Boolean
        // passes and Date fails.
        return type.isPrimitive() || type == String.class || ClassUtils.wrapperToPrimitive(type) != null;
    }

    /**
     * null转换为null
     */
    public static Object convertFromString(Class<?> type, String value) {
        // A null value comes back as null even for a primitive type; String values are returned
        // unchanged.
        if (value == null || type == String.class) {
            return value;
        }
        // Primitives map to their wrappers and wrappers stay as they are, so int and Integer share
        // the same branch below.
        Class<?> wrapper = ClassUtils.primitiveToWrapper(type);
        if (wrapper == Integer.class) {
            // Malformed numeric text throws NumberFormatException, which is itself an
            // IllegalArgumentException.
            return Integer.valueOf(value);
        } else if (wrapper == Long.class) {
            return Long.valueOf(value);
        } else if (wrapper == Short.class) {
            return Short.valueOf(value);
        } else if (wrapper == Byte.class) {
            return Byte.valueOf(value);
        } else if (wrapper == Double.class) {
            return Double.valueOf(value);
        } else if (wrapper == Float.class) {
            return Float.valueOf(value);
        } else if (wrapper == Boolean.class) {
            // Boolean.valueOf never throws; any text other than "true", ignoring case, gives
            // false.
            return Boolean.valueOf(value);
        } else if (wrapper == Character.class) {
            // Only the first character is kept, so "xy" becomes 'x', and an empty string throws
            // StringIndexOutOfBoundsException.
            return value.charAt(0);
        }
        throw new IllegalArgumentException("unsupported type " + type.getName());
    }

    /**
     * "int","long"等基本类型的名字,其他为类名;null表示没有参数
     */
    public static Class<?>[] convertFromTypeString(List<String> typeNames) throws ClassNotFoundException {
        if (typeNames == null) {
            return new Class<?>[0];
        }
        Class<?>[] types = new Class<?>[typeNames.size()];
        for (int i = 0; i < types.length; i++) {
            // ClassUtils.getClass accepts primitive names such as "int" as well as fully qualified
            // class names, and throws ClassNotFoundException for an unknown name.
            types[i] = ClassUtils.getClass(typeNames.get(i));
        }
        return types;
    }

    /**
     * null表示没有参数
     */
    public static Object[] convertToMethodArgs(Class<?>[] types, List<String> values) {
        // Only values is checked for null. When it is set it must hold at least types.length
        // entries, and any extra entries are ignored.
        if (values == null) {
            return new Object[0];
        }
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = convertFromString(types[i], values.get(i));
        }
        return args;
    }
}
