/*
 * Gives out process-wide increasing ids; the counter starts at 1, so the first id is 2.
 */
package com.almeza.rpc.common.utils;

import java.util.concurrent.atomic.AtomicLong;

public class IdUtil {

    private static final AtomicLong ATOMIC_ID = new AtomicLong(1);

    public static Long generateId() {
        return ATOMIC_ID.incrementAndGet();
    }
}
