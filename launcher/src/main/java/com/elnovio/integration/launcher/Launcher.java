package com.elnovio.integration.launcher;

import com.elnovio.integration.cm.ConfigAdmin;

import gw.api.integration.inbound.WorkAgent;
import gw.api.integration.inbound.work.Handler;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays the host application's part: runs the program's bundle in Apache Felix, configures a work agent
 * from one properties file through the project's ConfigAdmin, hands it its handler and starts it.
 */
public class Launcher implements AutoCloseable {

  private static final Logger log = LoggerFactory.getLogger(Launcher.class);

  /** The packages the host shares with the program's bundle, from the host's class path. */
  private static final String SHARED_PACKAGES = "gw.api.integration.inbound, gw.api.integration.inbound.work,"
      + " gw.api.integration.inbound.files, com.elnovio.integration.cm, com.elnovio.integration.runtime,"
      + " gw.logging, javax.jms;version=2.0, org.slf4j;version=1.7.36";

  /**
   * 60000 ms, used both for waiting on a service and for waiting on the framework to stop.
   */
  private static final long TIMEOUT = 60 * 1000;

  private final Framework _framework;
  private WorkAgent _wa;

  public static void main(final String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("usage: java -jar launcher/target/launcher.jar CONFIGURATION.properties");
      // Exit code 2 for wrong usage, 1 for a failed start.
      System.exit(2);
    }
    final Properties config = new Properties();
    try (Reader in = Files.newBufferedReader(Paths.get(args[0]))) {
      config.load(in);
    }
    try {
      final Launcher launcher = start(config);
      Runtime.getRuntime().addShutdownHook(new Thread(launcher::close));
    }
    catch (final Exception e) {
      log.error("Start-up failed", e);
      System.exit(1);
    }
  }

  /**
   * Starts the framework with the program's bundles, then the integration the configuration describes.
   */
  public static Launcher start(final Properties config) throws Exception {
    final Launcher launcher = new Launcher();
    try {
      launcher.startIntegration(config);
      return launcher;
    }
    catch (final Exception e) {
      // Stops the framework already running, so a failed start leaves nothing behind.
      launcher.close();
      throw e;
    }
  }

  /**
   * Starts the framework and the bundles in the bundles folder beside the launcher's classes.
   */
  public Launcher() throws Exception {
    final Map<String, String> fc = new HashMap<>();
    fc.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SHARED_PACKAGES);
    // Fresh temporary storage each run, cleaned on first init, so no bundle cache from an earlier
    // run is reused.
    fc.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
    fc.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    fc.put("ds.loglevel", "warn");
    // Takes the first FrameworkFactory on the class path; with none, next() throws
    // NoSuchElementException.
    _framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(fc);
    _framework.start();
    try {
      final Path bundles = Paths.get(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI())
          .resolveSibling("bundles");
      final List<Bundle> installed = new ArrayList<>();
      // If the bundles folder is missing, listFiles returns null and the loop throws, which closes
      // the framework.
      for (final File jar : bundles.toFile().listFiles()) {
        installed.add(context().installBundle(jar.toURI().toString()));
      }
      // All bundles are installed before any starts, so each can resolve against the others
      // whatever the file order.
      for (final Bundle bundle : installed) {
        bundle.start();
      }
    }
    catch (final Exception e) {
      close();
      throw e;
    }
  }

  public BundleContext context() {
    return _framework.getBundleContext();
  }

  /**
   * @return the service registered under the given interface, waiting for it to come
   */
  public <S> S service(final Class<S> intf) throws InterruptedException {
    final ServiceTracker<S, S> st = new ServiceTracker<>(context(), intf, null);
    st.open();
    try {
      final S service = st.waitForService(TIMEOUT);
      if (service == null) {
        throw new IllegalStateException("Service not available: " + intf.getName());
      }
      // the host's own use of the service outlives the tracker
      return context().getService(st.getServiceReference());
    }
    finally {
      // Closing the tracker releases only the tracker's own reference, not the one taken through
      // the context above.
      st.close();
    }
  }

  public WorkAgent workAgent() {
    return _wa;
  }

  private void startIntegration(final Properties config) throws Exception {
    final Map<String, Object> props = new HashMap<>();
    for (final String key : config.stringPropertyNames()) {
      // Only string-valued properties are copied; every value reaches the agent as a String.
      props.put(key, config.getProperty(key));
    }
    _wa = service(ConfigAdmin.class).configureService(WorkAgent.class.getName(), props);
    if (_wa == null) {
      throw new IllegalStateException("Work agent not configured: " + props);
    }
    // setup runs before the handler is set and before start.
    _wa.setup(props);
    final String handler = config.getProperty("handler");
    if (handler != null) {
      // The handler class must have a public no-argument constructor and be visible to the
      // launcher's class loader.
      _wa.setHandler((Handler) Class.forName(handler).getDeclaredConstructor().newInstance());
    }
    _wa.start();
    log.info("Started {}", _wa);
  }

  /**
   * Stops and tears down the work agent, then stops the framework.
   */
  @Override
  public void close() {
    try {
      // Null when start-up failed before the agent was configured.
      if (_wa != null) {
        _wa.stop();
        _wa.teardown();
      }
    }
    catch (final RuntimeException e) {
      // Agent failures are only logged, so the framework below is still stopped.
      log.warn("Work agent shutdown", e);
    }
    finally {
      try {
        _framework.stop();
        _framework.waitForStop(TIMEOUT);
      }
      catch (final Exception e) {
        log.warn("Framework shutdown", e);
      }
    }
  }
}
