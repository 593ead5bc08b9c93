/*
 * Declares operations to configure, look up and delete services and configurations by pid and
 * service name, where the overloads with a timeout take a long wait bound.
 */
package com.elnovio.integration.cm;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ConfigAdmin {
	/**
	 * Interface fields are implicitly public static final, so this one logger is shared by every
	 * implementation and caller.
	 */
	Logger log = LoggerFactory.getLogger(ConfigAdmin.class);
	
	String COMPONENT_NAME_PROPERTY = "component.name";

	<S> S configureService(String serviceName, Map<String, Object> properties);

	<S> S configureService(String serviceName, Map<String, Object> properties, long timeout);

	String configure(String pid, Map<String, Object> properties);

	<S> S getConfiguredService(String pid, String serviceName);

	<S> S getConfiguredService(String pid, String serviceName, long timeout);

	void delete(String pid);

}
