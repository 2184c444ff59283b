/*
 * Serializes objects with Kryo and keeps one Kryo per thread, because a Kryo instance is not
 * thread-safe.
 */
package com.almeza.rpc.common.utils;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.almeza.rpc.common.constants.RpcConstants;

/**
 * <p>
 * KRYO 编解码工具
 * </p>
 */
public class KryoUtil {

    private static final ThreadLocal<Kryo> THREAD_LOCAL = ThreadLocal.withInitial(
            () -> {
                Kryo kryo = new Kryo();
                // Classes need no prior registration, so types such as Request and Response can be
                // written directly. With reference tracking off, an object reached twice is
                // written twice.
                kryo.setRegistrationRequired(false);
                kryo.setReferences(false);
                return kryo;
            }
    );

    public static byte[] encode(Object o) {
        // 设置序列化缓冲区大小
        Output output = new Output(256, RpcConstants.MAX_BUFFER_SIZE);
        THREAD_LOCAL.get().writeObject(output, o);
        return output.getBuffer();
    }

    public static <T> T decode(byte[] bytes, Class<T> clazz) {
        return THREAD_LOCAL.get().readObject(new Input(bytes), clazz);
    }
}
