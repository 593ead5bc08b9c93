/*
 * Exposes a Gosu-implemented inbound work agent as an OSGi component that activates only when
 * configured. On setup, the Gosu class name is read from the properties. A fixed proxy class is
 * then loaded through the runtime environment's loader and constructed with that name. The result
 * is wrapped in a JDK dynamic proxy that forwards calls by method name. Every other WorkAgent
 * method passes straight to that delegate, so setup must run first.
 */
package com.elnovio.integration.inbound.custom;

import com.google.common.base.Preconditions;
import com.elnovio.integration.runtime.Environment;

import gw.api.integration.inbound.Factory;
import gw.api.integration.inbound.WorkAgent;
import gw.api.integration.inbound.work.Handler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
  service = CustomGosuInboundIntegration.class,
  configurationPolicy = ConfigurationPolicy.REQUIRE)
public class CustomGosuInboundIntegration implements WorkAgent {
  private static Logger log = LoggerFactory.getLogger("Integration.Custom");

  public static String GW_INBOUND_INTEGRATION_CUSTOM_GOSU_WORK_AGENT = "gw.inbound.integration.custom.gosu.work.agent";

  public static String GW_INBOUND_INTEGRATION_GOSU_PROXY = "com.elnovio.pl.integration.inbound.custom.CustomGosuInboundIntegrationProxy";

  private final AtomicReference<Environment> _env = new AtomicReference<>();

  private WorkAgent _delegate;

  @Reference
  public void setEnv(Environment env) {
    _env.set(env);
  }

  public void unsetEnv(Environment env) {
    // Clears only if the departing Environment is still the current one, so a replacement bound
    // before this unbind is kept.
    _env.compareAndSet(env, null);
  }

  private void init(Map<String, Object> properties) {
    // A non-String value fails the cast with ClassCastException, and a missing property fails the
    // null check with the given message.
    String gosuClass = Preconditions.checkNotNull(
      String.class.cast(properties.get(GW_INBOUND_INTEGRATION_CUSTOM_GOSU_WORK_AGENT)),
      "GW_INBOUND_INTEGRATION_CUSTOM property not specified");

    _delegate = getGosuWorkAgentImpl(gosuClass);

    log.info("initialized gosu work agent: {}", _delegate);
  }

  private WorkAgent getGosuWorkAgentImpl(String gclass) {
    Preconditions.checkNotNull(gclass);

    Class<?> gosuProxy;

    try {
      // Loads and initializes the proxy class through the runtime environment's loader rather than
      // this class's own.
      gosuProxy = Class.forName(GW_INBOUND_INTEGRATION_GOSU_PROXY, true, _env.get().getRuntimeEnv());

      Constructor<?> constructor = gosuProxy.getConstructor(String.class);

      // The proxy class needs a public constructor that takes the Gosu class name, and its
      // instance must be a WorkAgent.
      WorkAgent wa = (WorkAgent) constructor.newInstance(gclass);

      // Callers get this dynamic proxy, not the constructed instance, so every call goes through
      // GosuProxy.invoke.
      return (WorkAgent) Proxy.newProxyInstance(
        _env.get().getRuntimeEnv(),
        new Class[] {WorkAgent.class},
        new GosuProxy(wa));

    }
    catch (Exception e) {
      // Any failure above surfaces as IllegalArgumentException with the cause kept, such as a
      // missing class, no matching constructor, a throwing constructor or a failed cast.
      throw new IllegalArgumentException(e);
    }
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

  /**
   * Forwards the WorkAgent methods to the Gosu work agent.
   */
  private class GosuProxy implements InvocationHandler {
    WorkAgent _target;

    GosuProxy(WorkAgent target) {
      _target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      String mName = method.getName();

      // Dispatch is by name alone. Void methods break out and return null, and any other name,
      // such as equals or hashCode called on the proxy, throws UnsupportedOperationException.
      switch (mName) {
        case "setup":
          _target.setup((Map<String, Object>) args[0]);
          break;
        case "factory":
          return _target.factory();
        case "transactional":
          return _target.transactional();
        case "start":
          _target.start();
          break;
        case "stop":
          _target.stop();
          break;
        case "toString":
          return _target.toString();
        case "teardown":
          _target.teardown();
          break;
        case "setHandler":
          _target.setHandler((Handler) args[0]);
          break;
        default:
          throw new UnsupportedOperationException(mName);
      }
      return null;
    }
  }
}
