/*
 * Holds the Spring ApplicationContext in a static field so request handlers outside the container
 * can look up beans.
 */
package com.almeza.rpc.server.component;

import org.springframework.context.ApplicationContext;

public class ApplicationContextComponent {
    private static ApplicationContext context;

    public static ApplicationContext get(){
        return context;
    }

    public static void set(ApplicationContext context){
        ApplicationContextComponent.context = context;
    }
}
