/*
 * Builds the pipeline of every accepted client connection. Inbound bytes are split into frames,
 * the codec turns those frames into Request objects using the server properties, and
 * RequestHandler serves them on the executor. A fresh set of handler instances is created for each
 * channel, while the executor is shared by all of them.
 */
package com.almeza.rpc.server.handler.initializer;

import com.almeza.rpc.common.config.MessageCodec;
import com.almeza.rpc.common.config.MessageLengthFieldDecoder;
import com.almeza.rpc.server.config.ServerProperties;
import com.almeza.rpc.server.handler.inbound.RequestHandler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.Executor;

@ChannelHandler.Sharable
public class ServerInitializerHandler extends ChannelInitializer<NioSocketChannel> {

    private final ServerProperties properties;

    private final Executor executor;

    public ServerInitializerHandler(ServerProperties properties, Executor executor){
        this.properties = properties;
        this.executor = executor;
    }

    @Override
    protected void initChannel(NioSocketChannel ch) {
        ch.pipeline().addLast(
                new MessageLengthFieldDecoder(),//粘包拆包
                new MessageCodec(properties),//序列化
                new RequestHandler(executor)//rpc相关业务逻辑
        );
    }

}
