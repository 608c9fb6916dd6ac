/*
 * Hands each registry element of this XML namespace to a DynaBeanDefinitionParser built with
 * AnnotationBean as its class.
 */
package com.cyroza.architect.dynamicadmin.spring.schema;

import com.cyroza.architect.dynamicadmin.spring.processor.AnnotationBean;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class DynaBeanNamespaceHandler extends NamespaceHandlerSupport {

    @Override
    public void init() {
        this.registerBeanDefinitionParser("registry", new DynaBeanDefinitionParser(AnnotationBean.class, true));
    }
}
