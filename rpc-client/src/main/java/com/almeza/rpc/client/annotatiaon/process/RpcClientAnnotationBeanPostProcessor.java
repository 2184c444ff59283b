/*
 * Supplies the bean for an RPC client field as a proxy built by BeanUtil for the requested class.
 */
package com.almeza.rpc.client.annotatiaon.process;

import com.almeza.rpc.client.utils.BeanUtil;

public class RpcClientAnnotationBeanPostProcessor extends AbstractRpcClientAnnotationBeanPostProcessor {
    @Override
    public Object getBean(Class<?> clazz) {
        return BeanUtil.createProxy(clazz);
    }
}
