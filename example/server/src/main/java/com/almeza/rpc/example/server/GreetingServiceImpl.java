/*
 * Greets the trimmed name, for example " Ann " gives "Hello, Ann!". A null, empty or
 * whitespace-only name throws IllegalArgumentException, which reaches a remote caller as the error
 * message.
 */
package com.almeza.rpc.example.server;

import com.almeza.rpc.example.api.GreetingService;
import com.almeza.rpc.server.annotatiaon.RpcService;

import org.springframework.util.StringUtils;

@RpcService
public class GreetingServiceImpl implements GreetingService {

    @Override
    public String greet(String name) {
        if (!StringUtils.hasText(name)) {
            throw new IllegalArgumentException("name must not be blank");
        }
        return "Hello, " + name.trim() + "!";
    }
}
