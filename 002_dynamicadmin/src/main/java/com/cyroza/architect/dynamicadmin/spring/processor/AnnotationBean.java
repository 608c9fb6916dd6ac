/*
 * Publishes DynaBeanServiceImpl as a Dubbo service while the Spring bean factory is being
 * post-processed. postProcessBeanFactory reads the registry, application and protocol configs
 * already declared in the context. It registers a bean definition for the implementation, fetches
 * that bean back and exports it under the DynaBeanService interface. It depends on
 * setApplicationContext having stored the context before post-processing starts. ensureExists is a
 * separate helper that creates a ZooKeeper node when it is absent.
 */
package com.cyroza.architect.dynamicadmin.spring.processor;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.cyroza.architect.dynamicadmin.service.DynaBeanService;
import com.cyroza.architect.dynamicadmin.service.impl.DynaBeanServiceImpl;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AnnotationBean implements BeanFactoryPostProcessor, ApplicationContextAware {

    private static final Log log = LogFactory.getLog(AnnotationBean.class);
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Order matters here: the definition is registered before getBean looks it up by the same
     * class-name key, and every config setter runs before export. Looking up the config beans at
     * this point creates them during post-processing.
     */
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        /** 检查依赖 */
        Collection<RegistryConfig> registryConfigs = applicationContext.getBeansOfType(RegistryConfig.class).values();
        // Only the first RegistryConfig is used when several are defined; having none stops
        // startup with the exception below.
        RegistryConfig registryConfig = registryConfigs.isEmpty() ? null : registryConfigs.iterator().next();
        if (registryConfig == null) {
            throw new UnsupportedOperationException(" <dynamicadmin:registry /> should be placed after <dubbo:registry />");
        }

        /* register bean */
        BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.rootBeanDefinition(DynaBeanServiceImpl.class);
        // Assumes the factory also implements BeanDefinitionRegistry, as Spring's default listable
        // factory does; any other factory type fails here with ClassCastException.
        BeanDefinitionRegistry beanDefinitionRegistry = (BeanDefinitionRegistry) beanFactory;
        beanDefinitionRegistry.registerBeanDefinition(DynaBeanServiceImpl.class.getName(), beanDefinitionBuilder.getBeanDefinition());

        /* fetch application config */
        Map<String,ApplicationConfig> beansOfType = applicationContext.getBeansOfType(ApplicationConfig.class);
        // With no ApplicationConfig bean, next() throws NoSuchElementException; with several, the
        // first one returned is used.
        ApplicationConfig applicationConfig = beansOfType.values().iterator().next();

        /* build service config */
        ServiceConfig<DynaBeanService> dynamicAdminService = new ServiceConfig<DynaBeanService>();
        dynamicAdminService.setApplication(applicationConfig);
        dynamicAdminService.setRegistry(registryConfig);

        Collection<ProtocolConfig> protocolConfigs = applicationContext.getBeansOfType(ProtocolConfig.class).values();
        // When no protocol bean is declared, a fresh ProtocolConfig carrying Dubbo's defaults is
        // used.
        ProtocolConfig protocolConfig = protocolConfigs.isEmpty() ? new ProtocolConfig() : protocolConfigs.iterator().next();
        dynamicAdminService.setProtocol(protocolConfig);

        dynamicAdminService.setInterface(DynaBeanService.class);
        dynamicAdminService.setRef((DynaBeanServiceImpl) applicationContext.getBean(DynaBeanServiceImpl.class.getName()));
        dynamicAdminService.export();
    }

    /**
     * Creates path with empty data and an open ACL unless it already exists. KeeperException and
     * InterruptedException are only logged, so callers cannot tell whether the node exists
     * afterwards. A node created by another client between the check and the create also ends up
     * in that logged path.
     */
    protected void ensureExists(ZooKeeper zookeeper, String path, CreateMode flags) {
        try {
            Stat s = zookeeper.exists(path, false);
            if (s != null) {
                return;
            }
            zookeeper.create(path, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, flags);
        } catch (KeeperException e) {
            log.warn("", e);
        } catch (InterruptedException e) {
            log.warn("", e);
        }
    }
}
