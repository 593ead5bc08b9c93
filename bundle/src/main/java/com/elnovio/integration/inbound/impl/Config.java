/*
 * Declares the metatype settings for one work agent instance: its implementation, polling and
 * throttle seconds, transactions, ordering, thread pool, stop-on-error and traceability creation
 * point.
 */
package com.elnovio.integration.inbound.impl;

import gw.logging.TraceabilityIDCreationPoint;

import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition
public interface Config {
  String workagentimpl();

  boolean osgiservice();

  int pollinginterval();

  int throttleinterval();

  boolean transactional();

  boolean ordered();

  String threadpool();

  boolean stoponerror();

  TraceabilityIDCreationPoint traceabilityidcreationpoint();

}
