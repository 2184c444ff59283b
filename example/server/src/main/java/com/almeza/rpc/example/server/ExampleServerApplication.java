/*
 * Starts the example server as a Spring Boot application, which exposes GreetingServiceImpl
 * through RPC auto-configuration.
 */
package com.almeza.rpc.example.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ExampleServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleServerApplication.class, args);
    }
}
