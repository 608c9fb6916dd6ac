package com.cyroza.architect.dynamicadmin.service;

import com.cyroza.architect.dynamicadmin.dataobject.BeanDetail;
import com.cyroza.architect.dynamicadmin.dataobject.ExecutorDO;
import com.cyroza.architect.dynamicadmin.dataobject.LogDO;
import com.cyroza.architect.dynamicadmin.dataobject.ResultDO;
import com.taobao.common.flow.domain.SphDO;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DynaBeanService {
    
    /**
     * 获取spring管理的bean,key为beanName,value为类名
     * 
     * @return
     */
    public ResultDO<Map<String, String>> getBeans();
    
    /**
     * 获取bean的属性和方法等信息
     * 
     * @param beanName
     * @return
     */
    public ResultDO<BeanDetail> getBeanDetail(String beanName);
    
    /**
     * 设置field的值
     * 
     * @param beanName
     * @param fieldName
     * @param value
     */
    public ResultDO<String> setFieldValue(String beanName, String fieldName, String value);
    
    /**
     * 调用实例的方法
     * 
     * @param beanName
     * @param declaringClass
     * @param methodName
     * @param parameterTypes
     * @param parameterValues
     */
    public ResultDO<String> invokeMethod(String beanName, String declaringClass, String methodName, List<String> parameterTypes,
            List<String> parameterValues);
    
    /**
     * 改变logger的级别
     * 
     * @param logName "root"表示最顶层
     * @param logLevel
     * @return
     */
    public ResultDO<Boolean> changeLogLevel(String logName, String logLevel);
    
    /**
     * 获取程序里面日志的级别
     * 
     * @return
     */
    public ResultDO<List<LogDO>> getLogLevels();
    
    /**
     * 获取jvm数据
     * @return
     */
    public ResultDO<String> getJVMMemory();
    
    /**
     * 抓取现在的线程信息
     * @return
     */
    public ResultDO<String> dumpThread();
    
    /**
     * 获取当前dubbo线程池的大小
     * @return
     */
    public ResultDO<Integer> getDubboThreadPoolSize();
    
    /**获取详细参数*/
    public ResultDO<ExecutorDO> getExecutorDetail();
    
    /**
     * 设置dubbo线程池的大小
     * @param threadPoolSize
     * @return
     */
    public ResultDO<String> setDubboThreadPoolSize(Integer threadPoolSize);
    
      /**
       * 获取接口信号量
       * @param key
       * @return
       */
    public ResultDO<SphDO> getInterfaseSemaphore(String key);
    
    /**
     * 获取信号量中的接口名
     * @return
     */
    public ResultDO<Set<String>> getInterfaseName();
  
    /**
     * 获取接口的所有方法信号量
     * @param key
     * @return
     */
    public ResultDO<Map<String,SphDO>> getMethodSemaphore(String key);
    
    /**
     * 修改接口信号量
     * @param sphDO
     * @return
     */
    public ResultDO<String> changeSemaphore(SphDO sphDO);
    
    /**
     * 修改某接口方法信号量
     * @param interfaseName
     * @param sphDO
     * @return
     */
    public ResultDO<String> changeSemaphoreMethod(String interfaseName,SphDO sphDO);
    
    
    public ResultDO<Map<String, String>> getSystemProperties();
    
    /**
     * 最忙的线程(cpu)
     * @return
     */
    public ResultDO<String> findTopCPUThreads();
    
      /**
       * 找到死锁线程
       * @return
       */
    public ResultDO<String> findDeadLockThreads();
    
    
}
