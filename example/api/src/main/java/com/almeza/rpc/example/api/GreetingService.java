package com.almeza.rpc.example.api;

/**
 * The example service, served by example-server and called by example-client.
 */
public interface GreetingService {

    /**
     * @param name who is greeted, not blank
     * @return the greeting
     */
    String greet(String name);
}
