/*
 * Holds pending calls keyed by request id; get removes the entry as it returns it, so each promise
 * can be taken once and a later lookup for that id yields null.
 */
package com.almeza.rpc.client.utils;

import com.almeza.rpc.common.messages.Request;
import com.almeza.rpc.common.messages.Response;

import io.netty.util.concurrent.Promise;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 〈PromiseHolder〉
 *
 */
public class PromiseUtil {

    private static final Map<Long, Promise<Response>> PROMISE_MAP = new ConcurrentHashMap<>();

    public static Promise<Response> get(Long requestId) {
        return PROMISE_MAP.remove(requestId);
    }

    public static void put(Request request, Promise<Response> promise) {
        PROMISE_MAP.put(request.getId(), promise);
    }

}
