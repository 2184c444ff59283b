/*
 * Hooks client startup and shutdown into the Nacos service registry. Subclasses supply init, which
 * runs each time the application registers itself, and destroyHandler, which runs when the
 * container destroys this bean.
 */
package com.almeza.rpc.client.config;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.cloud.nacos.registry.NacosServiceRegistry;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.cloud.client.serviceregistry.Registration;

public abstract class AbstractClientInitializerConfig extends NacosServiceRegistry implements DisposableBean {

    public AbstractClientInitializerConfig(NacosServiceManager nacosServiceManager, NacosDiscoveryProperties nacosDiscoveryProperties) {
        super(nacosServiceManager, nacosDiscoveryProperties);
    }

    public abstract void init();
    public abstract void destroyHandler();

    @Override
    public void register(Registration registration) {
        // The application is registered with Nacos first, and only then does init start connecting
        // to other services.
        super.register(registration);
        init();
    }

    @Override
    public void destroy() {
        destroyHandler();
    }
}
