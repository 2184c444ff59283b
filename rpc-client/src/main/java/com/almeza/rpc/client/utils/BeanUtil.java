/*
 * Keeps one proxy per requested class, created on first request under double-checked locking so
 * concurrent callers for the same class share a single instance; later calls read the cache
 * without locking.
 */
package com.almeza.rpc.client.utils;

import com.almeza.rpc.client.interceptor.ProxyMethodInterceptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 〈客户端缓存工具类〉
 *
 */
public class BeanUtil {

    private static final Map<Class<?>, Object> PROXY_CACHE_MAP = new ConcurrentHashMap<>();

    public static Object createProxy(Class<?> clazz) {
        if (!PROXY_CACHE_MAP.containsKey(clazz)) {
            synchronized (PROXY_CACHE_MAP) {
                if (!PROXY_CACHE_MAP.containsKey(clazz)) {
                    PROXY_CACHE_MAP.put(clazz, new ProxyMethodInterceptor(clazz).getInstance());
                }
            }
        }
        return PROXY_CACHE_MAP.get(clazz);
    }

}
