/*
 * Keeps Netty connections from this client to RPC services found in Nacos and hands out a channel
 * for a service name. init runs once at startup: it maps each API class listed in an instance's
 * metadata to its service and, in single-long mode, opens channels and registers a Nacos listener
 * that keeps them in line with the live instance list. Channels and round-robin counters sit in
 * CacheUtil's shared maps, keyed by service name, and subscribe must create them before connect,
 * disconnect or getChannel read them. In short mode nothing is cached, and every getChannel call
 * opens a fresh connection.
 */
package com.almeza.rpc.client.component;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.almeza.rpc.client.config.ClientProperties;
import com.almeza.rpc.client.enums.ConnectionEnum;
import com.almeza.rpc.client.handler.initializer.ClientInitializerHandler;
import com.almeza.rpc.client.utils.CacheUtil;
import com.almeza.rpc.common.constants.RpcConstants;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelComponent {

    private static final Logger log = LoggerFactory.getLogger(ChannelComponent.class);

    private final ClientProperties clientProperties;

    private final NacosComponent nacosComponent;

    /**
     * Reused for every outbound connection in both modes, so each channel gets the same pipeline
     * from ClientInitializerHandler.
     */
    private final Bootstrap bootstrap;

    private final NioEventLoopGroup eventLoopGroup;

    public ChannelComponent(ClientProperties clientProperties, NacosComponent nacosComponent) {
        this.clientProperties = clientProperties;
        this.nacosComponent = nacosComponent;
        // The thread factory marks event-loop threads as daemons, so open client channels do not
        // keep the JVM alive.
        this.eventLoopGroup = new NioEventLoopGroup(new DefaultThreadFactory("y-rpc-client", true));
        this.bootstrap = new Bootstrap()
                .group(eventLoopGroup)
                .channel(NioSocketChannel.class)
                .handler(new ClientInitializerHandler(clientProperties));
    }

    /**
     * Returns null when no channel can be picked. Single-long mode reuses a cached channel, short
     * mode opens a new one per call, and any other connection type also yields null.
     */
    public Channel getChannel(String serviceName) {
        if (ConnectionEnum.isSingleLong(clientProperties.getConnectionType())) {
            Map<String, Channel> channelMap = CacheUtil.getServerChannelCache().get(serviceName);
            AtomicInteger count = CacheUtil.getServerCountCache().get(serviceName);
            // round-robin over the cached channels of the service
            int idx = Math.floorMod(count.getAndIncrement(), Math.max(channelMap.values().size(), 1));
            for (Channel channel : channelMap.values()) {
                if (idx-- == 0) {
                    return channel;
                }
            }
            return null;
        } else if (ConnectionEnum.isShort(clientProperties.getConnectionType())) {
            Instance instance = nacosComponent.selectOneHealthyInstance(serviceName);
            if (Objects.isNull(instance)) {
                if (log.isInfoEnabled()) {
                    log.info("subscribe error: no subscribe, service: {}", serviceName);
                }
                return null;
            }

            try {
                JSONObject object = JSON.parseObject(instance.getMetadata().get(RpcConstants.METADATA_KEY));
                // The target port comes from the JSON in the instance metadata, not from the
                // registered instance port. sync() blocks the caller until the connect attempt
                // completes.
                return bootstrap.connect(new InetSocketAddress(instance.getIp(), object.getInteger(RpcConstants.METADATA_PORT_KEY))).sync().channel();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared, so
                // callers can still see the interruption.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    public void init() {
        // An empty subscribe list means every service in the configured Nacos group is handled.
        if (clientProperties.getSubscribes().isEmpty()) {
            nacosComponent.getServices().forEach(this::initHandler);
        } else {
            clientProperties.getSubscribes().forEach(this::initHandler);
        }

        if (log.isInfoEnabled()) {
            log.info("client init ok...");
        }
    }

    /**
     * Only services that have a healthy instance and an RPC metadata entry are recorded and
     * subscribed. The others are skipped with at most a log line.
     */
    private void initHandler(String serviceName) {
        Instance instance = nacosComponent.selectOneHealthyInstance(serviceName);
        if (Objects.isNull(instance)) {
            if (log.isInfoEnabled()) {
                log.info("nacos error: not healthy instance, service: {}", serviceName);
            }
            return;
        }

        if (!instance.getMetadata().containsKey(RpcConstants.METADATA_KEY)) {
            return;
        }

        JSONObject jsonObject = JSON.parseObject(instance.getMetadata().get(RpcConstants.METADATA_KEY));
        for (Object clazz : jsonObject.getJSONArray(RpcConstants.METADATA_API_KEY)) {
            // putIfAbsent keeps the first service that lists a class, so a class exposed by two
            // services routes to whichever was handled first.
            CacheUtil.getClassServerCache().putIfAbsent(clazz.toString(), serviceName);
        }

        subscribe(serviceName, instance);
    }

    /**
     * The containsKey check makes a repeated call for the same service a no-op. The map and
     * counter are created before connect because connect and getChannel read them without a null
     * check.
     */
    private void subscribe(String serviceName, Instance instance) {
        if (!ConnectionEnum.isSingleLong(clientProperties.getConnectionType())
                || CacheUtil.getServerChannelCache().containsKey(serviceName)) {
            return;
        }

        CacheUtil.getServerChannelCache().putIfAbsent(serviceName, new ConcurrentHashMap<>(16));
        CacheUtil.getServerCountCache().put(serviceName, new AtomicInteger(1));

        connect(serviceName, instance);

        // Each naming event carries the full current instance list, so channels to vanished
        // instances are closed first and then any new instances are connected. Instances already
        // in the map are skipped by connect.
        nacosComponent.subscribe(serviceName, event -> {
            NamingEvent namingEvent = (NamingEvent) event;
            List<Instance> instances = namingEvent.getInstances();
            disconnect(serviceName, instances);
            instances.forEach(item -> connect(serviceName, item));
        });
    }

    private void disconnect(String serviceName, List<Instance> instances) {
        Map<String, Channel> channelMap = CacheUtil.getServerChannelCache().get(serviceName);
        // same key format as used in connect
        List<String> instanceIds = instances.stream()
                .map(item -> String.join("_", item.getIp(), String.valueOf(item.getPort())))
                .collect(Collectors.toList());
        // subtract returns the map keys that are missing from the event. For example, keys {a_1,
        // b_1} against instances [b_1] closes only a_1, and an empty instance list closes every
        // channel of the service.
        Collection<String> diffInstanceIds = CollectionUtils.subtract(channelMap.keySet(), instanceIds);
        for (String diffInstanceId : diffInstanceIds) {
            Channel channel = channelMap.remove(diffInstanceId);
            if (Objects.nonNull(channel)) {
                channel.close();
            }
        }
    }

    /**
     * Returns before the connection is made, and the channel enters the map only in the listener
     * once the connect succeeds. A getChannel call right after subscribe can therefore find an
     * empty map. A failed connect leaves no entry, so the next naming event tries again.
     */
    private void connect(String serviceName, Instance instance) {
        Map<String, Channel> channelMap = CacheUtil.getServerChannelCache().get(serviceName);
        // The key uses the instance's registered port, while the socket uses the metadata port, so
        // keys match those built in disconnect.
        String instanceId = String.join("_", instance.getIp(), String.valueOf(instance.getPort()));
        if (channelMap.containsKey(instanceId)) {
            return;
        }

        JSONObject object = JSON.parseObject(instance.getMetadata().get(RpcConstants.METADATA_KEY));
        ChannelFuture channelFuture = bootstrap.connect(new InetSocketAddress(instance.getIp(), object.getInteger(RpcConstants.METADATA_PORT_KEY)));
        channelFuture.addListener(future -> {
            // A connect that finishes after another one to the same instance is closed again.
            if (future.isSuccess() && Objects.nonNull(channelMap.putIfAbsent(instanceId, channelFuture.channel()))) {
                channelFuture.channel().close();
            }
        });
    }

    /**
     * The Nacos listener is removed before the channels are closed, so no naming event can open
     * new channels for the service afterwards.
     */
    public void unsubscribe(String serviceName) {
        nacosComponent.unsubscribe(serviceName);
        CacheUtil.getServerChannelCache().get(serviceName).values().forEach(Channel::close);
    }

    public NioEventLoopGroup getEventLoopGroup() {
        return eventLoopGroup;
    }
}
