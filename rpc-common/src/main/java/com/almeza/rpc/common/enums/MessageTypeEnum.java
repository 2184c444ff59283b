/*
 * Ties each wire message type to its Java class, so the codec can send an ordinal and later pick
 * the class to deserialize into.
 */
package com.almeza.rpc.common.enums;

import com.almeza.rpc.common.messages.Message;
import com.almeza.rpc.common.messages.Request;
import com.almeza.rpc.common.messages.Response;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.Objects;

/**
 * <p>
 * 消息类型枚举
 * </p>
 */
@Getter
@AllArgsConstructor
public enum MessageTypeEnum {
    /**
     * 请求
     */
    REQUEST(Request.class),
    /**
     * 响应
     */
    RESPONSE(Response.class);

    private final Class<? extends Message> clazz;

    public static MessageTypeEnum get(Class<? extends Message> clazz) {
        for (MessageTypeEnum value : MessageTypeEnum.values()) {
            if (Objects.equals(value.getClazz(), clazz)) {
                return value;
            }
        }
        // Matching is by exact class, so an unlisted class, even a subclass of Request or
        // Response, falls back to REQUEST.
        return REQUEST;
    }
}
