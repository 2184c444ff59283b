/*
 * Sets up each new client channel so incoming bytes are first cut into frames by the length-field
 * decoder, then passed to the message codec built from the client properties, and finally to the
 * response handler that completes pending calls.
 */
package com.almeza.rpc.client.handler.initializer;

import com.almeza.rpc.client.config.ClientProperties;
import com.almeza.rpc.client.handler.inbound.ResponseHandler;
import com.almeza.rpc.common.config.MessageCodec;
import com.almeza.rpc.common.config.MessageLengthFieldDecoder;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * 〈初始化解码处理〉
 *
 */
@ChannelHandler.Sharable
public class ClientInitializerHandler extends ChannelInitializer<NioSocketChannel> {

    private final ClientProperties clientProperties;

    public ClientInitializerHandler(ClientProperties clientProperties) {
        this.clientProperties = clientProperties;
    }

    @Override
    protected void initChannel(NioSocketChannel ch) {
        // Inbound data runs through handlers in the order added, so a response reaches the
        // response handler only after framing and decoding.
        ch.pipeline().addLast(
                new MessageLengthFieldDecoder(),
                new MessageCodec(clientProperties),
                new ResponseHandler(clientProperties)
        );
    }

}
