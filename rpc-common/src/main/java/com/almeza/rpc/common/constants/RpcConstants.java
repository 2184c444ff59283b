package com.almeza.rpc.common.constants;

/**
 * <p>
 * RPC 常量池
 * </p>
 */
public interface RpcConstants {
    /**
     * 最大消息字节数
     */
    Integer MAX_BUFFER_SIZE = 8 * 1024 * 1024;
    /**
     * 约定的魔法数
     */
    Short MAGIC_NUMBER = 12299;
    /**
     * 注册到 Nacos 服务的 YRpc 兼容的 metadata 字段 key
     */
    String METADATA_KEY = "y-rpc";
    /**
     * 注册到 Nacos 服务的 RPC API 字段（在上面字段中）
     */
    String METADATA_API_KEY = "apis";
    /**
     * 注册到 Nacos 服务的真实 port 字段（在上面字段中）
     */
    String METADATA_PORT_KEY = "port";
    /**
     * nacos 上实例的 ID
     */
    String DEFAULT_INSTANCE_ID = "default";
}
