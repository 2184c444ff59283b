/*
 * Swaps the container's bean named nacosServiceRegistry for a ClientInitializerConfig assembled
 * from beans in the application context, so registering the application with Nacos also starts the
 * RPC client. The original registry instance is dropped from injection, since the replacement is
 * returned in its place. A reference to the replacement is kept so its shutdown work can run when
 * the container destroys that bean name.
 */
package com.almeza.rpc.client.config;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.almeza.rpc.client.component.ChannelComponent;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class NacosServiceRegistryBeanPostProcess implements DestructionAwareBeanPostProcessor, ApplicationContextAware {

    private ApplicationContext applicationContext;

    private ClientInitializerConfig clientInitializerConfig;

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // The match is by bean name only, so a registry bean under a different name is left
        // unchanged.
        String registerBeanName = "nacosServiceRegistry";
        if (registerBeanName.equals(beanName)) {
            NacosServiceManager nacosServiceManager = applicationContext.getBean(NacosServiceManager.class);
            NacosDiscoveryProperties nacosDiscoveryProperties = applicationContext.getBean(NacosDiscoveryProperties.class);
            ClientProperties clientProperties = applicationContext.getBean(ClientProperties.class);
            ChannelComponent channelComponent = applicationContext.getBean(ChannelComponent.class);

            // The replacement subclasses NacosServiceRegistry, so code that injects the registry
            // type receives it.
            clientInitializerConfig = new ClientInitializerConfig(nacosServiceManager, nacosDiscoveryProperties, clientProperties, channelComponent);
            return clientInitializerConfig;
        }

        return bean;
    }

    /**
     * The container destroys the bean that it created, not the replacement, so the replacement's
     * destroy runs from here, before the original registry shuts the naming service down.
     */
    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
        // The null check covers contexts where no bean named nacosServiceRegistry was ever
        // replaced.
        if (clientInitializerConfig != null && "nacosServiceRegistry".equals(beanName)) {
            clientInitializerConfig.destroy();
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
