/*
 * Provides an unmanaged scheduled thread pool as a declarative-services component that exists only
 * while a configuration for it exists. Activation takes the pool's name from the threadpool
 * property; deactivation logs the pool's statistics and shuts the executor down.
 */
package com.elnovio.execution.impl;

import com.elnovio.execution.ConfigParameter;
import com.elnovio.execution.ThreadPool;
import com.elnovio.execution.Type;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An unmanaged thread pool, one for each configuration; its name is the threadpool property.
 */
@Component(
          name = "com.elnovio.execution.ThreadPool",
          service = ThreadPool.class,
          configurationPolicy = ConfigurationPolicy.REQUIRE)
public class ScheduledThreadPool extends ScheduledThreadPoolExecutor implements ThreadPool {

  private static final Logger log = LoggerFactory.getLogger("Execution.ThreadPool");

  /**
   * Set at construction, so the id exists before activate assigns the name.
   */
  private final UUID _id = UUID.randomUUID();
  private String _name;

  public ScheduledThreadPool() {
    // The core pool size equals the number of available processors.
    super(Runtime.getRuntime().availableProcessors());
  }

  @Activate
  public void activate(final Map<String, Object> props) {
    // Throws IllegalArgumentException when threadpool is missing or empty, so the component fails
    // to activate.
    _name = ConfigParameter.THREADPOOL.prop.getNotEmptyString(props);
    log.info("thread pool {} started: {}", _name, _id);
  }

  @Deactivate
  public void deactivate() {
    log.info("thread pool {} stopping: {}", _name, statistics());
    shutdown();
  }

  @Override
  public String name() {
    return _name;
  }

  @Override
  public UUID getID() {
    return _id;
  }

  @Override
  public String statistics() {
    // ThreadPoolExecutor's toString reports the pool size, active threads, queued tasks and
    // completed tasks.
    return super.toString();
  }

  @Override
  public Type type() {
    return Type.UNMANAGED;
  }
}
