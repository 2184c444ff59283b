/*
 * Framework settings, where getPort fills in a free port on demand.
 */
package com.almeza.rpc.common.config;

import lombok.Data;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * <p>
 * RPC 框架配置
 * </p>
 */
@Data
public class RpcConfig {

    private String serializer = "kryo";
    private Integer version = 1;
    private String register = "nacos";
    private Integer port = -1;

    public Integer getPort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            // A port of zero or less takes the OS-assigned port of the throwaway socket and keeps
            // it. On IOException the unchanged value is returned.
            if (port <= 0) {
                port = socket.getLocalPort();
            }
            return port;
        } catch (IOException e) {
            return port;
        }
    }
}
