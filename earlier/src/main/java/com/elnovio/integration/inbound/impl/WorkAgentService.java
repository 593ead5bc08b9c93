/*
 * Runs a configured work agent as a polling loop on a thread pool. Activation turns the string
 * properties into typed settings with defaults, loads the agent either as a class through the
 * environment's class loader or as an OSGi service, and finds or creates the named thread pool.
 * start submits this object to that pool. Each pass of run asks the agent's factory for a
 * processor, pulls a dataset from its inbound source, and runs each item inline when ordered or on
 * the pool otherwise, wrapped in begin/commit/rollback when transactional. Each pass then sleeps
 * for the poll and throttle intervals, and the shared _running flag ends the loop.
 */
package com.elnovio.integration.inbound.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.elnovio.execution.ThreadPool;
import com.elnovio.integration.cm.ConfigAdmin;
import com.elnovio.integration.cm.ConfigurationException;
import com.elnovio.integration.inbound.Config;
import com.elnovio.integration.inbound.Factory;
import com.elnovio.integration.inbound.WorkAgent;
import com.elnovio.integration.inbound.WorkAgentException;
import com.elnovio.integration.inbound.util.OSGiUtils;
import com.elnovio.integration.inbound.work.TransactionalWorkSetProcessor;
import com.elnovio.integration.inbound.work.TxContext;
import com.elnovio.integration.inbound.work.WorkContext;
import com.elnovio.integration.inbound.work.WorkData;
import com.elnovio.integration.inbound.work.WorkDataSet;
import com.elnovio.integration.inbound.work.WorkSetProcessor;
import com.elnovio.integration.runtime.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration is required and Config is designated as a factory, so each factory configuration
 * yields its own instance with its own agent and polling loop.
 */
@Component(name = "com.elnovio.integration.inbound.WorkAgent", provide = WorkAgent.class, configurationPolicy = ConfigurationPolicy.require, designateFactory = Config.class)
public class WorkAgentService implements WorkAgent, Runnable {
    private static final Logger log = LoggerFactory.getLogger(WorkAgent.class);
    /**
     * Dynamic multiple reference target; the copy-on-write list lets initThreadPool iterate while
     * pools are bound or unbound on other threads.
     */
    private final List<ThreadPool> _wm = new CopyOnWriteArrayList<ThreadPool>();
    private final AtomicReference<Environment> _env = new AtomicReference<Environment>();
    private String waImpl;
    private String threadpool;
    private WorkAgent wa;
    private Factory f;
    private ExecutorDelegator.CallbackExecutor _tp;
    /**
     * Both intervals are in seconds and are multiplied by 1000 in poll.
     */
    private int pollInterval;
    private int throttleInterval;
    private boolean transactional;
    private boolean osgiservice;
    private boolean ordered;
    private boolean stoponerror;
    /**
     * Set true only at the end of setup and cleared when thread pool setup fails; start refuses to
     * run without it.
     */
    private boolean initialized = false;

    private ListenableFuture<?> monitor;
    /**
     * Written by start and stop on caller threads and read by the polling thread on every loop
     * pass and for every work item.
     */
    private final AtomicBoolean _running = new AtomicBoolean(false);

    @Activate
    public void activate(Map<String, Object> props) {
        init(props);
        setup(props);
    }

    @Deactivate
    public void deactivate() {
        if (_running.get())
            stop();
        if (wa != null)
            wa.teardown();
    }

    /**
     * Rebuilds the agent from the new properties but does not call start, so the service stays
     * stopped until start is called again.
     */
    @Modified
    public void modified(Map<String, Object> props) {
        stop();
        teardown();
        init(props);
        setup(props);
    }

    @Reference(multiple = true, dynamic = true)
    public void setThreadPool(ThreadPool tp) {
        log.info("tp+: {} {} {}", tp.name(), tp.getID(), tp.statistics());
        _wm.add(tp);
    }

    public void unsetThreadPool(ThreadPool tp) {
        log.info("tp-: {} {} {}", tp.name(), tp.getID(), tp.statistics());
        _wm.remove(tp);
    }

    @Reference
    public void setEnv(Environment env) {
        _env.set(env);
    }

    /**
     * compareAndSet clears the reference only if the departing service is the one held, so a
     * replacement bound first is not lost.
     */
    public void unsetEnv(Environment env) {
        _env.compareAndSet(env, null);
    }

    public Factory factory() {
        return f;
    }

    public boolean transactional() {
        return transactional;
    }

    private void init(Map<String, Object> props) {
        // Parse failures propagate from here, e.g. a pollinginterval of "abc" throws
        // NumberFormatException from Integer.parseInt.
        log.info("init({})", WorkAgentService.printProps(props));
        Config config = parseConfig(props);
        log.info("config {}", dumpConfig(config));
        this.waImpl = config.workagentimpl();
        this.osgiservice = getosgiservice(config);
        this.pollInterval = getpollinterval(config);
        this.throttleInterval = getthrottleinterval(config);
        this.transactional = gettransactional(config);
        this.ordered = getordered(config);
        this.threadpool = getthreadpool(config);
        this.stoponerror = getstoponerror(config);
        Preconditions.checkNotNull(waImpl, "Work Agent cannot be null");
        // Throttle interval is not checked; a zero poll interval fails here.
        Preconditions.checkArgument(pollInterval > 0, "Poll interval must be greater than zero");
    }

    public void setup(Map<String, Object> props) {
        log.info("Setup Work Agent {}", WorkAgentService.printProps(props));

        Environment env = _env.get();
        Preconditions.checkNotNull(env, "Environment Service not available");

        // This class loader is used only when osgiservice is false.
        ClassLoader gcl = env.getRuntimeEnv();

        // A loaded class must be a WorkAgent, or the cast throws ClassCastException.
        if (!osgiservice)
            wa = (WorkAgent)loadClass(waImpl, gcl);
        else
            wa = (WorkAgent)OSGiUtils.lookupService(waImpl);

        if (wa == null)
            throw new IllegalStateException("Unable to initialize work agent " + waImpl);

        // The agent receives the same raw property map this service was configured with.
        wa.setup(props);
        log.info("Using Work Agent: {}", wa);
        f = wa.factory();
        // Needs the agent set up first because the thread pool lookup can fail and leave
        // initialized false.
        initThreadPool(threadpool, props);
        initialized = true;
    }

    public void teardown() {
        log.info("teardown() {}", wa);
        if (wa != null) {
            wa.teardown();
        }
    }

    /**
     * Clearing the flag first lets run exit after its current pass and makes poll stop scheduling
     * remaining items.
     */
    public void stop() {
        log.info("stop() {}", wa);
        _running.set(false);
        if (wa != null) {
            wa.stop();
        }
    }

    public void start() {
        log.info("start() {}", wa);
        if (initialized) {
            _running.set(true);
            if (wa != null) {
                wa.start();
            }
            // The pool runs this object's run loop; the listener only logs when that loop's future
            // completes.
            monitor = _tp.submit(this);
            monitor.addListener(new Runnable() {
                @Override
                public void run() {
                    log.info("Work Agent Service shutdown");

                }
            }, MoreExecutors.sameThreadExecutor());
        } else {
            throw new IllegalStateException("not initialized");
        }
    }

    private Config parseConfig(Map<String, Object> props) {
        // Configurable backs each Config getter with the matching property, returned as a String.
        Config config = Configurable.createConfigurable(Config.class, props);
        Preconditions.checkNotNull(config, "config");
        Preconditions.checkNotNull(config.workagentimpl(), "workagentimpl");
        return config;
    }

    private String dumpConfig(Config config) {
        StringBuilder buf = new StringBuilder();
        buf.append("Config ");
        buf.append(" workagentimpl: "); buf.append(config.workagentimpl());
        buf.append(" pollinginterval: "); buf.append(config.pollinginterval());
        buf.append(" throttleinterval: "); buf.append(config.throttleinterval());
        buf.append(" transactional: "); buf.append(config.transactional());
        buf.append(" osgiservice: "); buf.append(config.osgiservice());
        buf.append(" ordered: "); buf.append(config.ordered());
        buf.append(" stoponerror: "); buf.append(config.stoponerror());
        return buf.toString();
    }

    /**
     * Class.forName initializes the class; newInstance needs an accessible no-argument
     * constructor, and any of the three checked failures is logged and rethrown as
     * WorkAgentException.
     */
    private static <T> T loadClass(String clazz, ClassLoader cl) {
        log.info("loading class using CL: {}", cl);
        WorkAgentException wae = null;
        try {
            Class<?> clazzClz = Class.forName(clazz, true, cl);
            return (T)clazzClz.cast(clazzClz.newInstance());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            wae = new WorkAgentException(e);
            log.error("Unable to load class: " + clazz, wae);
            throw wae;
        }
    }

    private static int getpollinterval(Config config) {
        // Null or empty gives 60 seconds; "30" gives 30.
        if (config.pollinginterval() == null || "".equals(config.pollinginterval())) {
            return 60;
        } else {
            return Integer.parseInt(config.pollinginterval());
        }
    }

    private static int getthrottleinterval(Config config) {
        if (config.throttleinterval() == null || "".equals(config.throttleinterval())) {
            return 60;
        } else {
            return Integer.parseInt(config.throttleinterval());
        }
    }

    private boolean gettransactional(Config config) {
        // Boolean.parseBoolean is case-insensitive for "true"; any other text, such as "yes",
        // gives false.
        if (config.transactional() == null || "".equals(config.transactional())) {
            return false;
        } else {
            return Boolean.parseBoolean(config.transactional());
        }
    }

    private boolean getosgiservice(Config config) {
        if (config.osgiservice() == null || "".equals(config.osgiservice())) {
            return false;
        } else {
            return Boolean.parseBoolean(config.osgiservice());
        }
    }

    private boolean getordered(Config config) {
        if (config.ordered() == null || "".equals(config.ordered())) {
            return false;
        } else {
            return Boolean.parseBoolean(config.ordered());
        }
    }

    private String getthreadpool(Config config) {
        if (config.threadpool() == null || "".equals(config.threadpool())) {
            log.warn("reverting to default thread pool");
            return "gw_default";
        } else {
            return config.threadpool();
        }
    }

    private boolean getstoponerror(Config config) {
        // Unlike the other flags, an unset stoponerror defaults to true.
        if (config.stoponerror() == null || "".equals(config.stoponerror())) {
            log.warn("stop on error not set, defaulting to true");
            return true;
        } else {
            return Boolean.parseBoolean(config.stoponerror());
        }
    }

    /**
     * First matches an already bound pool by name; failing that, asks Config Admin to configure a
     * ThreadPool from the agent's properties.
     */
    private void initThreadPool(String name, Map<String, Object> _p) {

        _tp = null;
        for (ThreadPool tp : _wm) {
            if (name.equals(tp.name())) {
                _tp = ExecutorDelegator.wrapExecutor(tp);
                break;
            }
        }
        if (_tp == null) {
            // Any failure inside this block, including the two IllegalStateExceptions thrown here,
            // is wrapped in ConfigurationException after initialized is cleared.
            try {
                ConfigAdmin cm = (ConfigAdmin)OSGiUtils.lookupService(ConfigAdmin.class.getName());
                if (cm == null) {
                    throw new IllegalStateException("Unable to find Config Admin service");
                }

                Map<String, Object> props = augment(_p);
                ThreadPool tp = (ThreadPool)cm.configureService(ThreadPool.class, props, 60000L);
                log.info("tp: {}", tp);
                if (tp == null) {
                    IllegalStateException ise = new IllegalStateException("Unable to find Execution Service " + printProps(props));
                    throw ise;
                } else {
                    _tp = ExecutorDelegator.wrapExecutor(tp);
                }
            } catch (Exception e) {
                initialized = false;
                ConfigurationException ce = new ConfigurationException("Initialization failed", e);
                log.error("ConfigurationException", ce);
                throw ce;
            }
        }
        Preconditions.checkNotNull(_tp, "Execution Service not initialized");
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> augment(Map<? extends Object, ? extends Object> p) {
        Map<String, Object> _p = new HashMap<String, Object>();
        for (Map.Entry<? extends Object, ? extends Object> e : p.entrySet()) {
            _p.put(String.valueOf(e.getKey()), e.getValue());
        }
        _p.put("component.name", ThreadPool.class.getName());
        return _p;
    }

    @Override
    public void run() {
        log.info("Work Agent {} started", wa);
        while (_running.get() && !Thread.currentThread().isInterrupted()) {
            log.info("{} poll()", wa);
            poll();
        }
        log.info("Work Agent {} stopped", wa);
    }

    /**
     * Performs one pass: fetch a dataset, run or schedule each item, arrange for the dataset to be
     * closed, then wait out the intervals.
     */
    private void poll() {
        log.debug("polling");
        // Deadlines are absolute times in milliseconds; with poll 60 and throttle 60, pollMax is
        // start plus 60000 and throttleMax start plus 120000.
        final long pollMax = System.currentTimeMillis() + pollInterval * 1000;
        final long throttleMax = pollMax + throttleInterval * 1000;
        WorkDataSet ds = null;
        try {
            // A new processor is created for every pass and shared by all items in that pass.
            final WorkSetProcessor p = f.createWorkProcessor(); // factory
            ds = p.getInbound().findWork(); // source
            // This return skips the sleeps below, so run polls again at once.
            if (ds == null) {
                log.debug("dataset empty");
                return;
            }
            if (ds.hasNext()) {
                log.debug("dataset {}", ds);
            }
            List<ListenableFuture<?>> scheduled = new ArrayList<ListenableFuture<?>>();
            while (ds.hasNext()) {
                // Checked before each item so a stop mid-pass leaves the remaining items
                // unscheduled.
                if (_running.get()) {
                    scheduleWork(ds, p, scheduled);
                } else {
                    break;
                }
            }
            // close the resultset after all of the items have been processed, at once if ordered.
            if (ordered && ds != null) {
                ds.close();
            } else {
                // unordered: once every item that the pool took has run
                final WorkDataSet set = ds;
                // successfulAsList completes once every future has finished, whether it succeeded
                // or failed, so the dataset closes even when items fail; with no scheduled futures
                // it closes immediately.
                Futures.successfulAsList(scheduled).addListener(new Runnable() {
                    @Override
                    public void run() {
                        set.close();
                    }
                }, MoreExecutors.sameThreadExecutor());
            }
        } catch (Throwable t) {
            // With stoponerror, stop clears _running so run exits after this pass still sleeps;
            // otherwise the next pass starts as usual.
            if (stoponerror) {
                log.error("Exception caught polling, stopping agent", t);
                stop();
            } else {
                log.error("Exception caught polling, stoponerror=false", t);
            }
        }
        // make sure the thread sleeps
        if (System.currentTimeMillis() < pollMax) {
            // If work took 10 seconds of a 60-second poll interval, this waits about 50 seconds
            // and the throttle wait adds 60 more.
            log.debug("poll wait: {} s", ((pollMax-System.currentTimeMillis())/1000.0));
            sleep(pollMax - System.currentTimeMillis());
        }
        // When work overran pollMax, e.g. 70 seconds with poll 60 and throttle 60, only this wait
        // runs, about 50 seconds.
        if (System.currentTimeMillis() < throttleMax) {
            log.debug("throttle wait: {} s", ((throttleMax-System.currentTimeMillis())/1000.0));
            sleep(throttleMax - System.currentTimeMillis());
        }
    }

    private void scheduleWork(WorkDataSet ds, WorkSetProcessor processor, List<ListenableFuture<?>> scheduled) {
        // Errors from one item are logged and swallowed here so the loop moves on to the next
        // item; in ordered mode this includes the WorkAgentException an adapter throws.
        try {
            Runnable task = createWorkAdapter(transactional, ds, processor);
            if (ordered) {
                // run ordered tasks inline on the polling thread
                task.run();
            } else {
                // multiple threads working
                ListenableFuture<?> f = _tp.submit(new ContextAwareWork(_tp.getID(), task));
                // Collected so poll can close the dataset only after every submitted item has
                // finished.
                scheduled.add(f);
            }
        } catch (Throwable t) {
            log.error("Error processing work", t);
        }
    }

    private Runnable createWorkAdapter(boolean tx, WorkDataSet ds, WorkSetProcessor processor) {
        // The context and data are taken from the dataset now, on the polling thread, before any
        // pool thread runs the task.
        WorkData work = ds.getData();
        log.debug("scheduling work {}", work);
        Runnable task;
        if (tx) {
            task = new TransactionalWorkAdapter(ds.getContext(), processor, work);
            // In ordered mode the item with nothing after it is wrapped so the dataset is closed
            // right after it runs.
            if (ordered && !ds.hasNext())
                task = new LastWorkItem(ds, task);
        } else {
            task = new WorkAdapter(ds.getContext(), processor, work);
            if (ordered && !ds.hasNext())
                task = new LastWorkItem(ds, task);
        }
        return task;
    }

    /**
     * Wraps a task submitted to the pool so the pool's identifier is logged on the thread that
     * runs it.
     */
    private static class ContextAwareWork implements Runnable {
        final Runnable _work;
        final UUID _uid;

        ContextAwareWork(UUID uid, Runnable work) {
            _uid = uid;
            _work = work;
        }

        @Override
        public void run() {
            log.debug("tp_uuid: {}", _uid);
            _work.run();
        }
    }

    /**
     * Runs the wrapped last task and then closes the dataset; the callback methods also close it,
     * logging the error on failure.
     */
    private static class LastWorkItem implements Runnable, FutureCallback<Object> {
        Runnable _work;
        WorkDataSet _ds;

        LastWorkItem(WorkDataSet ds, Runnable work) {
            _work = work;
            _ds = ds;
        }

        @Override
        public void run() {
            log.debug("last: " + _work);
            // If the task throws, the close below is skipped and the exception reaches
            // scheduleWork.
            _work.run();
            _ds.close();
        }

        @Override
        public void onSuccess(Object result) {
            _ds.close();

        }

        @Override
        public void onFailure(Throwable t) {
            log.error("lastwork", t);
            _ds.close();

        }
    }

    /**
     * Non-transactional item task; all three parts must be non-null at construction, and any
     * exception from processing is logged and rethrown as WorkAgentException.
     */
    private static class WorkAdapter implements Runnable {
        WorkContext _ctx;
        WorkData _data;
        WorkSetProcessor _work;

        private WorkAdapter(WorkContext context, WorkSetProcessor work, WorkData data) {
            _work = work;
            _ctx = context;
            _data = data;
            Preconditions.checkNotNull(_work, "Work cannot be null");
            Preconditions.checkNotNull(_ctx, "Context cannot be null");
            Preconditions.checkNotNull(_data, "Data cannot be null");
        }

        @Override
        public void run() {
            try {
                _work.process(_ctx, _data);
            } catch (Exception e) {
                log.error("work", e);
                throw new WorkAgentException(e);
            }
        }
    }

    /**
     * Requires the processor to be a TransactionalWorkSetProcessor and the context a TxContext;
     * otherwise the casts throw ClassCastException, and null values fail the checks below.
     */
    private static class TransactionalWorkAdapter implements Runnable {
        TxContext _ctx;
        WorkData _data;
        TransactionalWorkSetProcessor _work;

        private TransactionalWorkAdapter(WorkContext context, WorkSetProcessor work, WorkData data) {
            TransactionalWorkSetProcessor work2 = TransactionalWorkSetProcessor.class.cast(work);
            TxContext ctx = TxContext.class.cast(context);
            _work = work2;
            _ctx = ctx;
            _data = data;
            Preconditions.checkNotNull(_work, "Work cannot be null");
            Preconditions.checkNotNull(_data, "Data cannot be null");
            Preconditions.checkNotNull(_ctx, "Context cannot be null");
        }

        @Override
        public void run() {
            try {
                // begin may return a different context, which is then used for process, commit and
                // any rollback.
                _ctx = _work.begin(_ctx);
                _work.process(_ctx, _data);
                _work.commit(_ctx);
            } catch (Exception e) {
                log.error("txwork", e);
                // A failure in process or commit rolls back with the latest context before the
                // error is rethrown.
                _work.rollback(_ctx);
                throw new WorkAgentException(e);
            }
        }
    }

    private static void sleep(long time) {
        try {
            // Negative times come from deadlines that passed between the caller's check and this
            // call, and are skipped because Thread.sleep rejects them.
            if (time < 0)
                return;
            log.debug("sleeping interval {}", time);
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // keep the interrupt: the polling loop ends on it
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Formats the map as {a=1, b=2}, or {} when empty, for log lines.
     */
    private static String printProps(Map<String, Object> map) {
        Iterator<Map.Entry<String, Object>> i = map.entrySet().iterator();
        if (!i.hasNext())
            return "{}";

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (;;) {
            Map.Entry<String, Object> e = i.next();
            String key = e.getKey();
            Object value = e.getValue();
            sb.append(key);
            sb.append('=');
            sb.append(value);
            if (!i.hasNext())
                return sb.append('}').toString();
            sb.append(',').append(' ');
        }
    }

}
