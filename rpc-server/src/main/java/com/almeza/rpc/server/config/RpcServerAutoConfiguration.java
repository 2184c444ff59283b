/*
 * Starts the RPC server and sets up its registration from one shared ServerProperties. The server
 * runs work on Spring Boot's applicationTaskExecutor.
 */
package com.almeza.rpc.server.config;

import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Starts the RPC server and advertises its port in the Nacos metadata, both from the same
 * ServerProperties.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(ServerProperties.class)
public class RpcServerAutoConfiguration {

    @Bean
    public ServerInitializerConfig serverInitializerConfig(ServerProperties properties,
                                                           @Qualifier("applicationTaskExecutor") Executor executor) {
        return new ServerInitializerConfig(properties, executor);
    }

    /**
     * Being static, this post processor is created early, and with it the ServerProperties it
     * receives. Those properties are then ready when NacosDiscoveryProperties passes through it.
     */
    @Bean
    public static NacosDiscoveryPropertiesBeanPostProcessor nacosDiscoveryPropertiesBeanPostProcessor(ServerProperties properties) {
        return new NacosDiscoveryPropertiesBeanPostProcessor(properties);
    }
}
