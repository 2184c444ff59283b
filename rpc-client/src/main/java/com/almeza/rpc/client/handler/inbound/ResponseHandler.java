/*
 * Completes the waiting caller's promise when a decoded response arrives, matching it by request
 * id through the shared promise registry, and in short-connection mode closes the channel after
 * handling the response.
 */
package com.almeza.rpc.client.handler.inbound;

import com.almeza.rpc.client.config.ClientProperties;
import com.almeza.rpc.client.enums.ConnectionEnum;
import com.almeza.rpc.client.utils.PromiseUtil;
import com.almeza.rpc.common.messages.Response;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.concurrent.Promise;

/**
 * 〈响应处理〉
 *
 */
@ChannelHandler.Sharable
public class ResponseHandler extends SimpleChannelInboundHandler<Response> {

    private final ClientProperties properties;

    public ResponseHandler(ClientProperties properties) {
        this.properties = properties;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Response msg) {
        // 从PromiseUtil中取出对应请求的Promise对象，并设置响应对象
        Promise<Response> promise = PromiseUtil.get(msg.getRequestId());
        promise.setSuccess(msg);

        // 如果是短连接，关闭连接
        if (ConnectionEnum.isShort(properties.getConnectionType())) {
            ctx.channel().close();
        }
    }
}
