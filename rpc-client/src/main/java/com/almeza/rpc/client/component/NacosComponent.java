/*
 * Wraps the Nacos naming service for one configured group: it lists services, picks a healthy
 * instance and adds or removes change listeners. Every call asks NacosServiceManager for the
 * current NamingService rather than holding one, and Nacos failures turn into an empty list, a
 * null, or a log line instead of exceptions.
 */
package com.almeza.rpc.client.component;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.NacosServiceManager;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.listener.EventListener;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NacosComponent {

    private static final Logger log = LoggerFactory.getLogger(NacosComponent.class);

    private final NacosDiscoveryProperties nacosDiscoveryProperties;

    private final NacosServiceManager nacosServiceManager;

    // The listener of each subscribed service, so that unsubscribe can remove it.
    private final Map<String, EventListener> listeners = new ConcurrentHashMap<>();

    public NacosComponent(NacosDiscoveryProperties nacosDiscoveryProperties, NacosServiceManager nacosServiceManager) {
        this.nacosDiscoveryProperties = nacosDiscoveryProperties;
        this.nacosServiceManager = nacosServiceManager;
    }

    public List<String> getServices() {
        try {
            // Asks for page 1 with a page size of Integer.MAX_VALUE, so all services of the group
            // come back in a single page.
            return namingService().getServicesOfServer(1, Integer.MAX_VALUE, getGroup()).getData();
        } catch (NacosException e) {
            if (log.isInfoEnabled()) {
                log.error("nacos error: not service", e);
            }
            return new ArrayList<>();
        }
    }

    public Instance selectOneHealthyInstance(String serviceName) {
        try {
            // The last argument is false, so the lookup does not itself subscribe to the service.
            // Any exception, including none being healthy, becomes null, and callers treat null as
            // "no instance".
            return namingService().selectOneHealthyInstance(serviceName, getGroup(), false);
        } catch (Exception e) {
            return null;
        }
    }

    public void subscribe(String serviceName, EventListener listener) {
        try {
            // The listener is stored before the Nacos call, so it stays recorded even when
            // subscribing throws.
            listeners.put(serviceName, listener);
            namingService().subscribe(serviceName, getGroup(), listener);
        } catch (NacosException e) {
            log.info("subscribe err code: {}, msg: {}", e.getErrCode(), e.getErrMsg());
        }
    }

    public void unsubscribe(String serviceName) {
        try {
            // remove takes the listener out of the map, so a second unsubscribe for the same
            // service finds nothing stored.
            namingService().unsubscribe(serviceName, getGroup(), listeners.remove(serviceName));
        } catch (NacosException e) {
            log.info("unsubscribe err code: {}, msg: {}", e.getErrCode(), e.getErrMsg());
        }
    }

    private String getGroup() {
        return nacosDiscoveryProperties.getGroup();
    }

    public NamingService namingService() {
        return nacosServiceManager.getNamingService();
    }
}
