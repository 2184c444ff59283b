/*
 * Describes one remote call: the interface name, method name and parameter types locate the
 * method, args carries the values, and id is copied into the Response.
 */
package com.almeza.rpc.common.messages;

import lombok.Data;

/**
 * <p>
 * 请求
 * </p>
 */
@Data
public class Request implements Message {

    private Long id;
    private String referenceClassName;
    private String methodName;
    private Class<?>[] parameterTypes;
    private Object[] args;
    /**
     * 服务端按名称取 bean，为空时按类型取
     */
    private String beanName;
}
