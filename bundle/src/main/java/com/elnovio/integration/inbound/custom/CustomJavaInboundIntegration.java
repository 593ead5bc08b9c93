/*
 * Exposes a plain Java inbound work agent, named by configuration, as an OSGi component that
 * activates only when configured. On setup, the class name is read from the properties and the
 * class is found and instantiated through a chain of class loaders. That instance becomes the
 * delegate that every WorkAgent method forwards to, so setup must run before any other method.
 */
package com.elnovio.integration.inbound.custom;

import com.google.common.base.Preconditions;
import com.elnovio.integration.inbound.InboundIntegrationException;
import com.elnovio.integration.runtime.Environment;

import gw.api.integration.inbound.Factory;
import gw.api.integration.inbound.WorkAgent;
import gw.api.integration.inbound.work.Handler;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        service = CustomJavaInboundIntegration.class,
        configurationPolicy = ConfigurationPolicy.REQUIRE)
public class CustomJavaInboundIntegration implements WorkAgent {

    private static final Logger log = LoggerFactory.getLogger("Integration.Custom");

    private static final String GW_INBOUND_INTEGRATION_CUSTOM_JAVA_WORK_AGENT = "gw.inbound.integration.custom.java.work.agent";

    private final AtomicReference<Environment> _env = new AtomicReference<>();

    private WorkAgent _delegate;

    @Reference
    public void setEnv(Environment env) {
        _env.set(env);
    }

    public void unsetEnv(Environment env) {
        // Clears only if the departing Environment is still the current one, so a replacement
        // bound before this unbind is kept.
        _env.compareAndSet(env, null);
    }

    private void init(Map<String, Object> properties) {
        // A non-String value fails the cast, and a missing property fails the null check with the
        // given message.
        String clz = Preconditions.checkNotNull(
                String.class.cast(properties.get(GW_INBOUND_INTEGRATION_CUSTOM_JAVA_WORK_AGENT)),
                "Work Agent Impl property not specified");

        _delegate = getWorkAgentImpl(clz);
    }

    /**
     * Tries four loaders in order and stops at the first that returns an instance: this bundle's,
     * the thread context loader, the application environment's, and the runtime environment's.
     * Only the last attempt lets a failure escape.
     */
    private WorkAgent getWorkAgentImpl(String clazz) {
        Preconditions.checkNotNull(clazz);

        WorkAgent wa;

        //first try this bundle's cl
        wa = loadClass(clazz, CustomJavaInboundIntegration.class.getClassLoader(), true);

        //if not, check the current cl
        if (wa == null) {
            wa = loadClass(clazz, Thread.currentThread().getContextClassLoader(), true);
        }
        else {
            log.debug("found {} in bundle cl", wa);
        }

        //then check app env
        if (wa == null) {
            wa = loadClass(clazz, _env.get().getAppEnv(), true);
        }
        else {
            log.debug("found {} in current cl", wa);
        }

        //finally revert to rt cl if nonesuch
        if (wa == null) {
            // With suppressEx false, a failure here is logged and thrown as
            // InboundIntegrationException, so the chain ends with an instance or an exception.
            wa = loadClass(clazz, _env.get().getRuntimeEnv(),  false);
        }
        else {
            log.debug("found {} in app cl", wa);
        }

        Preconditions.checkNotNull(wa);

        return wa;
    }

    /**
     * Loads and initializes the class, then calls its no-argument constructor, which must be
     * accessible from here. The five listed reflective failures return null when suppressed.
     * Errors from static initialization and exceptions of other types propagate regardless of
     * suppressEx.
     */
    private static <T> T loadClass(String clazz, ClassLoader cl, boolean suppressEx) {
        log.debug("loading class using CL: {}", cl);

        try {
            Class<?> clazzClz = Class.forName(clazz, true, cl);
            return (T) clazzClz.cast(clazzClz.getDeclaredConstructor().newInstance());
        }
        catch (ClassNotFoundException
                | InstantiationException
                | IllegalAccessException
                | NoSuchMethodException
                | InvocationTargetException e) {
            if (!suppressEx) {
                InboundIntegrationException wae = new InboundIntegrationException(e);
                log.error("Unable to load class: " + clazz, wae);
                throw wae;
            }
        }
        return null;
    }

    @Override
    public void setup(Map<String, Object> properties) {
        // Each setup call resolves a fresh delegate and replaces the previous one.
        init(properties);
        _delegate.setup(properties);
    }

    @Override
    public void setHandler(Handler handler) {
        _delegate.setHandler(handler);
    }

    @Override
    public void teardown() {
        _delegate.teardown();
    }

    @Override
    public void start() {
        _delegate.start();
    }

    @Override
    public void stop() {
        _delegate.stop();
    }

    @Override
    public boolean transactional() {
        return _delegate.transactional();
    }

    @Override
    public Factory factory() {
        return _delegate.factory();
    }

    @Override
    public String toString() {
        // Yields "null" before setup instead of throwing.
        return String.valueOf(_delegate);
    }
}
