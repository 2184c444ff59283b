package com.almeza.rpc.client.config;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.almeza.rpc.client.component.ChannelComponent;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Swaps the nacosServiceRegistry bean for a ClientInitializerConfig so that client init is tied to
 * service registration.
 */
public class NacosServiceRegistryBeanPostProcess implements BeanPostProcessor, ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        String registerBeanName = "nacosServiceRegistry";
        // The bean name must match exactly. Otherwise the plain registry stays in place and client
        // init never runs.
        if (registerBeanName.equals(beanName)) {
            // These beans must be creatable at this point. A failing getBean aborts context
            // startup.
            NacosServiceManager nacosServiceManager = applicationContext.getBean(NacosServiceManager.class);
            NacosDiscoveryProperties nacosDiscoveryProperties = applicationContext.getBean(NacosDiscoveryProperties.class);
            ClientProperties clientProperties = applicationContext.getBean(ClientProperties.class);
            ChannelComponent channelComponent = applicationContext.getBean(ChannelComponent.class);

            // The original bean is dropped. Initialization callbacks and later post-processors
            // apply to this replacement.
            return new ClientInitializerConfig(nacosServiceManager, nacosDiscoveryProperties, clientProperties, channelComponent);
        }

        return bean;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
