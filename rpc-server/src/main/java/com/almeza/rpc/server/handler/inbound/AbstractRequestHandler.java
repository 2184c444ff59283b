/*
 * Base inbound handler that receives decoded Request messages and runs the subclass's handler on
 * the supplied executor rather than on the Netty I/O thread. It then writes back a Response that
 * holds either the result or an error message.
 */
package com.almeza.rpc.server.handler.inbound;

import com.almeza.rpc.common.messages.Request;
import com.almeza.rpc.common.messages.Response;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.Optional;
import java.util.concurrent.Executor;

/**
 * <p>
 *  请求
 * </p>
 *
 */
@ChannelHandler.Sharable
public abstract class AbstractRequestHandler extends SimpleChannelInboundHandler<Request> {

    private final Executor executor;

    public AbstractRequestHandler(Executor executor) {
        this.executor = executor;
    }

    public abstract Object handler(Request msg) throws Exception;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Request msg) {
        //交给线程池执行
        executor.execute(() -> {
            // Built before the call, so the success path and the error path both write back the
            // same response object.
            Response res = Response.init(msg);
            try {
                res.setResult(handler(msg));
            } catch (Exception e) {
                //有的反射的异常被invocationTarget包裹了一层，要解除
                res.setError(Optional.ofNullable(e.getCause()).orElse(e).getMessage());
            }
            //执行完毕返回给客户端
            ctx.channel().writeAndFlush(res);
        });
    }

}
