package com.almeza.rpc.common.config;

import com.almeza.rpc.common.utils.KryoUtil;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.Objects;

/**
 * <p>
 * 序列化相关接口
 * </p>
 */
public interface Serializer {

    /**
     * 将 obj 序列化成 bytes
     *
     * @param obj object
     * @return bytes
     */
    byte[] ser(Object obj);

    /**
     * 将 bytes 反序列化成 clazz 类型的 obj
     *
     * @param bytes bytes
     * @param clazz class
     * @param <T>   泛型
     * @return obj
     */
    <T> T deser(byte[] bytes, Class<T> clazz);

    /**
     * 目前支持的序列化方式
     */
    enum Type implements Serializer {
        KRYO {
            @Override
            public byte[] ser(Object o) {
                return KryoUtil.encode(o);
            }

            @Override
            public <T> T deser(byte[] bytes, Class<T> clazz) {
                return KryoUtil.decode(bytes, clazz);
            }
        }
    }

    /**
     * 目前支持的序列化方式 map
     */
    @Getter
    @AllArgsConstructor
    enum TypeMap {
        KRYO("kryo", Type.KRYO);

        private final String code;
        private final Type type;

        public static TypeMap get(String code) {
            for (TypeMap value : TypeMap.values()) {
                if (Objects.equals(value.getCode(), code)) {
                    return value;
                }
            }
            return KRYO;
        }
    }
}
