package com.almeza.rpc.server.config;

import com.almeza.rpc.common.config.RpcConfig;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>
 * 服务端配置，port 即绑定和注册到 Nacos 的端口
 * </p>
 */
@ConfigurationProperties(prefix = "rpc.server")
public class ServerProperties extends RpcConfig {
}
