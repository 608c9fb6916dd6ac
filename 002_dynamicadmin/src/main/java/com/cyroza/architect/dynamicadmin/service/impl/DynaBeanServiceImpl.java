/*
 * Implements runtime admin operations over a Spring application context, which Spring hands in
 * through setApplicationContext before the other methods are used. Bean operations look a bean up
 * by name and use reflection on it. They list its fields and methods, assign a field from a
 * string, or call a method with string arguments converted by TypeConvertor. Logging calls go to
 * Log4jUtil when log4j is active and to LogbackUtil otherwise. JVM, thread-pool, system-property
 * and semaphore queries delegate to helper utilities and SphDRuntime, and each method wraps its
 * outcome in a ResultDO.
 */
package com.cyroza.architect.dynamicadmin.service.impl;

import com.alibaba.fastjson.JSON;
import com.cyroza.architect.dynamicadmin.dataobject.BeanDetail;
import com.cyroza.architect.dynamicadmin.dataobject.ExecutorDO;
import com.cyroza.architect.dynamicadmin.dataobject.LogDO;
import com.cyroza.architect.dynamicadmin.dataobject.ResultDO;
import com.cyroza.architect.dynamicadmin.enumeration.ErrorMessage;
import com.cyroza.architect.dynamicadmin.service.DynaBeanService;
import com.cyroza.architect.dynamicadmin.utils.DubboThreadPoolUtil;
import com.cyroza.architect.dynamicadmin.utils.ListBusyThreads;
import com.cyroza.architect.dynamicadmin.utils.Log4jUtil;
import com.cyroza.architect.dynamicadmin.utils.LogbackUtil;
import com.cyroza.architect.dynamicadmin.utils.MXBeanUtil;
import com.cyroza.architect.dynamicadmin.utils.TypeConvertor;
import com.google.common.collect.Maps;
import com.taobao.common.flow.domain.SphDO;
import com.taobao.common.smonitor.SphDRuntime;
import com.taobao.common.stable.CtSph;
import com.taobao.common.stable.Sph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.Advised;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * bean相关的操作
 */
public class DynaBeanServiceImpl implements DynaBeanService, ApplicationContextAware {
    
    /**
     * Marker inside CGLIB subclass names; the text before it is the proxied class name, e.g.
     * "a.B$$EnhancerByCGLIB$$1" becomes "a.B".
     */
    private static final String CGLIB_SEPERATOR = "$$";
    
    /**
     * Reflection failures below are logged here with an empty message plus the exception.
     */
    protected final static Logger LOG = LoggerFactory.getLogger("sphlogAppender");
    
    /**
     * Set by Spring through setApplicationContext; every bean lookup reads it, so bean operations
     * need it injected first.
     */
    private ApplicationContext applicationContext;
    
    @Override
    public ResultDO<Map<String, String>> getBeans() {
        Map<String, String> nameClasses = Maps.newHashMap();
        String[] beanNames = applicationContext.getBeanDefinitionNames();
        
        for (String name: beanNames) {
            // getType creates no bean, so abstract, lazy and prototype definitions are listed too.
            Class<?> type = applicationContext.getType(name);
            // A definition whose type can't be determined maps to null rather than being skipped,
            // so each bean name appears once.
            nameClasses.put(name, type == null ? null : type.getName());
        }
        return ResultDO.success(nameClasses);
    }
    
    @Override
    public ResultDO<BeanDetail> getBeanDetail(String beanName) {
        // An unknown name makes getBean throw rather than return a failed result; for a lazy or
        // prototype bean this call creates an instance.
        Object bean = applicationContext.getBean(beanName);
        BeanDetail beanDetail = new BeanDetail();
        beanDetail.setStringValue(bean.toString());
        // 属性
        @SuppressWarnings("rawtypes")
        Class clazz = bean.getClass();
        // Covers only the runtime class itself, not superclasses; for a CGLIB proxy these are the
        // proxy subclass's fields.
        Field[] fields = clazz.getDeclaredFields();
        // These casts require a configurable context backed by a DefaultListableBeanFactory; any
        // other kind throws ClassCastException.
        ConfigurableApplicationContext cac = (ConfigurableApplicationContext) applicationContext;
        DefaultListableBeanFactory registry = (DefaultListableBeanFactory) cac.getBeanFactory();
        // The definition is needed so getReferenceBeanName can read property references for fields
        // that carry no injection annotation.
        BeanDefinition beanDefinition = registry.getBeanDefinition(beanName);
        
        for (Field f: fields) {
            String referenceBeanName = getReferenceBeanName(registry, beanDefinition, f);
            // Without this, reading a private field fails, and getFieldObject would report it as
            // null.
            f.setAccessible(true);
            String fieldValue = getFieldValueString(bean, f);
            BeanDetail.BeanField beanField = new BeanDetail.BeanField(f.getName(), fieldValue, f.getType().getName());
            beanField.setReferenceBeanName(referenceBeanName);
            // Decided from the field's declaration, not its current value, so a null field of a
            // supported type is still editable.
            beanField.setChangeAble(isChangeAble(bean, f));
            beanDetail.addBeanField(beanField);
        }
        
        // 方法,包括父类中声明的方法
        @SuppressWarnings("rawtypes")
        Class currentClass = clazz;
        // Walks up to Object so inherited methods are listed too; a method overridden at several
        // levels appears once per declaring class, tagged with that class name, which invokeMethod
        // takes back as declaringClass.
        while (currentClass != null) {
            for (Method m: currentClass.getDeclaredMethods()) {
                beanDetail.addBeanMethod(new BeanDetail.BeanMethod(m.getName(), m.getReturnType().getName(), m.getDeclaringClass().getName(), m
                        .getParameterTypes()));
            }
            currentClass = currentClass.getSuperclass();
        }
        return ResultDO.success(beanDetail);
        
    }
    
    private String getReferenceBeanName(DefaultListableBeanFactory registry, BeanDefinition beanDefinition, Field f) {
        String referenceBeanName;
        if (f.getAnnotation(Resource.class) != null) {
            Resource annotation = f.getAnnotation(Resource.class);
            referenceBeanName = annotation.name();
        } else if (f.getAnnotation(Qualifier.class) != null) {
            Qualifier annotation = f.getAnnotation(Qualifier.class);
            referenceBeanName = annotation.value();
        } else if (f.getAnnotation(Autowired.class) != null) {
            Map<String, ?> nameBeans = registry.getBeansOfType(f.getType());
            // With several beans of the field's type, the name is the first in the map's iteration
            // order; with none the result is null.
            referenceBeanName = nameBeans.isEmpty() ? null : nameBeans.keySet().iterator().next();
        } else {
            referenceBeanName = getReferenceBeanName(beanDefinition, f);
        }
        return referenceBeanName;
    }
    
    /**
     * 设置改变某个对象的field
     */
    @SuppressWarnings("rawtypes")
    @Override
    public ResultDO<String> setFieldValue(String beanName, String fieldName, String value) {
        Object bean = applicationContext.getBean(beanName);
        Field field = null;
        try {
            // 得到field对象
            Class clazz = bean.getClass();
            // Searches only the bean's own runtime class, so an inherited field raises
            // NoSuchFieldException and ends as FIELD_NOT_FOUND.
            field = clazz.getDeclaredField(fieldName);
            // 处理field
            if (isChangeAble(bean, field)) {
                /** 只允许改变基本类型的值 */
                Class fieldClazz = field.getType();
                // 基本类型是不能设置为null的
                if (fieldClazz.isPrimitive() && value == null) {
                    // Checked before conversion, so a null for e.g. an int field fails with this
                    // specific message instead of an IllegalArgumentException from Field.set.
                    return ResultDO.fail(ErrorMessage.PRIMITIVE_TYPE_CANNT_BE_NULL);
                }
                // 转换对象
                Object fieldValue = TypeConvertor.convertFromString(fieldClazz, value);
                
                // 设置值
                field.setAccessible(true);
                // For a static field the bean argument is ignored by Field.set, so the new value
                // applies to the whole class.
                field.set(bean, fieldValue);
                return ResultDO.success();
            } else {
                // Reached when the field is final or its type isn't supported by TypeConvertor.
                ErrorMessage detail = ErrorMessage.ILLEGAL_OPERATE.detail(clazz + "." + fieldName + "这个实例变量不能被修改");
                return ResultDO.fail(detail);
            }
        } catch (NoSuchFieldException e) {
            LOG.error("", e);
            return ResultDO.fail(ErrorMessage.FIELD_NOT_FOUND);
        } catch (Exception e) {
            // Any other failure during conversion or assignment is logged and reported as
            // UNKNOWN_ERROR.
            LOG.error("", e);
            return ResultDO.fail(ErrorMessage.UNKNOWN_ERROR);
        }
    }
    
    /**
     * 调用实例的方法
     */
    @SuppressWarnings("rawtypes")
    @Override
    public ResultDO<String> invokeMethod(String beanName, String declaringClass, String methodName, List<String> parameterTypes,
            List<String> parameterValues) {
        Object bean = applicationContext.getBean(beanName);
        Method method = null;
        try {
            // Type names become classes first and the values are converted against them, so both
            // lists must line up by position.
            Class[] types = TypeConvertor.convertFromTypeString(parameterTypes);
            Object[] methodArgs = TypeConvertor.convertToMethodArgs(types, parameterValues);
            if (declaringClass.contains(CGLIB_SEPERATOR)) {
                // A declaring class taken from a CGLIB subclass is cut back to the proxied class
                // name, so Class.forName finds the class that declares the method.
                declaringClass = StringUtils.substringBefore(declaringClass, CGLIB_SEPERATOR);
            }
            // getDeclaredMethod needs the exact parameter types and finds only methods declared on
            // that class itself, not inherited ones.
            method = Class.forName(declaringClass).getDeclaredMethod(methodName, types);
            method.setAccessible(true);
            Object data = null;
            if (bean instanceof Advised) {
                // For a Spring AOP proxy the method runs on the target object, so the reflective
                // call reaches an instance of the class that declares it.
                data = method.invoke(((Advised) bean).getTargetSource().getTarget(), methodArgs);
            } else {
                data = method.invoke(bean, methodArgs);
            }
            // 为了能把结果返回到前台
            return ResultDO.success(JSON.toJSONString(data));
        } catch (ClassNotFoundException e) {
            LOG.error("", e);
            return ResultDO.fail(ErrorMessage.CLASS_NOT_FOUND);
        } catch (NoSuchMethodException e) {
            LOG.error("", e);
            return ResultDO.fail(ErrorMessage.METHOD_NOT_FOUND);
        } catch (Exception e) {
            LOG.error("", e);
            return ResultDO.fail(ErrorMessage.UNKNOWN_ERROR);
        }
    }
    
    @Override
    public ResultDO<Boolean> changeLogLevel(String logName, String logLevel) {
        boolean result = false;
        // log4j is checked first, so when both are present only log4j loggers change; with neither
        // active, result stays false and the call fails with ILLEGAL_OPERATE.
        if (Log4jUtil.isLog4jEnabled()) {
            result = Log4jUtil.changeLogLevel(logName, logLevel);
        } else if (LogbackUtil.isLogbackEnabled()) {
            result = LogbackUtil.changeLogLevel(logName, logLevel);
        }
        // Any false from the helper also ends as ILLEGAL_OPERATE.
        if (result) {
            return ResultDO.success(result);
        } else {
            return ResultDO.fail(ErrorMessage.ILLEGAL_OPERATE);
        }
    }
    
    @Override
    public ResultDO<List<LogDO>> getLogLevels() {
        // Same log4j-first order as changeLogLevel; the call fails only when neither framework is
        // active.
        if (Log4jUtil.isLog4jEnabled()) {
            return ResultDO.success(Log4jUtil.getLoggers());
        } else if (LogbackUtil.isLogbackEnabled()) {
            return ResultDO.success(LogbackUtil.getLoggers());
        }
        return ResultDO.fail(ErrorMessage.LOG_TYPE_NOT_SUPPORTED);
    }
    
    /**
     * Fallback for fields without injection annotations: finds a property of the same name in the
     * bean definition and returns a name only when that property references another bean; literal
     * values or absent properties give null.
     */
    private String getReferenceBeanName(BeanDefinition beanDefinition, Field f) {
        PropertyValue propertyValue = beanDefinition.getPropertyValues().getPropertyValue(f.getName());
        if (propertyValue == null) {
            return null;
        }
        Object value = propertyValue.getValue();
        if (value instanceof RuntimeBeanReference) {
            return ((RuntimeBeanReference) value).getBeanName();
        }
        return null;
    }
    
    /**
     * 处理field的字符串值
     * 
     * @param bean
     * @param f
     * @return null值是返回的null<br>
     *         非null值中,支持的类型使用toString,其他类型返回类名
     */
    private String getFieldValueString(Object bean, Field f) {
        Object self = getFieldObject(bean, f);
        if (self == null) {
            return null;
        }
        String fieldValue = null;
        // Only types TypeConvertor supports show their value, e.g. a supported value 5 shows as
        // "5"; any other type shows its class name.
        if (TypeConvertor.isTypeSupported(self.getClass())) {
            // 支持的类型
            fieldValue = self.toString();
        } else {
            // 其他类型
            fieldValue = self.getClass().getName();
        }
        return fieldValue;
    }
    
    /**
     * 获取实例变量的对象
     * 
     * @param bean
     * @param f
     * @return
     */
    private Object getFieldObject(Object bean, Field f) {
        try {
            // A read failure is logged and treated as a null value, so that field shows as null
            // instead of failing the whole detail.
            return f.get(bean);
        } catch (Exception e) {
            LOG.error("", e);
            return null;
        }
    }
    
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
    
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }
    
    @SuppressWarnings("rawtypes")
    private boolean isChangeAble(Object bean, Field f) {
        try {
            Class clazz = f.getType();
            /** 不是final,而且是支持的类型才能改变变量的值 */
            return !Modifier.isFinal(f.getModifiers()) && TypeConvertor.isTypeSupported(clazz);
        } catch (IllegalArgumentException e) {
            LOG.error("", e);
            return false;
        }
    }
    
    @Override
    public ResultDO<String> getJVMMemory() {
        return ResultDO.success(MXBeanUtil.getJVM());
    }
    
    @Override
    public ResultDO<String> dumpThread() {
        return ResultDO.success(MXBeanUtil.dumpThread());
    }
    
    @Override
    public ResultDO<Integer> getDubboThreadPoolSize() {
        return ResultDO.success(DubboThreadPoolUtil.getCoreThreadSize());
    }
    
    @Override
    public ResultDO<String> setDubboThreadPoolSize(Integer threadPoolSize) {
        // Returns success whenever setCoreThreadSize returns without throwing.
        DubboThreadPoolUtil.setCoreThreadSize(threadPoolSize);
        return ResultDO.success();
    }
    
    @Override
    public ResultDO<SphDO> getInterfaseSemaphore(String key) {
        Map<String, Sph> allSphs = SphDRuntime.getAllSphs();
        // A key with no entry passes null to SphDO.from; the cast requires every registered Sph to
        // be a CtSph.
        SphDO sphDO = SphDO.from((CtSph) allSphs.get(key));
        return ResultDO.success(sphDO);
    }
    
    @Override
    public ResultDO<Set<String>> getInterfaseName() {
        Set<String> interfaseNames = new HashSet<String>();
        Map<String, Sph> allSphs = SphDRuntime.getAllSphs();
        // Copied into a new set, so the caller gets its own set rather than the runtime map's key
        // view.
        interfaseNames.addAll(allSphs.keySet());
        return ResultDO.success(interfaseNames);
    }
    
    @Override
    public ResultDO<Map<String, SphDO>> getMethodSemaphore(String key) {
        Map<String, SphDO> sphDOs = new HashMap<String, SphDO>();
        Map<String, Sph> allSphs = SphDRuntime.getAllMethodSphs(key);
        for (Map.Entry<String, Sph> entry: allSphs.entrySet()) {
            // Each method-level Sph under the given interface key is converted one-to-one, keeping
            // its method key.
            sphDOs.put(entry.getKey(), SphDO.from((CtSph) entry.getValue()));
        }
        return ResultDO.success(sphDOs);
    }
    
    @Override
    public ResultDO<String> changeSemaphore(SphDO sphDO) {
        // The target is looked up by the key inside sphDO and then changed from sphDO's values; an
        // unknown key passes null to changeCtSph.
        CtSph ctSph = (CtSph) SphDRuntime.getAllSphs().get(sphDO.getKey());
        SphDO.changeCtSph(ctSph, sphDO);
        return ResultDO.success();
    }
    
    @Override
    public ResultDO<String> changeSemaphoreMethod(String interfaseName, SphDO sphDO) {
        // Same as changeSemaphore, except the key is looked up among the method-level entries of
        // interfaseName.
        CtSph ctSph = (CtSph) SphDRuntime.getAllMethodSphs(interfaseName).get(sphDO.getKey());
        SphDO.changeCtSph(ctSph, sphDO);
        return ResultDO.success();
    }
    
    /**获取系统全部的系统变量*/
    @Override
    public ResultDO<Map<String, String>> getSystemProperties() {
        Map<String, String> envs = new HashMap<String, String>();
        Enumeration<?> e = System.getProperties().propertyNames();
        while (e.hasMoreElements()) {
            // propertyNames also walks default properties, and each value is read back through
            // System.getProperty, which gives null for a non-String value.
            String prop = (String) e.nextElement();
            envs.put(prop, System.getProperty(prop));
        }
        return ResultDO.success(envs);
    }
    
    @Override
    public ResultDO<String> findTopCPUThreads() {
        // The busy-thread search runs only on Unix-like systems; other platforms get
        // NOT_UNIX_SYSTEM without calling it.
        if (SystemUtils.IS_OS_UNIX) {
            return ResultDO.success(ListBusyThreads.findTopCPUThreads());
        }
        return ResultDO.fail(ErrorMessage.NOT_UNIX_SYSTEM);
    }
    
    @Override
    public ResultDO<String> findDeadLockThreads() {
        return ResultDO.success(MXBeanUtil.findDeadlockedThreads());
    }
    
    @Override
    public ResultDO<ExecutorDO> getExecutorDetail() {
        ThreadPoolExecutor executor = DubboThreadPoolUtil.getExecutors();
        ExecutorDO executorDO = new ExecutorDO();
        executorDO.setActiveCount(executor.getActiveCount());
        executorDO.setCompletedTaskCount(executor.getCompletedTaskCount());
        executorDO.setCorePoolSize(executor.getCorePoolSize());
        executorDO.setMaximumPoolSize(executor.getMaximumPoolSize());
        // The queue size counts tasks waiting right now, while taskCount and completedTaskCount
        // are approximate totals since the pool started.
        executorDO.setQueueSize(executor.getQueue().size());
        executorDO.setTaskCount(executor.getTaskCount());
        return ResultDO.success(executorDO);
    }
}
