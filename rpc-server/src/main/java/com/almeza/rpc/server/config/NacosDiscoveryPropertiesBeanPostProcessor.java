/*
 * When Spring is about to initialize the Nacos discovery properties bean, this processor gathers
 * the interface exposed by each bean annotated with RpcService. It writes those names, together
 * with the configured RPC port, as one JSON string into that bean's metadata map. Every other bean
 * passes through unchanged. The context it searches comes from setApplicationContext, which Spring
 * calls before beans are post-processed.
 */
package com.almeza.rpc.server.config;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.fastjson2.JSON;
import com.almeza.rpc.common.constants.RpcConstants;
import com.almeza.rpc.server.annotatiaon.RpcService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class NacosDiscoveryPropertiesBeanPostProcessor implements BeanPostProcessor, ApplicationContextAware {
    private ApplicationContext applicationContext;
    private final ServerProperties properties;

    public NacosDiscoveryPropertiesBeanPostProcessor(ServerProperties properties) {
        this.properties = properties;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof NacosDiscoveryProperties) {
            //获取所有rpcService暴露的接口
            Set<String> classes = new HashSet<>();
            // The names go into a set, so two services implementing the same interface add that
            // interface only once.
            applicationContext.getBeansWithAnnotation(RpcService.class)
                    .forEach((k,v)->{
                        Class<?> clazz = v.getClass();
                        if(clazz.isInterface()){
                            classes.add(clazz.getName());
                        }else{
                            // Only the bean class's first listed interface is exposed; a class
                            // with no interfaces makes this index throw, which fails the
                            // initialization of the properties bean.
                            classes.add(clazz.getInterfaces()[0].getName());
                        }
                    });
            //添加接口到metadata属性
            Map<String, String> metadata = ((NacosDiscoveryProperties) bean).getMetadata();
            Map<String,Object> rpcMetadata = new HashMap<>(16);
            rpcMetadata.put(RpcConstants.METADATA_PORT_KEY, properties.getPort());
            rpcMetadata.put(RpcConstants.METADATA_API_KEY, classes);
            // The stored value is a JSON object holding the port number and an array of interface
            // names, kept under a single metadata key.
            metadata.put(RpcConstants.METADATA_KEY, JSON.toJSONString(rpcMetadata));
        }
        return bean;
    }

}
