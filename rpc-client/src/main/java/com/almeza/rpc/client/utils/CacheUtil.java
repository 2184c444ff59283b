/*
 * Exposes three process-wide concurrent maps that link classes to services, services to their
 * channels and services to counters; the getters hand out the live maps rather than copies, so
 * whatever one caller puts or removes is seen by all others.
 */
package com.almeza.rpc.client.utils;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 〈缓存〉
 *
 */
public class CacheUtil {

    /**
     * 类对应服务缓存
     * key:类名
     * value:服务名
     */
    private static final Map<String, String> CLASS_SERVER_MAP = new ConcurrentHashMap<>();

    /**
     * 服务对应连接缓存
     * key:服务名
     * value:
     *      key:连接名
     *      value:连接
     */
    private static final Map<String, Map<String, Channel>> SERVER_CHANNEL_MAP = new ConcurrentHashMap<>();

    /**
     * 连接计数缓存
     * key:服务名
     * value:计数
     */
    private static final Map<String, AtomicInteger> SERVER_COUNT = new ConcurrentHashMap<>();

    public static Map<String, String> getClassServerCache() {
        return CLASS_SERVER_MAP;
    }

    public static Map<String, Map<String, Channel>> getServerChannelCache() {
        return SERVER_CHANNEL_MAP;
    }

    public static Map<String, AtomicInteger> getServerCountCache() {
        return SERVER_COUNT;
    }
}
