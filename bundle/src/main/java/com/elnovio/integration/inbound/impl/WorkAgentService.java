/*
 * Wraps a configurable work agent delegate as an OSGi factory component and drives it by periodic
 * polling. activate parses the properties, setup resolves a thread pool and then creates or looks
 * up the delegate, start schedules polls on that pool, stop cancels them, and teardown releases
 * the delegate. Each poll asks the delegate's factory for a processor, pulls a data set of work
 * items, and runs each item either inline in order or as a pool task, optionally in a per-item
 * transaction, closing the data set afterwards. _initialized gates start and _running lets polls
 * wind down early, while modified repeats the whole sequence with new properties and restores the
 * previous running state.
 */
package com.elnovio.integration.inbound.impl;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.elnovio.execution.ThreadPool;
import com.elnovio.integration.cm.ConfigAdmin;
import com.elnovio.integration.cm.ConfigurationException;
import com.elnovio.integration.inbound.InboundIntegrationException;
import com.elnovio.integration.inbound.util.ConfigParameter;
import com.elnovio.integration.runtime.Environment;

import gw.api.integration.inbound.Factory;
import gw.api.integration.inbound.WorkAgent;
import gw.api.integration.inbound.work.Handler;
import gw.api.integration.inbound.work.TransactionalWorkSetProcessor;
import gw.api.integration.inbound.work.TxContext;
import gw.api.integration.inbound.work.WorkContext;
import gw.api.integration.inbound.work.WorkData;
import gw.api.integration.inbound.work.WorkDataSet;
import gw.api.integration.inbound.work.WorkSetProcessor;
import gw.logging.MDCContextUpdater;
import gw.logging.TraceabilityIDCreationPoint;
import gw.logging.TraceabilityUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the default implementation of the work agent
 */
@Component(
          name = "gw.api.integration.inbound.WorkAgent",
          service = WorkAgent.class,
          configurationPolicy = ConfigurationPolicy.REQUIRE)
@Designate(factory = true, ocd = Config.class)
public class WorkAgentService implements WorkAgent {

  private static final Logger log = LoggerFactory.getLogger("Integration.WorkAgent");

  /**
   * Either key, whatever its value, makes dumpConfig label the implementation as gosu or java
   * instead of osgi; gosu wins if both are set.
   */
  private static final String GW_INBOUND_INTEGRATION_CUSTOM_GOSU_WORK_AGENT = "gw.inbound.integration.custom.gosu.work.agent";
  private static final String GW_INBOUND_INTEGRATION_CUSTOM_JAVA_WORK_AGENT = "gw.inbound.integration.custom.java.work.agent";

  /**
   * Thread pools bound dynamically; initThreadPool looks a pool up here by name, and the
   * copy-on-write list lets binds and unbinds happen while it iterates.
   */
  private final List<ThreadPool> _wm = new CopyOnWriteArrayList<>();
  /**
   * Atomic so the bind and unbind callbacks and the setup path see the current service from any
   * thread.
   */
  private final AtomicReference<Environment> _env =
      new AtomicReference<>();
  private final AtomicReference<ConfigAdmin> _cm =
      new AtomicReference<>();

  private String _waImpl;
  private String _pid;
  private String _threadpool;
  private WorkAgent _wa;
  private Factory _f;
  private Handler _handler;
  private CallbackExecutor _callbackExecutor;
  private int _pollInterval;
  private int _throttleInterval;
  private boolean _transactional;
  private boolean _osgiservice;
  private boolean _ordered;
  private boolean _stoponerror;
  /**
   * Set by a completed setup and cleared by teardown or by a failed thread pool lookup; start
   * refuses to run while it is false.
   */
  private boolean _initialized = false;
  private ListenableFuture<?> _monitor;
  /**
   * Mutable copy of the component properties; initThreadPool adds the pool type to it before it is
   * handed to the delegate's setup.
   */
  private Map<String, Object> _p;
  /**
   * Cleared by stop; scheduled ticks and the item loop in poll check it, so work under way stops
   * taking new items.
   */
  private final AtomicBoolean _running = new AtomicBoolean(false);
  private TraceabilityIDCreationPoint _traceabilityIdCreationPoint;

  //
  // OSGi lifecycle
  //

  @Activate
  public void activate(final Map<String, Object> props) {
    init(props);
    log.debug("activate: {}", printProps(props));
  }

  @Deactivate
  public void deactivate() {
    // Polling stops before the delegate is torn down, and only a delegate whose setup completed is
    // torn down.
    if (_running.get()) {
      stop();
    }
    if (_wa != null && _initialized) {
      _wa.teardown();
    }
  }

  @Modified
  public void modified(final Map<String, Object> props) {
    // Both flags are captured before stop and teardown reset them, so the earlier state can be
    // restored after the new setup.
    final boolean isRunning = _running.get();
    final boolean isInitialized = _initialized;
    // Polling stops before the delegate is torn down; init then reads the new properties into _p
    // and the config fields.
    stop();
    teardown();
    init(props);
    if (isInitialized) {
      // setup waits on Configuration Admin, whose thread calls this method: set up again on the pool
      _callbackExecutor.submit(() -> {
        // _callbackExecutor still holds the pool from the previous setup at this point; setup then
        // resolves the pool again from the new properties.
        try {
          setup(_p);
          // The handler recorded before the change is passed to the delegate that setup has just
          // created or looked up.
          if (_handler != null) {
            setHandler(_handler);
          }
          // Only an agent that was running before the change is restarted.
          if (isRunning) {
            start();
          }
        }
        catch (final RuntimeException e) {
          log.error("Unable to set up the modified Work Agent", e);
        }
      });
    }
  }

  @Reference(
            cardinality = ReferenceCardinality.MULTIPLE,
            policy = ReferencePolicy.DYNAMIC)
  public void setThreadPool(final ThreadPool tp) {
    // A pool bound after setup is only considered at the next setup, since initThreadPool runs
    // only there.
    log.debug("tp+: {} {} {}", tp.name(), tp.getID(), tp.statistics());
    _wm.add(tp);
  }

  public void unsetThreadPool(final ThreadPool tp) {
    log.debug("tp-: {} {} {}", tp.name(), tp.getID(), tp.statistics());
    _wm.remove(tp);
  }

  @Reference
  public void setEnv(final Environment env) {
    _env.set(env);
  }

  public void unsetEnv(final Environment env) {
    // Clears only if the departing service is still the stored one, so an unbind arriving after a
    // newer bind leaves the newer service in place.
    _env.compareAndSet(env, null);
  }

  @Reference
  public void setConfigAdmin(final ConfigAdmin cm) {
    _cm.set(cm);
  }

  public void unsetConfigAdmin(final ConfigAdmin cm) {
    // Same compare-and-set rule as unsetEnv.
    _cm.compareAndSet(cm, null);
  }

  @Override
  public void setHandler(final Handler handler) {
    // Requires setup to have run, since _wa is only assigned there; the handler is kept so
    // modified can hand it to a rebuilt delegate.
    _handler = handler;
    _wa.setHandler(handler);
  }

  @Override
  public Factory factory() {
    // Null until setup has run; it is the delegate's factory, which poll uses to create every
    // processor.
    return _f;
  }

  public boolean transactional() {
    return _transactional;
  }

  private void init(final Map<String, Object> props) {

    // Copied so later additions such as the thread pool type stay out of the map passed in by the
    // framework.
    _p = new HashMap<String, Object>(props);
    log.debug("init({})", printProps(_p));

    // ConfigImpl reads each value from _p on every call, so the fields below are a snapshot taken
    // here.
    final Config config = parseConfig(_p);
    log.info("{}", config);

    _waImpl = config.workagentimpl();
    _osgiservice = config.osgiservice();
    _pollInterval = config.pollinginterval();
    _throttleInterval = config.throttleinterval();
    _transactional = config.transactional();
    _ordered = config.ordered();
    _threadpool = config.threadpool();
    _stoponerror = config.stoponerror();
    this._traceabilityIdCreationPoint = config.traceabilityidcreationpoint();
  }

  @Override
  public void setup(final Map<String, Object> props) {
    // The work agent is configured with Config Admin first when it is an OSGi service, then the
    // thread pool and the delegate are initialised; any exception skips setting _initialized.
    log.info("Setup Work Agent {}", printProps(props));
    configureServices(props);
    initializeServices();

    // set initialized flag
    _initialized = true;
  }

  private void configureServices(final Map<String, Object> props) {
    // check if osgi service or not
    if (_osgiservice) {
      this._pid = configureWorkAgent(props);
    }
  }

  private void initializeServices() {
    // The pool comes first because initializeWorkAgent checks _callbackExecutor and passes _p,
    // which by then carries the pool type, to the delegate.
    initThreadPool(_threadpool);
    initializeWorkAgent();
  }

  private void initializeWorkAgent() {
    final Environment env = _env.get();
    Preconditions.checkNotNull(env, "Environment Service not available");
    // Without osgiservice the delegate is a new instance of the class named by workagentimpl,
    // loaded through the environment's runtime class loader; otherwise Config Admin supplies the
    // service configured under _pid.
    if (!_osgiservice) {
      this._wa =
          loadClass(_waImpl, env.getRuntimeEnv());
    }
    else {
      Preconditions.checkNotNull(_pid, "Work Agent was not configured successfully");
      this._wa =
          _cm.get().getConfiguredService(_pid, _waImpl);
    }
    Preconditions.checkNotNull(_wa, "Unable to initialize work agent " + _waImpl);
    // environment service is present
    // callback can now be used
    Preconditions.checkNotNull(_callbackExecutor, "Thread pool not initialized before work agent setup");

    // setup work agent
    this._wa.setup(this._p);
    log.info("Using Work Agent: {}", this._wa);

    // The factory is taken only after the delegate's setup; poll uses it to create a processor for
    // each cycle.
    this._f = this._wa.factory();

  }

  private String configureWorkAgent(final Map<String, Object> props) {
    final ConfigAdmin cm = _cm.get();
    Preconditions.checkNotNull(cm, "Unable to find Config Admin service");

    // The delegate's configuration is the given properties plus the component name set to the
    // implementation name; the returned pid identifies it.
    final Map<String, Object> cprops = augment(props, _waImpl);
    Preconditions.checkNotNull(_waImpl, "Work Agent Implementation not specified [" + printProps(cprops) + "]");

    return cm.configure(_waImpl, cprops);
  }

  @Override
  public void teardown() {
    log.info("teardown() {}", _wa);
    if (_wa != null) {
      _wa.teardown();
    }
    // Cleared even when there is no delegate, so start throws until setup runs again.
    this._initialized = false;
  }

  @Override
  public void stop() {
    log.info("stop() {}", _wa);
    // The flag is cleared first so a poll already running stops taking items at its next check;
    // cancel(false) does not interrupt that poll.
    _running.set(false);
    if (_monitor != null) {
      _monitor.cancel(false);
    }
    if (_wa != null) {
      _wa.stop();
    }
  }

  @Override
  public void start() {

    log.info("init() {}", _wa);

    // Throws IllegalStateException unless setup completed. Example: pollinginterval 10 and
    // throttleinterval 5 give a first poll 10 seconds after start and later polls every 15
    // seconds.
    if (_initialized) {
      _running.set(true);

      if (_wa != null) {
        _wa.start();
      }

      // initialize poll scheduling
      log.info("Work Agent {} scheduled", _wa);
      _monitor =
          _callbackExecutor.scheduleAtFixedRate(() -> {
            // Checked on each tick so a tick that fires between stop and the cancellation does
            // nothing.
            if (_running.get()) {
              log.debug("{} poll()", _wa);
              poll();
            }
          }, _pollInterval, _pollInterval + _throttleInterval, TimeUnit.SECONDS);

      // log when the poll schedule completes
      _monitor
          .addListener(() -> {
            // The listener runs once _monitor completes, which stop brings about by cancelling it.
            log.info("Work Agent {} stopped", _wa);
            log.info("Work Agent Service shutdown");
          }, MoreExecutors.directExecutor());
    }
    else {
      throw new IllegalStateException("not initialized");
    }
  }

  /**
   * Config backed by the raw property map; each accessor parses its value through the matching
   * ConfigParameter on every call, and the thread pool name uses the execution package's
   * parameter.
   */
  private class ConfigImpl implements Config {

    private final Map<String, Object> _props;

    ConfigImpl(final Map<String, Object> props) {
      this._props = props;
    }

    private boolean isGosu() {
      return _props.get(GW_INBOUND_INTEGRATION_CUSTOM_GOSU_WORK_AGENT) != null;
    }

    private boolean isJava() {
      return _props.get(GW_INBOUND_INTEGRATION_CUSTOM_JAVA_WORK_AGENT) != null;
    }

    @Override
    public String workagentimpl() {
      return ConfigParameter.WORKAGENTIMPL.prop.getString(_props);
    }

    @Override
    public boolean osgiservice() {
      return ConfigParameter.OSGISERVICE.prop.getBoolean(_props);
    }

    @Override
    public int pollinginterval() {
      return ConfigParameter.POLLINGINTERVAL.prop.getPositiveInt(_props);
    }

    @Override
    public int throttleinterval() {
      return ConfigParameter.THROTTLEINTERVAL.prop.getInt(_props);
    }

    @Override
    public boolean transactional() {
      return ConfigParameter.TRANSACTIONAL.prop.getBoolean(_props);
    }

    @Override
    public boolean ordered() {
      return ConfigParameter.ORDERED.prop.getBoolean(_props);
    }

    @Override
    public String threadpool() {
      return com.elnovio.execution.ConfigParameter.THREADPOOL.prop.getNotEmptyString(_props);
    }

    @Override
    public boolean stoponerror() {
      return ConfigParameter.STOPONERROR.prop.getBoolean(_props);
    }

    @Override
    public TraceabilityIDCreationPoint traceabilityidcreationpoint() {
      // The property is read as a non-empty string and converted with fromString.
      return TraceabilityIDCreationPoint.fromString(
          ConfigParameter.TRACEABILITYIDCREATIONPOINT.prop.getNotEmptyString(_props));
    }

    /**
     * Builds the one-line summary that init logs and toString returns. The label is gosu when the
     * gosu key is set, else java when the java key is set, else osgi with workagentimpl;
     * osgiservice is printed only in the osgi case, e.g. "workagentimpl.osgi: X pollinginterval:
     * 10 ...".
     */
    private String dumpConfig(final Config config) {

      final StringBuilder buf = new StringBuilder();
      buf.append("workagentimpl.");
      if (isGosu() || isJava()) {
        if (isGosu()) {
          buf.append("gosu: ").append(_props.get(GW_INBOUND_INTEGRATION_CUSTOM_GOSU_WORK_AGENT));
        }
        else {
          if (isJava()) {
            buf.append("java: ").append(_props.get(GW_INBOUND_INTEGRATION_CUSTOM_JAVA_WORK_AGENT));
          }
        }
      }
      else {
        buf.append("osgi: ").append(config.workagentimpl());
      }

      buf.append(" pollinginterval: ");
      buf.append(config.pollinginterval());

      buf.append(" throttleinterval: ");
      buf.append(config.throttleinterval());

      buf.append(" transactional: ");
      buf.append(config.transactional());

      if (!isGosu() && !isJava()) {
        buf.append(" osgiservice: ");
        buf.append(config.osgiservice());
      }

      buf.append(" ordered: ");
      buf.append(config.ordered());

      buf.append(" stoponerror: ");
      buf.append(config.stoponerror());

      buf.append(" traceabilityidcreationpoint: ");
      buf.append(config.traceabilityidcreationpoint());

      return buf.toString();
    }

    @Override
    public String toString() {
      return dumpConfig(this);
    }

  }

  /**
   * A new view on each call; no value is parsed until one of its accessors runs.
   */
  private ConfigImpl parseConfig(final Map<String, Object> props) {
    return new ConfigImpl(props);
  }

  /**
   * Loads and initialises the named class with the given loader and creates it through its no-arg
   * constructor. Reflection failures are logged and rethrown as InboundIntegrationException; the
   * cast to T is unchecked, so a class of the wrong type fails with ClassCastException where the
   * result is assigned.
   */
  private static <T extends Object> T loadClass(final String clazz,
      final ClassLoader cl) {
    log.info("loading class using CL: {}", cl);

    try {
      final Class<?> clazzClz =
          Class.forName(clazz, true, cl);
      return (T)(clazzClz.cast(clazzClz.getDeclaredConstructor().newInstance()));
    }
    catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
      final InboundIntegrationException wae =
          new InboundIntegrationException(e);
      log.error("Unable to load class: " + clazz, wae);
      throw wae;
    }
  }

  private void initThreadPool(final String name) {
    // Reset first so a pool from an earlier setup is not kept when the configured name no longer
    // matches.
    _callbackExecutor = null;
    // A bound pool whose name equals the configured one is preferred; only when none matches is
    // Config Admin asked to configure a ThreadPool service from _p.
    for (final ThreadPool tp : _wm) {
      if (name.equals(tp.name())) {
        _callbackExecutor = CallbackExecutor.wrapExecutor(tp);
        break;
      }
    }

    if (_callbackExecutor == null) {
      try {
        final ConfigAdmin cm = _cm.get();
        Preconditions.checkNotNull(cm, "Unable to find Config Admin service");
        Preconditions.checkNotNull(_p, "Initialization properties missing");

        final Map<String, Object> props = augment(_p, ThreadPool.class.getName());

        final ThreadPool tp =
            cm.configureService(ThreadPool.class.getCanonicalName(), props);
        log.info("tp: {}", tp);

        if (tp == null) {
          throw new IllegalStateException("Unable to find Execution Service "
                  + printProps(props));
        }
        _callbackExecutor = CallbackExecutor.wrapExecutor(tp);
      }
      catch (final Exception e) {
        // Any failure here, including a missing Config Admin or a null pool, is wrapped in
        // ConfigurationException and leaves the agent uninitialised.
        this._initialized = false;
        final ConfigurationException ce =
            new ConfigurationException("Initialization failed", e);
        log.error("ConfigurationException", ce);
        throw ce;
      }
    }

    Preconditions.checkNotNull(_callbackExecutor, "Execution Service not initialized");

    // add callbacktype to properties
    _p.put(com.elnovio.execution.ConfigParameter.THREADPOOLTYPE.prop.getName(), _callbackExecutor.type().name());
  }

  /**
   * Returns a new map with the keys turned into strings by String.valueOf and the component name
   * property set last, replacing any value already under that key; the input map is left
   * unchanged.
   */
  protected Map<String, Object> augment(final Map<?, ?> p, final String componentName) {
    final Map<String, Object> cprops = new HashMap<String, Object>();
    for (final Map.Entry<?, ?> e : p.entrySet()) {
      cprops.put(String.valueOf(e.getKey()), e.getValue());
    }

    cprops
        .put(ConfigAdmin.COMPONENT_NAME_PROPERTY, componentName);
    return cprops;
  }

  /**
   * Each cycle creates a fresh processor from the factory, asks its inbound side for a data set
   * and hands items to scheduleWork while the agent is running. A null data set ends the cycle
   * with nothing to close.
   */
  private void poll() {
    log.debug("begin polling");
    try {
      final WorkSetProcessor p =
          this._f.createWorkProcessor();

      final WorkDataSet ds = p.getInbound().findWork();

      if (ds == null) {
        log.debug("dataset empty");
        return;
      }

      if (ds.hasNext()) {
        log.debug("dataset {}", ds);
      }

      final List<ListenableFuture<?>> scheduled = new ArrayList<>();
      // scheduleWork reads the current item with getData; the loop ends when hasNext is false or
      // when stop clears _running.
      while (ds.hasNext()) {

        // check if agent has been asked to stop before preparing additional
        // tasks
        if (_running.get()) {
          scheduleWork(ds, p, scheduled);
        }
        else {
          break;
        }
      }

      // In ordered mode every item has already run inline, so the set can be closed at once;
      // otherwise successfulAsList completes even when some items fail, so a failed item does not
      // keep the set open.
      if (_ordered && ds != null) {
        ds.close();
      }
      else {
        // close the data set once every item that the pool took has run
        Futures.successfulAsList(scheduled).addListener(ds::close, MoreExecutors.directExecutor());
      }

    }
    catch (final Throwable t) {
      // With stoponerror the whole agent stops; otherwise the error is logged only while running,
      // so errors during shutdown stay quiet, and the next scheduled tick polls again.
      if (_stoponerror) {
        log.error("Exception caught polling, stopping agent", t);
        stop();
      }
      else {
        if (_running.get()) {
          log.error("Exception caught polling, stoponerror=false", t);
        }
      }
    }
    finally {
      log.debug("done polling");
    }
  }

  /*
   * Runs the next work item inline when ordered, otherwise submits it to the
   * thread pool
   */
  private void scheduleWork(final WorkDataSet ds, final WorkSetProcessor processor,
      final List<ListenableFuture<?>> scheduled) {
    // Errors from building an item or running it inline are caught here and stop the agent when
    // stoponerror is set; a submitted item's failure shows up only in its future.
    try {
      final Runnable task =
          createWorkAdapter(_transactional, ds, processor);
      if (_ordered) {
        task.run();
      }

      else {
        // Submitted items carry the pool's ID for logging, and their futures are collected so poll
        // can close the data set after them.
        final ListenableFuture<?> f =
            _callbackExecutor
                .submit(new ContextAwareWork(_callbackExecutor.getID(), task));
        scheduled.add(f);
      }
    }
    catch (final Throwable t) {
      log.error("Error processing work", t);
      if (_stoponerror) {
        stop();
      }
    }
  }

  /**
   * Reads the current item and context from the data set and wraps them in a transactional or
   * plain adapter. In ordered mode, an item after which hasNext is false is the last one and is
   * wrapped in LastWorkItem, so the set closes right after it runs.
   */
  private Runnable createWorkAdapter(final boolean tx, final WorkDataSet ds, final WorkSetProcessor processor) {
    Runnable task;
    final WorkData work = ds.getData();
    log.debug("scheduling work {}", work);
    if (tx) {
      task =
          new TransactionalWorkAdapter(_traceabilityIdCreationPoint, ds.getContext(), processor, work);
      if (_ordered && !ds.hasNext()) {
        task = new LastWorkItem(ds, task);
      }

    }
    else {
      task =
          new WorkAdapter(_traceabilityIdCreationPoint, ds.getContext(), processor, work);
      if (_ordered && !ds.hasNext()) {
        task = new LastWorkItem(ds, task);
      }
    }
    return task;
  }

  // helper class to track ids used in thread pool
  private static class ContextAwareWork implements Runnable {

    final Runnable _work;
    final UUID _uid;

    ContextAwareWork(final UUID uid, final Runnable work) {
      this._uid = uid;
      this._work = work;
    }

    @Override
    public void run() {
      log.debug("tp_uuid: {}", this._uid);
      _work.run();
    }
  }

  /**
   * Closes the data set after the wrapped item returns; when used as a FutureCallback, success and
   * failure both close it.
   */
  private static class LastWorkItem implements Runnable, FutureCallback {

    Runnable _work;
    WorkDataSet _ds;

    LastWorkItem(final WorkDataSet ds, final Runnable work) {
      this._work = work;
      this._ds = ds;
    }

    @Override
    public void run() {
      log.debug("last: " + _work);
      _work.run();
      _ds.close();
    }

    @Override
    public void onSuccess(final Object result) {
      _ds.close();
    }

    @Override
    public void onFailure(final Throwable t) {
      log.error("lastwork", t);
      _ds.close();
    }
  }

  /**
   * Runs one work item through the processor inside a traceability MDC context created for the
   * configured creation point.
   */
  private static class WorkAdapter implements Runnable {

    protected TraceabilityIDCreationPoint _traceabilityIDCreationPoint;
    protected WorkContext _ctx;
    protected WorkData _data;
    protected WorkSetProcessor _work;

    private WorkAdapter(final TraceabilityIDCreationPoint traceabilityIDCreationPoint, final WorkContext context,
        final WorkSetProcessor work, final WorkData data) {
      this._traceabilityIDCreationPoint = traceabilityIDCreationPoint;
      this._ctx = context;
      this._work = work;
      this._data = data;

      // A null processor, context or data fails at construction with NullPointerException, inside
      // scheduleWork's error handling.
      Preconditions.checkNotNull(_work, "Work cannot be null");
      Preconditions.checkNotNull(_ctx, "Context cannot be null");
      Preconditions.checkNotNull(_data, "Data cannot be null");
    }

    @Override
    public final void run() {
      try (MDCContextUpdater ignore = TraceabilityUtils.getTraceabilityIDMDCContextUpdater(
          TraceabilityUtils.getTIDGenerator().withTraceabilityID(_traceabilityIDCreationPoint, Optional.empty()))){
          runImpl();
      } catch (InboundIntegrationException e) {
        // Failures of the work itself arrive here already wrapped by runImpl and are rethrown
        // unchanged.
        throw e;
      } catch (Exception e) {
        // Other exceptions, such as one from building the traceability context, are logged as a
        // warning and runImpl is then called outside that context.
        log.warn("work-traceabilityid", e);
        // keep running the work!
        runImpl();
      }
    }

    protected void runImpl() {
      try {
        // Any exception from process is logged and wrapped, so callers see an
        // InboundIntegrationException.
        this._work.process(_ctx, _data);
      }
      catch (final Exception e) {
        log.error("work", e);
        throw new InboundIntegrationException(e);
      }
    }
  }

  /**
   * Runs each item in its own transaction: begin, process and commit, with rollback on any
   * exception. The constructor casts the processor to TransactionalWorkSetProcessor and the
   * context to TxContext, so a non-transactional processor or context fails with
   * ClassCastException when the item is built.
   */
  private static class TransactionalWorkAdapter extends WorkAdapter {

    protected TxContext _tx_ctx;
    protected TransactionalWorkSetProcessor _tx_work;

    private TransactionalWorkAdapter(final TraceabilityIDCreationPoint traceabilityIDCreationPoint, final WorkContext context,
        final WorkSetProcessor work, final WorkData data) {
      super(traceabilityIDCreationPoint, context, work, data);
      this._tx_work = TransactionalWorkSetProcessor.class.cast(_work);
      this._tx_ctx = TxContext.class.cast(_ctx);
    }

    // called from parent task along with
    // context callback
    @Override
    protected void runImpl() {
      try {
        _ctx = _tx_work.begin(_tx_ctx);
        this._tx_work.process(_tx_ctx, _data);
        this._tx_work.commit(_tx_ctx); // begin and commit per piece of data
      }
      catch (final Exception e) {
        log.error("txwork", e);
        this._tx_work.rollback(_tx_ctx);
        throw new InboundIntegrationException(e);
      }
    }
  }

  private static void sleep(final long time) {
    try {
      if (time < 0) {
        return;
      }
      log.debug("sleeping interval {}", time);
      Thread.sleep(time);
    }
    catch (final InterruptedException e) {
      // NOP
    }
  }

  /**
   * Formats the entries as {key=value, key=value} in the map's iteration order, e.g. {a=1, b=2};
   * an empty map gives {}.
   */
  private static String printProps(final Map<String, Object> map) {
    final Iterator<Map.Entry<String, Object>> i = map.entrySet().iterator();
    if (!i.hasNext()) {
      return "{}";
    }

    final StringBuilder sb = new StringBuilder();
    sb.append('{');
    for (;;) {
      final Map.Entry<String, Object> e = i.next();
      final String key = e.getKey();
      final Object value = e.getValue();
      sb.append(key);
      sb.append('=');
      sb.append(value);
      if (!i.hasNext()) {
        return sb.append('}').toString();
      }
      sb.append(',').append(' ');
    }
  }

  @Override
  public String toString() {
    // Re-parses _p on each call, so it shows the properties from the most recent init.
    return "WorkAgentService{" +
        parseConfig(_p) +
        '}';
  }
}
