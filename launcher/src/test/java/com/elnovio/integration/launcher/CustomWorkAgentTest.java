/*
 * Runs the launcher end to end with two custom work agents, one for Java and one for Gosu. Each is
 * named by class in the configuration. Both tests expect "a" and then "b" to reach the host's
 * Recorder handler. The static queues are cleared before each test.
 */
package com.elnovio.integration.launcher;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class CustomWorkAgentTest {

  @Before
  public void clear() {
    // Both queues are static and outlive a test, so values left over from an earlier test would
    // shift what poll returns here.
    TestWorkAgent.events.clear();
    FileIntegrationTest.Recorder.received.clear();
  }

  @Test
  public void aCustomJavaAgentsItemsReachTheHostsHandler() throws Exception {
    // try-with-resources closes the launcher, which stops the work agent and the framework even
    // when an assertion fails.
    try (Launcher launcher = Launcher.start(TestWorkAgent.config(
        "osgiservice", "true",
        "workagentimpl", "com.elnovio.integration.inbound.custom.CustomJavaInboundIntegration",
        "gw.inbound.integration.custom.java.work.agent", TestWorkAgent.class.getName(),
        "ordered", "true",
        "handler", FileIntegrationTest.Recorder.class.getName()))) {
      // poll returns null after 30 seconds, so a missing item fails the assertion instead of
      // hanging the test.
      assertEquals("a", FileIntegrationTest.Recorder.received.poll(30, TimeUnit.SECONDS));
      assertEquals("b", FileIntegrationTest.Recorder.received.poll(30, TimeUnit.SECONDS));
    }
  }

  @Test
  public void aCustomGosuAgentRunsThroughTheBridgeAndItsItemsReachTheHostsHandler() throws Exception {
    try (Launcher launcher = Launcher.start(TestWorkAgent.config(
        "osgiservice", "true",
        "workagentimpl", "com.elnovio.integration.inbound.custom.CustomGosuInboundIntegration",
        "gw.inbound.integration.custom.gosu.work.agent", TestWorkAgent.class.getName(),
        "ordered", "true",
        "handler", FileIntegrationTest.Recorder.class.getName()))) {
      assertEquals("a", FileIntegrationTest.Recorder.received.poll(30, TimeUnit.SECONDS));
      assertEquals("b", FileIntegrationTest.Recorder.received.poll(30, TimeUnit.SECONDS));
    }
  }
}
