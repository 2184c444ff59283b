package com.almeza.rpc.common.messages;

/**
 * <p>
 * 消息，请求和响应的父类型
 * </p>
 */
public interface Message {
}
