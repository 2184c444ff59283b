/*
 * Turns a method call on a generated subclass of the given class into a remote request and blocks
 * until its response arrives. getInstance builds the subclass with this interceptor as its
 * callback. Each intercepted call is packed into a request with a fresh id, the class name, the
 * method name, the parameter types and the arguments. The request is sent through the channel
 * utility, and the call waits on the returned promise.
 */
package com.almeza.rpc.client.interceptor;

import com.almeza.rpc.client.utils.ChannelUtil;
import com.almeza.rpc.common.messages.Request;
import com.almeza.rpc.common.messages.Response;
import com.almeza.rpc.common.utils.IdUtil;

import io.netty.util.concurrent.Promise;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.springframework.util.StringUtils;

/**
 * 〈方法拦截器〉
 *
 */
public class ProxyMethodInterceptor implements MethodInterceptor {

    public final Class<?> clazz;

    public ProxyMethodInterceptor(Class<?> clazz) {
        this.clazz = clazz;
    }

    public Object getInstance() {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(clazz);
        enhancer.setCallback(this);
        return enhancer.create();
    }

    @Override
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
        // toString, hashCode and equals are answered by the proxy itself
        if (method.getDeclaringClass() == Object.class) {
            return proxy.invokeSuper(obj, args);
        }
        // 封装请求协议
        Request request = new Request();
        request.setId(IdUtil.generateId());
        request.setParameterTypes(method.getParameterTypes());
        request.setArgs(args);
        request.setReferenceClassName(clazz.getName());
        request.setMethodName(method.getName());

        // 发消息给服务器
        Promise<Response> promise = ChannelUtil.sendMsg(request, clazz);

        // 接收服务器响应信息，如果没有响应，一直阻塞
        Response response = promise.get();

        // 判断调用RPC方法是否出错
        if (StringUtils.hasText(response.getError())) {
            // Any non-blank error text becomes an unchecked exception; otherwise the result is
            // returned, which may be null.
            throw new RuntimeException(response.getError());
        }
        return response.getResult();
    }

}
