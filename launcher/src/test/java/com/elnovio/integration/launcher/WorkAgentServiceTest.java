package com.elnovio.integration.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.elnovio.integration.cm.ConfigAdmin;

import gw.api.integration.inbound.WorkAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class WorkAgentServiceTest {

  @Before
  public void clear() {
    TestWorkAgent.events.clear();
  }

  /** The next events, without their threads; the threads go to the given list. */
  private static List<String> next(int count, List<String> threads) throws InterruptedException {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      String[] event = TestWorkAgent.next().split("@");
      names.add(event[0]);
      threads.add(event[1]);
    }
    return names;
  }

  @Test
  public void orderedItemsRunInOrderOnThePollingThread() throws Exception {
    try (Launcher launcher = Launcher.start(TestWorkAgent.config("ordered", "true"))) {
      List<String> threads = new ArrayList<>();
      assertEquals(Arrays.asList("find", "process a", "process b", "close"), next(4, threads));
      assertEquals(1, threads.stream().distinct().count());
    }
  }

  @Test
  public void unorderedItemsRunOnThePoolOnceThePollHasScheduledThem() throws Exception {
    try (Launcher launcher = Launcher.start(TestWorkAgent.config("ordered", "false", "test.awaitscheduled", "true"))) {
      List<String> events = new ArrayList<>();
      while (!events.containsAll(Arrays.asList("process a", "process b"))) {
        String event = TestWorkAgent.next();
        assertNotNull("items not processed: " + events, event);
        events.add(event.split("@")[0]);
      }
      assertEquals("find", events.get(0));
    }
  }

  @Test
  public void transactionalWorkCommitsEachItemAndRollsBackWhenProcessThrows() throws Exception {
    try (Launcher launcher = Launcher.start(
        TestWorkAgent.config("ordered", "true", "transactional", "true", "test.refuse", "b"))) {
      assertEquals(Arrays.asList("find", "begin", "process a", "commit", "begin", "process b", "rollback", "close"),
          next(8, new ArrayList<>()));
    }
  }

  @Test
  public void stopOnErrorStopsTheAgentAfterAFailedPollOtherwiseItKeepsPolling() throws Exception {
    try (Launcher launcher = Launcher.start(TestWorkAgent.config("stoponerror", "true", "test.failpoll", "true"))) {
      assertEquals(Arrays.asList("find", "stop"), next(2, new ArrayList<>()));
      assertNull(TestWorkAgent.events.poll(3, TimeUnit.SECONDS));
    }
    TestWorkAgent.events.clear();
    try (Launcher launcher = Launcher.start(TestWorkAgent.config("stoponerror", "false", "test.failpoll", "true"))) {
      assertEquals(Arrays.asList("find", "find"), next(2, new ArrayList<>()));
    }
  }

  @Test
  public void anAgentNamingTheSameThreadPoolReusesIt() throws Exception {
    try (Launcher launcher = Launcher.start(TestWorkAgent.config("threadpool", "shared"))) {
      for (String pool : Arrays.asList("shared", "other")) {
        Map<String, Object> props = TestWorkAgent.props("threadpool", pool);
        WorkAgent agent = launcher.service(ConfigAdmin.class).configureService(WorkAgent.class.getName(), props);
        agent.setup(props);
      }
      assertEquals(2, launcher.context().getAllServiceReferences("com.elnovio.execution.ThreadPool", null).length);
    }
  }
}
