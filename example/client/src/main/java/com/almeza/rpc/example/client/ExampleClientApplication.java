/*
 * Starts the example client as a Spring Boot application; its RPC client setup comes from
 * auto-configuration, not from code here.
 */
package com.almeza.rpc.example.client;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ExampleClientApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleClientApplication.class, args);
    }
}
