/*
 * Injects RPC proxies into beans before their init callbacks run, so those callbacks already see
 * the proxies. For each field marked with RpcClient, in the bean's class or its superclasses, the
 * field is made accessible, even if private, and set to whatever the subclass's getBean returns
 * for the field's declared type.
 */
package com.almeza.rpc.client.annotatiaon.process;

import com.almeza.rpc.client.annotatiaon.RpcClient;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

/**
 * Sets every field marked with RpcClient to the object that getBean supplies for its type.
 */
public abstract class AbstractRpcClientAnnotationBeanPostProcessor implements BeanPostProcessor {

    public abstract Object getBean(Class<?> clazz);

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        ReflectionUtils.doWithFields(bean.getClass(), field -> {
            ReflectionUtils.makeAccessible(field);
            ReflectionUtils.setField(field, bean, getBean(field.getType()));
        }, field -> field.isAnnotationPresent(RpcClient.class));
        return bean;
    }
}
