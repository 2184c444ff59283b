/*
 * Starts the example server against a NacosNamingStub and checks both what it advertises and how
 * its RequestHandler dispatches. The registered instance's y-rpc metadata must list exactly
 * GreetingService under apis. Its port must accept a TCP connection while the context runs and
 * refuse one after the context closes. Requests are built by hand and passed straight to handler,
 * with no network in between.
 */
package com.almeza.rpc.example.server;

import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.almeza.rpc.common.messages.Request;
import com.almeza.rpc.example.api.GreetingService;
import com.almeza.rpc.server.handler.inbound.RequestHandler;
import com.almeza.rpc.stubs.NacosNamingStub;

import java.net.ConnectException;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ExampleServerTest {

    /**
     * The varargs become the args array, so passing none gives an empty array, as for toString.
     */
    private static Request request(Class<?> clazz, String methodName, String beanName, Class<?>[] types, Object... args) {
        Request request = new Request();
        request.setReferenceClassName(clazz.getName());
        request.setMethodName(methodName);
        request.setBeanName(beanName);
        request.setParameterTypes(types);
        request.setArgs(args);
        return request;
    }

    @Test
    void servesTheRpcServiceAdvertisedInNacos() throws Exception {
        NacosNamingStub nacos = new NacosNamingStub(0);
        nacos.start();
        Instance instance;
        JSONObject rpc;
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleServerApplication.class,
                "--server.port=0", "--spring.cloud.nacos.discovery.server-addr=localhost:" + nacos.getPort())) {
            instance = context.getBean(NacosServiceManager.class).getNamingService().selectOneHealthyInstance("example-server");
            rpc = JSON.parseObject(instance.getMetadata().get("y-rpc"));
            assertEquals(List.of(GreetingService.class.getName()), rpc.getJSONArray("apis"));
            new Socket(instance.getIp(), rpc.getInteger("port")).close();

            // With Runnable::run as the Executor, any task given to it runs on the calling thread.
            RequestHandler handler = new RequestHandler(Runnable::run);
            assertEquals("Hello, Bob!", handler.handler(request(GreetingService.class, "greet", null, new Class<?>[]{String.class}, "Bob")));
            // toString exists on the implementation but is not a method of GreetingService, and
            // the handler refuses it.
            Request notOnTheInterface = request(GreetingServiceImpl.class, "toString", null, new Class<?>[0]);
            assertEquals("Illegal call", assertThrows(RuntimeException.class, () -> handler.handler(notOnTheInterface)).getMessage());
            // applicationTaskExecutor is a bean of the context without RpcService, so naming it by
            // beanName is refused too.
            Request notAnRpcService = request(GreetingService.class, "greet", "applicationTaskExecutor", new Class<?>[]{String.class}, "Bob");
            assertEquals("Illegal call", assertThrows(RuntimeException.class, () -> handler.handler(notAnRpcService)).getMessage());
        } finally {
            nacos.stop();
        }
        // Once the context is closed, the advertised port refuses connections: the RPC server
        // stops with the application.
        assertThrows(ConnectException.class, () -> new Socket(instance.getIp(), rpc.getInteger("port")));
    }
}
