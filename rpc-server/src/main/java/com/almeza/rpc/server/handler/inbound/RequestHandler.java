/*
 * Serves one RPC call by reflection. It loads the requested class, finds the method by name and
 * parameter types, picks the target bean by name when one is given or else by type, and invokes
 * it. Before invoking, it rejects beans whose class lacks RpcService, and methods not declared on
 * an interface that the bean's exposed interface equals or extends. Exceptions propagate to
 * AbstractRequestHandler, which turns them into the response's error message.
 */
package com.almeza.rpc.server.handler.inbound;

import com.almeza.rpc.common.messages.Request;
import com.almeza.rpc.server.annotatiaon.RpcService;
import com.almeza.rpc.server.component.ApplicationContextComponent;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

/**
 * 请求
 *
 */
public class RequestHandler extends AbstractRequestHandler {

    private static final Logger log = LoggerFactory.getLogger(RequestHandler.class);

    public RequestHandler(Executor executor) {
        super(executor);
    }

    @Override
    public Object handler(Request msg) throws Exception {
        ApplicationContext context = ApplicationContextComponent.get();
        // A request arriving before the context has been published is refused.
        if(Objects.isNull(context)){
            throw new RuntimeException("No initialization completed！");
        }
        //通过反射获取对象
        Class<?> clazz = Class.forName(msg.getReferenceClassName());
        Method method = clazz.getMethod(msg.getMethodName(), msg.getParameterTypes());
        Object bean;
        if(StringUtils.hasText(msg.getBeanName())){
            bean = context.getBean(msg.getBeanName());
        }else{
            bean = context.getBean(clazz);
        }
        RpcService rpcService = bean.getClass().getAnnotation(RpcService.class);
        if(Objects.isNull(rpcService)){
            log.error("客户端调用了未被RpcService注解标记的bean。request：{}", msg);
            throw new RuntimeException("Illegal call");
        }
        Class<?> exposed = exposedInterface(bean.getClass());
        Class<?> declaring = method.getDeclaringClass();
        // Example: if the bean implements UserApi, which extends BaseApi, a method declared in
        // BaseApi passes, while a method looked up on the implementation class and declared there
        // is rejected because its declaring class is not an interface.
        if(Objects.isNull(exposed) || !declaring.isInterface() || !declaring.isAssignableFrom(exposed)){
            log.error("客户端调用了未在RpcService接口中声明的方法。request：{}", msg);
            throw new RuntimeException("Illegal call");
        }
        return method.invoke(bean, msg.getArgs());
    }

    /**
     * Mirrors the metadata publisher's choice of the first listed interface, but returns null when
     * the class implements none.
     */
    private static Class<?> exposedInterface(Class<?> beanClass) {
        if(beanClass.isInterface()){
            return beanClass;
        }
        Class<?>[] interfaces = beanClass.getInterfaces();
        return interfaces.length > 0 ? interfaces[0] : null;
    }

}
