/*
 * Starts the Netty RPC server on the configured port, using the parent and worker groups from the
 * base class and a child initializer that builds each connection's pipeline around the given
 * executor. initServer blocks until the bind finishes, then records the server channel so destroy
 * can close it. Closing that channel in turn shuts both event loop groups down.
 */
package com.almeza.rpc.server.config;

import com.almeza.rpc.server.handler.initializer.ServerInitializerHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerInitializerConfig extends AbstractServerInitializerConfig {

    private static final Logger log = LoggerFactory.getLogger(ServerInitializerConfig.class);

    private final ServerProperties properties;

    private final Executor executor;

    public ServerInitializerConfig(ServerProperties properties,
                                   Executor executor) {
        this.properties = properties;
        this.executor = executor;
    }

    @Override
    public void initServer(){
        ServerBootstrap serverBootstrap = new ServerBootstrap()
                .option(ChannelOption.SO_BACKLOG, 1024) // 设置连接队列长度
                .childOption(ChannelOption.TCP_NODELAY, true) // 禁用Nagle算法
                .group(getParent(), getWorker()) // 指定EventLoopGroup(boss,worker)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ServerInitializerHandler(properties, executor));
        try {
            ChannelFuture channelFuture = serverBootstrap.bind(properties.getPort());
            // On bind failure this listener logs the cause and shuts the groups down; sync then
            // rethrows the same failure, so the catch below runs too and no channel is ever
            // recorded.
            channelFuture.addListener(future -> {
                if(!future.isSuccess()){
                    log.info("bind error:", future.cause());
                    closeEventLoopGroup();
                }
            });
            Channel channel = channelFuture.sync().channel();
            // Ties group shutdown to the server channel closing, which is what destroy triggers.
            channel.closeFuture().addListener(future -> {
                closeEventLoopGroup();
            });
            setChannel(channel);
            log.info("rpc server ok...");
        } catch (Exception e) {
            log.error("rpc server error: ", e);
            closeEventLoopGroup();
        }
    }

}
