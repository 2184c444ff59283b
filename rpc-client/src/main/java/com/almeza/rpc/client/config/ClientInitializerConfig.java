package com.almeza.rpc.client.config;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.almeza.rpc.client.component.ChannelComponent;
import com.almeza.rpc.client.enums.ConnectionEnum;
import com.almeza.rpc.client.utils.CacheUtil;
import com.almeza.rpc.client.utils.ChannelUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete registry hook that starts the channel component on registration and, on shutdown,
 * unsubscribes the services that were connected in single-long mode. It also publishes the started
 * component through ChannelUtil's static setter.
 */
public class ClientInitializerConfig extends AbstractClientInitializerConfig {

    private static final Logger log = LoggerFactory.getLogger(ClientInitializerConfig.class);

    private final ClientProperties clientProperties;

    private final ChannelComponent channelComponent;

    public ClientInitializerConfig(NacosServiceManager nacosServiceManager, NacosDiscoveryProperties nacosDiscoveryProperties, ClientProperties clientProperties, ChannelComponent channelComponent) {
        super(nacosServiceManager, nacosDiscoveryProperties);
        this.clientProperties = clientProperties;
        this.channelComponent = channelComponent;
    }

    @Override
    public void init() {
        channelComponent.init();
        // The component is handed to ChannelUtil only after init has filled the caches, so
        // anything that gets it through ChannelUtil sees subscribed services.
        ChannelUtil.setChannelComponent(channelComponent);
    }

    @Override
    public void destroyHandler() {
        // Only single-long mode fills the channel cache and registers Nacos listeners, so short
        // mode has nothing to release here.
        if (ConnectionEnum.isSingleLong(clientProperties.getConnectionType())) {
            CacheUtil.getServerChannelCache().keySet().forEach(channelComponent::unsubscribe);
        }
    }
}
