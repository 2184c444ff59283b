/*
 * When Spring injects the context, it publishes it through ApplicationContextComponent and then
 * calls the subclass's initServer to start listening. It owns the two Netty event loop groups the
 * subclass binds with, and keeps the server channel the subclass records after binding. On bean
 * destruction only that channel is closed. The groups are shut down by closeEventLoopGroup, which
 * the subclass calls on bind failure or once the channel closes.
 */
package com.almeza.rpc.server.config;

import com.almeza.rpc.server.component.ApplicationContextComponent;

import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.Objects;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public abstract class AbstractServerInitializerConfig implements ApplicationContextAware, DisposableBean {
    /**
     * Acceptor group with two daemon threads; daemon threads do not keep the JVM alive on their
     * own.
     */
    private final NioEventLoopGroup parent = new NioEventLoopGroup(2, new DefaultThreadFactory("y-rpc-parent", true));
    private final NioEventLoopGroup worker = new NioEventLoopGroup(new DefaultThreadFactory("y-rpc-worker", true));
    private Channel channel;

    /**
     * 初始化服务端
     */
    public abstract void initServer();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // The context must be published before initServer, because requests arriving right after
        // the bind look it up statically through ApplicationContextComponent.
        ApplicationContextComponent.set(applicationContext);
        //初始化服务端
        initServer();
    }

    @Override
    public void destroy() {
        // no channel when the bind failed
        if (Objects.nonNull(this.channel)) {
            this.channel.close();
        }
    }

    /**
     * 关闭
     */
    public void closeEventLoopGroup() {
        this.parent.shutdownGracefully();
        this.worker.shutdownGracefully();
    }

    /**
     * 父事件循环组
     */
    public NioEventLoopGroup getParent() {
        return parent;
    }

    /**
     * 子事件循环组
     */
    public NioEventLoopGroup getWorker() {
        return worker;
    }

    /**
     * 设置通道
     *
     * @param channel 通道
     */
    public void setChannel(Channel channel) {
        this.channel = channel;
    }
}
