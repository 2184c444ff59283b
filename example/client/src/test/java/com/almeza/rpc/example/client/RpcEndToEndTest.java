/*
 * Runs the NacosNamingStub, example servers and example clients in one JVM and checks calls end to
 * end through GreetingController. The tests share state and so run in Order: the static server and
 * client contexts and CacheUtil's static channel and counter caches carry over from one test to
 * the next. startAll brings up naming, then one server, then a default client, and waits for a
 * channel. Test 3 replaces the server and closes the client. Test 4 starts its own
 * short-connection client.
 */
package com.almeza.rpc.example.client;

import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.almeza.rpc.client.annotatiaon.process.RpcClientAnnotationBeanPostProcessor;
import com.almeza.rpc.client.config.RpcClientAutoConfiguration;
import com.almeza.rpc.client.utils.CacheUtil;
import com.almeza.rpc.example.server.ExampleServerApplication;
import com.almeza.rpc.server.config.RpcServerAutoConfiguration;
import com.almeza.rpc.stubs.NacosNamingStub;

import io.netty.channel.Channel;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The stand-in, the example servers and the example clients in one JVM. The client caches are
 * static, so the single-long client runs first and the short one last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RpcEndToEndTest {

    /**
     * No server exposes this interface, so a call through its proxy has nowhere to go and must
     * fail.
     */
    interface NotServed {
        String call();
    }

    /**
     * Only the raw ServerSocket in shortConnectionPerCall advertises this interface, and it drops
     * the connection once a request arrives.
     */
    interface Dropping {
        String call();
    }

    private static NacosNamingStub nacos;
    private static ConfigurableApplicationContext server;
    private static ConfigurableApplicationContext client;

    /**
     * The caller's args come first and the fixed ones after. Web port 0 picks a free port, and the
     * naming address needs nacos to be started already. The other side's auto-configuration is
     * excluded, so a server context starts no RPC client and a client context no RPC server.
     */
    private static ConfigurableApplicationContext start(Class<?> application, String name, Class<?> excluded, String... args) {
        List<String> all = new ArrayList<>(List.of(args));
        all.addAll(List.of("--server.port=0", "--spring.application.name=" + name,
                "--spring.cloud.nacos.discovery.server-addr=localhost:" + nacos.getPort(),
                "--spring.autoconfigure.exclude=" + excluded.getName()));
        return SpringApplication.run(application, all.toArray(new String[0]));
    }

    private static ConfigurableApplicationContext startServer() {
        return start(ExampleServerApplication.class, "example-server", RpcClientAutoConfiguration.class);
    }

    private static ConfigurableApplicationContext startClient(String... args) {
        return start(ExampleClientApplication.class, "example-client", RpcServerAutoConfiguration.class, args);
    }

    private static Map<String, Channel> channels() {
        return CacheUtil.getServerChannelCache().get("example-server");
    }

    /**
     * Polls up to 150 times with 100 ms sleeps, about 15 seconds. It then checks once more, so a
     * timeout fails as an assertion.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @BeforeAll
    static void startAll() throws Exception {
        nacos = new NacosNamingStub(0);
        nacos.start();
        server = startServer();
        client = startClient();
        // Without this wait, the first test could race the client's connection to the server.
        await(() -> !channels().isEmpty());
    }

    @AfterAll
    static void stopAll() {
        // Only naming stops here: test 3 closes the client and the first server, and test 4 closes
        // the second server.
        nacos.stop();
    }

    @Test
    @Order(1)
    void callReturnsTheServersResult() {
        assertEquals("Hello, Bob!", client.getBean(GreetingController.class).greet("Bob"));
    }

    @Test
    @Order(2)
    void errorsReachTheCaller() {
        // A single space fails hasText on the server. The IllegalArgumentException's message then
        // comes back as the RuntimeException message that the controller returns.
        assertEquals("name must not be blank", client.getBean(GreetingController.class).greet(" "));
        NotServed notServed = (NotServed) client.getBean(RpcClientAnnotationBeanPostProcessor.class).getBean(NotServed.class);
        assertEquals("调用失败：未找到订阅服务...", assertThrows(RuntimeException.class, notServed::call).getMessage());
    }

    @Test
    @Order(3)
    void channelsFollowTheRegistry() throws Exception {
        // The client learns of the new instance only through the registry, so the count is
        // awaited, not checked at once.
        ConfigurableApplicationContext second = startServer();
        await(() -> channels().size() == 2);
        // the round robin goes on past the counter's overflow
        CacheUtil.getServerCountCache().get("example-server").set(Integer.MAX_VALUE);
        for (int i = 0; i < 3; i++) {
            assertEquals("Hello, Ann!", client.getBean(GreetingController.class).greet("Ann"));
        }
        // The first server's channel is found by its web port suffix before the close, because
        // after the close its key must leave the map.
        String firstKey = channels().keySet().stream()
                .filter(key -> key.endsWith("_" + server.getEnvironment().getProperty("local.server.port")))
                .findFirst().orElseThrow();
        Channel first = channels().get(firstKey);
        server.close();
        // From here on, server names the second instance, which test 4 registers through and
        // closes.
        server = second;
        // Both conditions must hold: the registry dropped the instance, and the client closed the
        // channel.
        await(() -> !channels().containsKey(firstKey) && !first.isOpen());
        assertEquals("Hello, Ann!", client.getBean(GreetingController.class).greet("Ann"));

        Channel remaining = channels().values().iterator().next();
        client.close();
        await(() -> !remaining.isOpen());
    }

    @Test
    @Order(4)
    void shortConnectionPerCall() throws Exception {
        // an instance that closes the connection once the request arrives
        ServerSocket dropping = new ServerSocket(0);
        Instance instance = new Instance();
        instance.setIp("127.0.0.1");
        instance.setPort(dropping.getLocalPort());
        // The metadata has the same y-rpc shape the server advertises: interface names under apis
        // and the RPC port. The client therefore treats the raw socket as a provider of Dropping.
        instance.setMetadata(Map.of("y-rpc", "{\"apis\":[\"" + Dropping.class.getName() + "\"],\"port\":" + dropping.getLocalPort() + "}"));
        server.getBean(NacosServiceManager.class).getNamingService().registerInstance("dropping", instance);
        // The thread accepts one connection and reads one byte so the request has arrived.
        // try-with-resources then closes both the socket and the listener.
        new Thread(() -> {
            try (dropping; Socket socket = dropping.accept()) {
                socket.getInputStream().read();
            } catch (Exception ignored) {
            }
        }).start();
        try (ConfigurableApplicationContext shortClient = startClient("--rpc.client.connection-type=short",
                "--rpc.client.subscribes=example-server,dropping")) {
            GreetingController controller = shortClient.getBean(GreetingController.class);
            assertEquals("Hello, Cy!", controller.greet("Cy"));
            Dropping call = (Dropping) shortClient.getBean(RpcClientAnnotationBeanPostProcessor.class).getBean(Dropping.class);
            // The 10 second limit fails the test if the client waits forever on the dropped
            // connection instead of raising the disconnected error.
            assertEquals("调用失败：连接已断开...", assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> assertThrows(RuntimeException.class, call::call)).getMessage());
            server.close();
            // This call needs a new connection to the now closed server. The controller returns
            // the resulting error message rather than throwing.
            assertEquals("调用失败：连接服务端失败...", controller.greet("Cy"));
        }
    }
}
