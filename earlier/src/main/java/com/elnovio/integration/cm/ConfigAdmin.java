/*
 * Contract for configuring a class's service from properties and getting that service back within
 * a timeout.
 */
package com.elnovio.integration.cm;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ConfigAdmin {
  static final Logger log = LoggerFactory.getLogger(ConfigAdmin.class);

  public <S> S configureService(Class<S> clazz, Map<String,Object> props, long timeout);
}
