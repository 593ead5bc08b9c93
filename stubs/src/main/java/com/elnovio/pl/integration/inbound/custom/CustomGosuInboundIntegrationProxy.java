// Stand-in for the host application's Gosu bridge: there is no Gosu runtime here, so the named
// work agent is a Java class, created and called directly.
package com.elnovio.pl.integration.inbound.custom;

import gw.api.integration.inbound.Factory;
import gw.api.integration.inbound.WorkAgent;
import gw.api.integration.inbound.work.Handler;

import java.util.Map;

public class CustomGosuInboundIntegrationProxy implements WorkAgent {

  private final WorkAgent _agent;

  public CustomGosuInboundIntegrationProxy(String agentClass) throws ReflectiveOperationException {
    _agent = (WorkAgent) Class.forName(agentClass).getDeclaredConstructor().newInstance();
  }

  @Override
  public void setup(Map<String, Object> props) {
    _agent.setup(props);
  }

  @Override
  public void teardown() {
    _agent.teardown();
  }

  @Override
  public void start() {
    _agent.start();
  }

  @Override
  public void stop() {
    _agent.stop();
  }

  @Override
  public boolean transactional() {
    return _agent.transactional();
  }

  @Override
  public Factory factory() {
    return _agent.factory();
  }

  @Override
  public void setHandler(Handler handler) {
    _agent.setHandler(handler);
  }

  @Override
  public String toString() {
    return "CustomGosuInboundIntegrationProxy[" + _agent + "]";
  }
}
