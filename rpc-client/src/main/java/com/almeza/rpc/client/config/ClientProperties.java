package com.almeza.rpc.client.config;

import com.almeza.rpc.client.enums.ConnectionEnum;
import com.almeza.rpc.common.config.RpcConfig;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * <p>
 * 客户端配置
 * </p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ConfigurationProperties(prefix = "rpc.client")
public class ClientProperties extends RpcConfig {

    /**
     * 连接类型，见 ConnectionEnum
     */
    private String connectionType = ConnectionEnum.SINGLE_LONG_CONNECTION.getCode();
    /**
     * 订阅的服务名，为空时订阅分组内的所有服务
     */
    private List<String> subscribes = new ArrayList<>();
}
