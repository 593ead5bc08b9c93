/*
 * A work agent whose behaviour comes from the test keys in the map given to setup; config and
 * props build that map for the launcher tests. Each Processor made by factory is an inner instance
 * and shares the agent's state: _found lets only the first poll return items, and _scheduled opens
 * once the item set runs out. Every step goes into the static events queue as name@thread, and
 * tests read it back through next.
 */
package com.elnovio.integration.launcher;

import gw.api.integration.inbound.Factory;
import gw.api.integration.inbound.WorkAgent;
import gw.api.integration.inbound.work.Handler;
import gw.api.integration.inbound.work.Inbound;
import gw.api.integration.inbound.work.TransactionalWorkSetProcessor;
import gw.api.integration.inbound.work.TxContext;
import gw.api.integration.inbound.work.WorkContext;
import gw.api.integration.inbound.work.WorkData;
import gw.api.integration.inbound.work.WorkDataSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A work agent of the tests' own. Its first poll yields the items named by test.items (later polls
 * find nothing, or fail with test.failpoll); the item named by test.refuse fails. Without a handler it
 * records what it processes; with test.awaitscheduled, processing waits until the poll has scheduled
 * every item, and the item named by test.slow takes a second. It records each step, with its thread,
 * in {@link #events}.
 */
public class TestWorkAgent implements WorkAgent {

  /**
   * Static, so agents in every launcher write to one unbounded queue; tests clear it before they
   * read.
   */
  static final BlockingQueue<String> events = new LinkedBlockingQueue<>();

  /**
   * Shared by all processors of this agent; getAndSet in findWork makes only the first poll return
   * items.
   */
  private final AtomicBoolean _found = new AtomicBoolean();
  /**
   * Opened once, when the item set reports no more items; later awaits return at once.
   */
  private final CountDownLatch _scheduled = new CountDownLatch(1);
  /**
   * Set by setup and read while polling and processing, so setup must come before the first poll.
   */
  private Map<String, Object> _props;
  /**
   * When null, processing records the item instead of passing its name to the handler.
   */
  private Handler _h;

  /** A work agent configuration: the defaults, then the given keys and values. */
  static Properties config(String... keyValues) {
    Properties config = new Properties();
    config.setProperty("workagentimpl", TestWorkAgent.class.getName());
    config.setProperty("pollinginterval", "1");
    config.setProperty("throttleinterval", "0");
    config.setProperty("threadpool", "test");
    config.setProperty("traceabilityidcreationpoint", "INBOUND_INTEGRATION");
    config.setProperty("test.items", "a,b");
    // Pairs are applied after the defaults and replace them; config("test.items", "c") makes the
    // only item c. Keys and values must come in pairs.
    for (int i = 0; i < keyValues.length; i += 2) {
      config.setProperty(keyValues[i], keyValues[i + 1]);
    }
    return config;
  }

  /** The same configuration, as the map ConfigAdmin and setup take. */
  static Map<String, Object> props(String... keyValues) {
    Properties config = config(keyValues);
    Map<String, Object> props = new HashMap<>();
    // Copies each key with its String value, so a caller that reads back gets the same text that
    // config set.
    config.stringPropertyNames().forEach(key -> props.put(key, config.getProperty(key)));
    return props;
  }

  static String next() throws InterruptedException {
    // Returns null when no event arrives within 30 s, and tests treat that as a missing step.
    return events.poll(30, TimeUnit.SECONDS);
  }

  private static void record(String event) {
    // The text after the at sign is the thread's name, and the tests split on it.
    events.add(event + "@" + Thread.currentThread().getName());
  }

  @Override
  public void setup(Map<String, Object> props) {
    _props = props;
  }

  @Override
  public void teardown() {
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {
    // Only stop is recorded, so tests can see when the agent stops; start and teardown leave no
    // trace.
    record("stop");
  }

  @Override
  public boolean transactional() {
    return true;
  }

  @Override
  public void setHandler(Handler handler) {
    _h = handler;
  }

  @Override
  public Factory factory() {
    // Each call makes a new Processor bound to this agent, so every processor shares its state.
    return Processor::new;
  }

  static class Item implements WorkData {
    final String _name;

    Item(String name) {
      _name = name;
    }
  }

  /**
   * Serves as the processor, its own Inbound, and the context handed along with each item.
   */
  class Processor implements TransactionalWorkSetProcessor, Inbound, TxContext {

    @Override
    public Inbound getInbound() {
      return this;
    }

    @Override
    public WorkDataSet findWork() {
      record("find");
      // An absent key becomes "null", and parseBoolean gives false, so only the value true makes
      // the poll fail.
      if (Boolean.parseBoolean(String.valueOf(_props.get("test.failpoll")))) {
        throw new IllegalStateException("poll failed");
      }
      if (_found.getAndSet(true)) {
        return null;
      }
      // The default "a,b" gives the items a and then b.
      Iterator<String> items = Arrays.asList(String.valueOf(_props.get("test.items")).split(",")).iterator();
      return new WorkDataSet() {
        @Override
        public boolean hasNext() {
          // Runs the first time the consumer finds no item left, that is, once every item has been
          // taken for scheduling.
          if (!items.hasNext()) {
            _scheduled.countDown();
          }
          return items.hasNext();
        }

        @Override
        public WorkData getData() {
          return new Item(items.next());
        }

        @Override
        public WorkContext getContext() {
          return Processor.this;
        }

        @Override
        public void close() {
          record("close");
        }
      };
    }

    @Override
    public void process(WorkContext context, WorkData data) {
      String name = ((Item) data)._name;
      try {
        // Any value of test.awaitscheduled turns this on, since only the key's presence is
        // checked; after 30 s without the latch the item fails.
        if (_props.containsKey("test.awaitscheduled") && !_scheduled.await(30, TimeUnit.SECONDS)) {
          throw new IllegalStateException("items not scheduled");
        }
        // The slow item sleeps one second, giving other items time to finish before it does.
        if (name.equals(_props.get("test.slow"))) {
          Thread.sleep(1000);
        }
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
      if (_h != null) {
        _h.process(name);
      } else {
        record("process " + name);
      }
      // The refusal comes after the item is handled, so a refused item still shows up as processed
      // before the rollback.
      if (name.equals(_props.get("test.refuse"))) {
        throw new IllegalStateException("refused " + name);
      }
    }

    @Override
    public TxContext begin(TxContext context) {
      record("begin");
      return context;
    }

    @Override
    public void commit(TxContext context) {
      record("commit");
    }

    @Override
    public void rollback(TxContext context) {
      record("rollback");
    }

    @Override
    public boolean isRollback() {
      // Never marks the work for rollback, and setRollbackOnly does nothing.
      return false;
    }

    @Override
    public void setRollbackOnly() {
    }
  }
}
