/*
 * Serves GET /greet?name=… by passing the name to the GreetingService proxy that the RpcClient
 * post processor puts in the field. Any RuntimeException, whether the server's own error or a
 * connection failure, is returned as the response text, so the endpoint answers normally instead
 * of raising an error.
 */
package com.almeza.rpc.example.client;

import com.almeza.rpc.client.annotatiaon.RpcClient;
import com.almeza.rpc.example.api.GreetingService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class GreetingController {

    @RpcClient
    private GreetingService greetingService;

    /**
     * Returns the server's greeting, or the message of the call's error.
     */
    @GetMapping("/greet")
    public String greet(@RequestParam String name) {
        try {
            return greetingService.greet(name);
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }
}
