/*
 * Wires the client side: NacosComponent wraps the discovery properties and service manager,
 * ChannelComponent combines ClientProperties with it, and two post processors hook into bean
 * creation. proxyBeanMethods is false, so dependencies arrive as method parameters, never through
 * calls between bean methods.
 */
package com.almeza.rpc.client.config;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.almeza.rpc.client.annotatiaon.process.RpcClientAnnotationBeanPostProcessor;
import com.almeza.rpc.client.component.ChannelComponent;
import com.almeza.rpc.client.component.NacosComponent;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Creates the client's components. The nacosServiceRegistry swap runs the client's init when this
 * application registers with Nacos.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(ClientProperties.class)
public class RpcClientAutoConfiguration {

    @Bean
    public NacosComponent nacosComponent(NacosDiscoveryProperties nacosDiscoveryProperties, NacosServiceManager nacosServiceManager) {
        return new NacosComponent(nacosDiscoveryProperties, nacosServiceManager);
    }

    @Bean
    public ChannelComponent channelComponent(ClientProperties clientProperties, NacosComponent nacosComponent) {
        return new ChannelComponent(clientProperties, nacosComponent);
    }

    /**
     * The post processor beans are static, so Spring can create them early, before other beans,
     * without creating this configuration class first.
     */
    @Bean
    public static NacosServiceRegistryBeanPostProcess nacosServiceRegistryBeanPostProcess() {
        return new NacosServiceRegistryBeanPostProcess();
    }

    @Bean
    public static RpcClientAnnotationBeanPostProcessor rpcClientAnnotationBeanPostProcessor() {
        return new RpcClientAnnotationBeanPostProcessor();
    }
}
