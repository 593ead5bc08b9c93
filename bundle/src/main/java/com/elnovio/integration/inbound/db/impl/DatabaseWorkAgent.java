/*
 * Declares an inbound integration work agent as an OSGi component through bnd annotations,
 * implementing the WorkAgent lifecycle of setup from a property map, start, stop and teardown,
 * along with its transactional flag, Factory and Handler hooks.
 */
package com.elnovio.integration.inbound.db.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;

import gw.api.integration.inbound.Factory;
import gw.api.integration.inbound.WorkAgent;
import gw.api.integration.inbound.work.Handler;

import java.util.Map;

/**
 * With ConfigurationPolicy.require, the component is activated only while a configuration for it
 * exists in Configuration Admin; without one it stays unsatisfied and is never instantiated.
 */
@Component(configurationPolicy = ConfigurationPolicy.require)
public class DatabaseWorkAgent implements WorkAgent {
  @Override
  public void setup(Map<String, Object> properties) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void teardown() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void start() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void stop() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean transactional() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Factory factory() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setHandler(Handler handler) {
    throw new UnsupportedOperationException();
  }
}
