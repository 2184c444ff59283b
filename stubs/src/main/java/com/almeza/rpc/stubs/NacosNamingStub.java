// Stand-in for the Nacos naming server, not Nacos itself (see the class comment and the README).
package com.almeza.rpc.stubs;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stand-in for the Nacos naming server, not Nacos itself. It serves on localhost the part of the v1
 * HTTP naming API that nacos-client 1.4.x calls, with instances kept in memory by namespace, group
 * and service. There are no health checks, no heartbeat expiry and no UDP push: a subscribed client
 * sees changes by polling the instance list every CACHE_MILLIS.
 */
public class NacosNamingStub {

    private static final String API = "/nacos/v1/ns";
    private static final String SEPARATOR = "@@";
    private static final long CACHE_MILLIS = 1000L;

    /**
     * key: namespace@@group@@service, value: instances by ip:port:cluster
     */
    private final Map<String, Map<String, JSONObject>> services = new ConcurrentHashMap<>();

    private final HttpServer server;

    public NacosNamingStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API, this::handle);
    }

    public static void main(String[] args) throws IOException {
        NacosNamingStub stub = new NacosNamingStub(args.length > 0 ? Integer.parseInt(args[0]) : 8848);
        stub.start();
        System.out.println("nacos naming stand-in on localhost:" + stub.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String namespace = params.getOrDefault("namespaceId", "public");
        String group = params.getOrDefault("groupName", "DEFAULT_GROUP");
        String service = params.getOrDefault("serviceName", "");
        if (!service.contains(SEPARATOR)) {
            service = group + SEPARATOR + service;
        }
        String cluster = params.getOrDefault("clusterName", "DEFAULT");
        String instanceKey = params.get("ip") + ":" + params.get("port") + ":" + cluster;
        String serviceKey = namespace + SEPARATOR + service;
        Map<String, JSONObject> instances = services.getOrDefault(serviceKey, new ConcurrentHashMap<>());

        Object answer;
        switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(API.length())) {
            case "POST /instance":
                services.computeIfAbsent(serviceKey, k -> new ConcurrentHashMap<>()).put(instanceKey, instance(params, service, cluster));
                answer = "ok";
                break;
            case "DELETE /instance":
                instances.remove(instanceKey);
                answer = "ok";
                break;
            case "PUT /instance/beat":
                // 20404 (resource not found) makes the client register the instance again
                answer = JSONObject.of("clientBeatInterval", 5000, "code", instances.containsKey(instanceKey) ? 10200 : 20404);
                break;
            case "GET /instance/list":
                List<String> clusters = Arrays.asList(params.getOrDefault("clusters", "").split(","));
                // healthyOnly is never read, so every stored instance in the requested clusters is
                // listed, while Nacos lists only healthy ones when healthyOnly is true.
                List<JSONObject> hosts = instances.values().stream()
                        .filter(item -> clusters.contains("") || clusters.contains(item.getString("clusterName")))
                        .collect(Collectors.toList());
                answer = JSONObject.of("name", service, "clusters", params.getOrDefault("clusters", ""),
                        "cacheMillis", CACHE_MILLIS, "lastRefTime", System.currentTimeMillis(), "hosts", hosts);
                break;
            case "GET /service/list":
                String prefix = namespace + SEPARATOR + group + SEPARATOR;
                List<String> names = services.entrySet().stream()
                        .filter(e -> e.getKey().startsWith(prefix) && !e.getValue().isEmpty())
                        .map(e -> e.getKey().substring(prefix.length()))
                        .sorted()
                        .collect(Collectors.toList());
                long pageSize = Long.parseLong(params.getOrDefault("pageSize", "10"));
                long skip = (Long.parseLong(params.getOrDefault("pageNo", "1")) - 1) * pageSize;
                answer = JSONObject.of("count", names.size(),
                        "doms", names.stream().skip(skip).limit(pageSize).collect(Collectors.toList()));
                break;
            case "GET /operator/metrics":
                // The status here is fixed at UP, whatever the stub's state, while a Nacos server
                // reports its actual status.
                answer = JSONObject.of("status", "UP");
                break;
            default:
                answer = null;
        }

        byte[] body = (answer instanceof String ? (String) answer : JSON.toJSONString(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject instance(Map<String, String> params, String service, String cluster) {
        JSONObject instance = new JSONObject();
        instance.put("instanceId", String.join("#", params.get("ip"), params.get("port"), cluster, service));
        instance.put("ip", params.get("ip"));
        instance.put("port", Integer.parseInt(params.get("port")));
        instance.put("weight", Double.parseDouble(params.getOrDefault("weight", "1")));
        instance.put("healthy", Boolean.parseBoolean(params.getOrDefault("healthy", "true")));
        instance.put("enabled", Boolean.parseBoolean(params.getOrDefault("enable", "true")));
        instance.put("ephemeral", Boolean.parseBoolean(params.getOrDefault("ephemeral", "true")));
        instance.put("clusterName", cluster);
        instance.put("serviceName", service);
        instance.put("metadata", JSON.parseObject(params.getOrDefault("metadata", "{}")));
        return instance;
    }

    /**
     * The client sends its parameters in the query string, and a beat's body as a form.
     */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>(16);
        for (String pair : (query == null ? "" : query).concat("&").concat(form).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
