package com.cyroza.architect.dynamicadmin.spring.schema;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

/**
 * Registers a bean of beanClass under the element's id. Without an id, a required bean takes the
 * class's name and any other a generated one.
 */
public class DynaBeanDefinitionParser implements BeanDefinitionParser {

    private final Class<?> beanClass;

    private final boolean required;

    public DynaBeanDefinitionParser(Class<?> beanClass, boolean required) {
        this.beanClass = beanClass;
        this.required = required;
    }

    public BeanDefinition parse(Element element, ParserContext parserContext) {
        RootBeanDefinition beanDefinition = new RootBeanDefinition(beanClass);
        String id = element.getAttribute("id");
        if (!StringUtils.hasText(id)) {
            id = required ? beanClass.getName() : parserContext.getReaderContext().generateBeanName(beanDefinition);
        }
        parserContext.getRegistry().registerBeanDefinition(id, beanDefinition);
        return beanDefinition;
    }
}
