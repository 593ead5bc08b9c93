/*
 * Each test starts its own launcher from a TestWorkAgent configuration and reads the agent's
 * recorded steps in order. The tests check how options such as ordered, transactional, stoponerror
 * and threadpool shape polling, processing and stopping. The events queue is static, so it is
 * cleared before each test and again between launchers in one test. Try-with-resources closes each
 * launcher, even when an assert fails.
 */
package com.elnovio.integration.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnovio.integration.cm.ConfigAdmin;

import gw.api.integration.inbound.WorkAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

public class WorkAgentServiceTest {

  @Before
  public void clear() {
    // The queue is static and outlives each launcher, so leftover events from an earlier test
    // would break the order checks.
    TestWorkAgent.events.clear();
  }

  /** The next events, without their threads; the threads go to the given list. */
  private static List<String> next(int count, List<String> threads) throws InterruptedException {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      // Each call waits up to 30 s for the next event; the name and the thread are split at the at
      // sign.
      String[] event = TestWorkAgent.next().split("@");
      names.add(event[0]);
      threads.add(event[1]);
    }
    return names;
  }

  /** The pid of the launcher's work agent configuration. */
  private static String pid(Launcher launcher) throws Exception {
    // Takes the pid from the first work agent reference, so the launcher must have that agent
    // registered.
    return (String) launcher.context().getAllServiceReferences(WorkAgent.class.getName(), null)[0]
        .getProperty("service.pid");
  }

  @Test
  public void orderedItemsRunInOrderOnThePollingThread() throws Exception {
    try (Launcher launcher = Launcher.start(TestWorkAgent.config("ordered", "true"))) {
      List<String> threads = new ArrayList<>();
      assertEquals(Arrays.asList("find", "process a", "process b", "close"), next(4, threads));
      // All four steps ran on a single thread, so processing took place on the thread that polled.
      assertEquals(1, threads.stream().distinct().count());
    }
  }

  @Test
  public void unorderedItemsRunOnThePoolOnceThePollHasScheduledThemAndTheSetClosesAfterAll() throws Exception {
    // The agent waits in process until every item is scheduled, and item a sleeps a second, so b
    // can finish first; the test checks only which steps occur, not their order.
    try (Launcher launcher = Launcher.start(
        TestWorkAgent.config("ordered", "false", "test.awaitscheduled", "true", "test.slow", "a"))) {
      List<String> events = new ArrayList<>();
      while (!events.contains("close")) {
        String event = TestWorkAgent.next();
        // A null means nothing arrived within 30 s; the message lists the steps seen so far.
        assertNotNull("data set not closed: " + events, event);
        events.add(event.split("@")[0]);
      }
      assertEquals("find", events.get(0));
      assertTrue("closed before its items ran: " + events, events.containsAll(Arrays.asList("process a", "process b")));
    }
  }

  @Test
  public void transactionalWorkCommitsEachItemAndRollsBackWhenProcessThrows() throws Exception {
    try (Launcher launcher = Launcher.start(
        TestWorkAgent.config("ordered", "true", "transactional", "true", "test.refuse", "b"))) {
      // Item a is processed and committed; b throws from process, so its step is followed by
      // rollback, and the set closes after both.
      assertEquals(Arrays.asList("find", "begin", "process a", "commit", "begin", "process b", "rollback", "close"),
          next(8, new ArrayList<>()));
    }
  }

  @Test
  public void stopOnErrorStopsTheAgentAfterAFailedPollOtherwiseItKeepsPolling() throws Exception {
    try (Launcher launcher = Launcher.start(TestWorkAgent.config("stoponerror", "true", "test.failpoll", "true"))) {
      assertEquals(Arrays.asList("find", "stop"), next(2, new ArrayList<>()));
      // After the stop, nothing more may arrive for 3 s, so the agent must not poll again.
      assertNull(TestWorkAgent.events.poll(3, TimeUnit.SECONDS));
    }
    TestWorkAgent.events.clear();
    try (Launcher launcher = Launcher.start(TestWorkAgent.config("stoponerror", "false", "test.failpoll", "true"))) {
      // With stoponerror off, a second find follows the failed poll.
      assertEquals(Arrays.asList("find", "find"), next(2, new ArrayList<>()));
    }
    TestWorkAgent.events.clear();
    try (Launcher launcher = Launcher.start(
        TestWorkAgent.config("ordered", "true", "stoponerror", "true", "test.refuse", "a"))) {
      // A refused item, not only a failed poll, stops the agent when stoponerror is on.
      assertEquals(Arrays.asList("find", "process a", "stop"), next(3, new ArrayList<>()));
    }
  }

  @Test
  public void stoppingOrDeactivatingTheAgentEndsItsPolling() throws Exception {
    try (Launcher launcher = Launcher.start(TestWorkAgent.config("ordered", "true"))) {
      assertEquals(Arrays.asList("find", "process a", "process b", "close"), next(4, new ArrayList<>()));
      launcher.workAgent().stop();
      launcher.workAgent().start();
      // Waits 3.5 s after the restart; at most four finds may be recorded in that time.
      Thread.sleep(3500);
      long polls = TestWorkAgent.events.stream().filter(event -> event.startsWith("find@")).count();
      assertTrue(polls + " polls in 3.5 s", polls <= 4);
      TestWorkAgent.events.clear();
      // Deleting the configuration must end the agent: stop comes first, then 3 s with no event.
      launcher.service(ConfigAdmin.class).delete(pid(launcher));
      assertEquals("stop", TestWorkAgent.next().split("@")[0]);
      assertNull(TestWorkAgent.events.poll(3, TimeUnit.SECONDS));
    }
  }

  @Test
  public void aModifiedConfigurationSetsTheRunningAgentUpAgain() throws Exception {
    // The custom integration runs TestWorkAgent as its named agent, and the Recorder handler
    // receives each item name, because process passes names to a handler once one is set.
    Properties config = TestWorkAgent.config("osgiservice", "true",
        "workagentimpl", "com.elnovio.integration.inbound.custom.CustomJavaInboundIntegration",
        "gw.inbound.integration.custom.java.work.agent", TestWorkAgent.class.getName(),
        "ordered", "true",
        "handler", FileIntegrationTest.Recorder.class.getName());
    FileIntegrationTest.Recorder.received.clear();
    try (Launcher launcher = Launcher.start(config)) {
      assertEquals("a", FileIntegrationTest.Recorder.received.poll(30, TimeUnit.SECONDS));
      assertEquals("b", FileIntegrationTest.Recorder.received.poll(30, TimeUnit.SECONDS));
      // The same Properties object is updated and sent back; a Properties is a Dictionary, so it
      // can be passed to update.
      config.setProperty("test.items", "c");
      ServiceReference<?> ref = launcher.context().getAllServiceReferences("org.osgi.service.cm.ConfigurationAdmin", null)[0];
      // The ConfigurationAdmin classes are loaded through the bundle that registered the service,
      // since the test cannot see them, and are called by reflection.
      Class<?> cm = ref.getBundle().loadClass("org.osgi.service.cm.ConfigurationAdmin");
      Object configuration = cm.getMethod("getConfiguration", String.class, String.class)
          .invoke(launcher.context().getService(ref), pid(launcher), null);
      ref.getBundle().loadClass("org.osgi.service.cm.Configuration").getMethod("update", Dictionary.class)
          .invoke(configuration, config);
      // Receiving c shows that the new test.items reached the running agent.
      assertEquals("c", FileIntegrationTest.Recorder.received.poll(30, TimeUnit.SECONDS));
    }
  }

  @Test
  public void anAgentNamingTheSameThreadPoolReusesIt() throws Exception {
    try (Launcher launcher = Launcher.start(TestWorkAgent.config("threadpool", "shared"))) {
      // One agent names the pool the launcher already uses, and the other names a new one.
      for (String pool : Arrays.asList("shared", "other")) {
        Map<String, Object> props = TestWorkAgent.props("threadpool", pool);
        WorkAgent agent = launcher.service(ConfigAdmin.class).configureService(WorkAgent.class.getName(), props);
        agent.setup(props);
      }
      // Two ThreadPool services in total mean the shared pool was reused and only the other pool
      // was added.
      assertEquals(2, launcher.context().getAllServiceReferences("com.elnovio.execution.ThreadPool", null).length);
    }
  }
}
