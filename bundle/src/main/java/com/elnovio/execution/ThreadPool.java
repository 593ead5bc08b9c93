package com.elnovio.execution;

import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A named thread pool the work agents run on.
 */
public interface ThreadPool extends ScheduledExecutorService {

  /**
   * In ScheduledThreadPool this is the threadpool property.
   */
  String name();

  UUID getID();

  String statistics();

  Type type();
}
