/*
 * Sends a request and returns the promise its caller waits on. sendMsg registers the promise under
 * the request id before writing, so the response handler can find it. sendMsg0 resolves the
 * service for the class, running the channel component's init when the name is missing, then picks
 * a channel and writes to it. Failures complete the promise with a failure response rather than an
 * exception. setChannelComponent must run before any send.
 */
package com.almeza.rpc.client.utils;

import com.almeza.rpc.client.component.ChannelComponent;
import com.almeza.rpc.common.messages.Request;
import com.almeza.rpc.common.messages.Response;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.util.concurrent.DefaultEventExecutor;
import io.netty.util.concurrent.DefaultPromise;
import io.netty.util.concurrent.Promise;

import java.nio.channels.ClosedChannelException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 〈连接缓存管理〉
 *
 */
public class ChannelUtil {

    private static final Logger log = LoggerFactory.getLogger(ChannelUtil.class);

    private static ChannelComponent channelComponent;

    public static void setChannelComponent(ChannelComponent channelComponent) {
        ChannelUtil.channelComponent = channelComponent;
    }

    public static Promise<Response> sendMsg(Request request, Class<?> clazz) {
        // 创建默认的事件执行器，父级为连接使用的事件循环组
        DefaultEventExecutor executor = new DefaultEventExecutor(channelComponent.getEventLoopGroup());
        Promise<Response> promise = new DefaultPromise<>(executor);
        // 用于将请求和响应进行关联 核心
        PromiseUtil.put(request, promise);

        // 查询缓存，选择服务信息，然后发消息
        sendMsg0(request, clazz, promise);

        promise.addListener(future -> {
            future.await();
            executor.shutdownGracefully();
        });
        return promise;
    }

    private static void sendMsg0(Request request, Class<?> clazz, Promise<Response> promise) {
        String serviceName = CacheUtil.getClassServerCache().get(clazz.getName());
        if (!StringUtils.hasText(serviceName)) {
            channelComponent.init();
            serviceName = CacheUtil.getClassServerCache().get(clazz.getName());
        }
        if (!StringUtils.hasText(serviceName)) {
            PromiseUtil.get(request.getId()).setSuccess(Response.fail(request, "调用失败：未找到订阅服务..."));
            return;
        }

        // 选择一个服务连接
        Channel channel = channelComponent.getChannel(serviceName);
        if (Objects.isNull(channel)) {
            PromiseUtil.get(request.getId()).setSuccess(Response.fail(request, "调用失败：连接服务端失败..."));
            return;
        }
        // 发消息，连接已关闭时重新选择连接发送
        channel.writeAndFlush(request).addListener(future -> {
            if (future.isSuccess()) {
                // A connection lost before the response fails the call instead of leaving it waiting.
                ChannelFutureListener onClose = closed -> {
                    Promise<Response> pending = PromiseUtil.get(request.getId());
                    if (Objects.nonNull(pending)) {
                        pending.setSuccess(Response.fail(request, "调用失败：连接已断开..."));
                    }
                };
                // The close listener is removed when the promise completes, so a channel reused
                // for many calls does not collect one listener per finished request.
                channel.closeFuture().addListener(onClose);
                promise.addListener(done -> channel.closeFuture().removeListener(onClose));
                return;
            }
            if (future.cause() instanceof ClosedChannelException) {
                // A write that fails because the channel closed starts over, choosing the service
                // and channel again; this repeats for as long as each chosen channel is closed.
                ChannelUtil.sendMsg0(request, clazz, promise);
                return;
            }
            future.cause().printStackTrace();
            PromiseUtil.get(request.getId()).setSuccess(Response.fail(request, future.cause().getMessage()));
        });
    }


}
