/*
 * Serializable holder of one bean's string form with its lists of field and method descriptions.
 * The lists are filled through the add methods and read through getters that return the held lists
 * themselves. The nested types hold only strings, a boolean and a list of strings.
 */
package com.cyroza.architect.dynamicadmin.dataobject;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

/**
 * bean的字符串值,属性和方法
 */
public class BeanDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String stringValue;

    /**
     * Starts as an empty list; addBeanField appends in call order and keeps duplicates.
     */
    private List<BeanField> beanFields = Lists.newArrayList();

    private List<BeanMethod> beanMethods = Lists.newArrayList();

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Returns the held list itself, so changes made through it change this object.
     */
    public List<BeanField> getBeanFields() {
        return beanFields;
    }

    public void addBeanField(BeanField beanField) {
        beanFields.add(beanField);
    }

    public List<BeanMethod> getBeanMethods() {
        return beanMethods;
    }

    public void addBeanMethod(BeanMethod beanMethod) {
        beanMethods.add(beanMethod);
    }

    /**
     * 属性:名字,值,类型,引用的bean名字,能否修改
     */
    public static class BeanField implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;

        private String value;

        private String typeName;

        private String referenceBeanName;

        private boolean changeAble;

        /**
         * referenceBeanName and changeAble are not set here; they stay null and false until their
         * setters run.
         */
        public BeanField(String name, String value, String typeName) {
            this.name = name;
            this.value = value;
            this.typeName = typeName;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getReferenceBeanName() {
            return referenceBeanName;
        }

        public void setReferenceBeanName(String referenceBeanName) {
            this.referenceBeanName = referenceBeanName;
        }

        public boolean isChangeAble() {
            return changeAble;
        }

        public void setChangeAble(boolean changeAble) {
            this.changeAble = changeAble;
        }
    }

    /**
     * 方法:名字,返回类型,声明的类,参数类型的名字
     */
    public static class BeanMethod implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;

        private String returnType;

        private String declaringClass;

        /**
         * Stores class names rather than Class objects, filled once by the constructor.
         */
        private List<String> parameterTypes = Lists.newArrayList();

        /**
         * Each parameter type is stored by Class.getName, so an array type appears in JVM form
         * such as [Ljava.lang.String;.
         */
        public BeanMethod(String name, String returnType, String declaringClass, Class<?>[] parameterTypes) {
            this.name = name;
            this.returnType = returnType;
            this.declaringClass = declaringClass;
            // hessian rebuilds this object through this constructor, with null arguments
            for (Class<?> type : parameterTypes == null ? new Class<?>[0] : parameterTypes) {
                this.parameterTypes.add(type.getName());
            }
        }

        public String getName() {
            return name;
        }

        public String getReturnType() {
            return returnType;
        }

        public String getDeclaringClass() {
            return declaringClass;
        }

        public List<String> getParameterTypes() {
            return parameterTypes;
        }
    }
}
