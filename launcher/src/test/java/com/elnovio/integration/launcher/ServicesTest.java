/*
 * Starts one launcher for the whole class and checks the services its bundles offer: ConfigAdmin,
 * a JNDI context, Environment and a service lookup utility. A listener hook registered at start
 * fills the shared listeners set, so tests can count service listeners whose filter names a pid or
 * interface and check that a lookup left none behind. Services whose interface the test cannot
 * load are reached through call, by reflection. All tests share one framework, so a service one
 * test registers, such as the Handler, stays registered for the tests that run after it.
 */
package com.elnovio.integration.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elnovio.integration.cm.ConfigAdmin;
import com.elnovio.integration.runtime.Environment;

import gw.api.integration.inbound.WorkAgent;
import gw.api.integration.inbound.work.Handler;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Queue;
import javax.jms.Topic;
import javax.naming.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.hooks.service.ListenerHook;

/** The program's services, as the host finds them in the launcher's framework. */
public class ServicesTest {

  /**
   * Created in startFramework and closed in stopFramework, so every test in the class uses the
   * same framework.
   */
  private static Launcher launcher;

  /** The framework's service listeners, as a listener hook sees them come and go. */
  private static final Set<ListenerHook.ListenerInfo> listeners = ConcurrentHashMap.newKeySet();

  @BeforeClass
  public static void startFramework() throws Exception {
    launcher = new Launcher();
    // By the OSGi listener hook rules, the framework reports listeners that existed before the
    // hook as well as later ones, so the set tracks every current listener.
    launcher.context().registerService(ListenerHook.class, new ListenerHook() {
      @Override
      public void added(Collection<ListenerHook.ListenerInfo> added) {
        listeners.addAll(added);
      }

      @Override
      public void removed(Collection<ListenerHook.ListenerInfo> removed) {
        listeners.removeAll(removed);
      }
    }, null);
  }

  /** How many service listeners have a filter naming the given text. */
  private static long listening(String text) {
    // String.valueOf turns a null filter into the text "null", so a listener without a filter is
    // counted only when text occurs in "null".
    return listeners.stream().filter(l -> String.valueOf(l.getFilter()).contains(text)).count();
  }

  @AfterClass
  public static void stopFramework() {
    launcher.close();
  }

  /** Calls a method of a service whose interface the bundle keeps to itself. */
  private static Object call(String intf, String method, Class<?> type, Object... args) throws Exception {
    // getAllServiceReferences skips the class space check, which lets the test reach a service
    // whose interface class it cannot load; the first reference is used.
    Object service = launcher.context().getService(launcher.context().getAllServiceReferences(intf, null)[0]);
    // The method is found on the service object's class and must be public and take a String
    // followed by type; exceptions it throws come back wrapped in InvocationTargetException.
    return service.getClass().getMethod(method, String.class, type).invoke(service, args);
  }

  @Test
  public void configAdminConfiguresFindsAndDeletesAComponent() throws Exception {
    ConfigAdmin cm = launcher.service(ConfigAdmin.class);
    String pid = cm.configure(WorkAgent.class.getName(), TestWorkAgent.props());
    assertNotNull(cm.getConfiguredService(pid, WorkAgent.class.getName()));
    // Zero here shows that finding the configured service left no listener filtering on its pid.
    assertEquals(0, listening(pid));
    cm.delete(pid);
    // The component is removed by the framework after delete returns, so the test polls every 100
    // ms and gives up after 30 s.
    long end = System.currentTimeMillis() + 30000;
    while (launcher.context().getServiceReferences(WorkAgent.class.getName(), "(service.pid=" + pid + ")") != null) {
      assertTrue("component not ended", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
    assertNull(cm.getConfiguredService(pid, WorkAgent.class.getName(), 200));
    // Deleting a pid that is already deleted must not throw.
    cm.delete(pid);
  }

  @Test
  public void jndiContextLooksUpTheHostsNamesAndEachEnvironmentsOwnWithoutLoggingCredentials() throws Exception {
    Object topic = call("com.elnovio.integration.jndi.JNDIContext", "lookup", boolean.class, "jms/topic", false);
    assertEquals("topic", ((Topic) topic).getTopicName());
    // An unknown name yields null rather than an exception.
    assertNull(call("com.elnovio.integration.jndi.JNDIContext", "lookup", boolean.class, "jms/none", false));
    try (LogCapture log = new LogCapture()) {
      // Both environments bind the same name to different queues, so each lookup must resolve
      // through its own environment and not through one left by an earlier lookup.
      for (String queue : new String[] {"first", "second"}) {
        Map<String, String> env = new HashMap<>();
        env.put("queue.jms/queue", queue);
        env.put(Context.SECURITY_CREDENTIALS, "secret");
        Object found = call("com.elnovio.integration.jndi.JNDIContext", "lookup", Map.class, "jms/queue", env);
        assertEquals(queue, ((Queue) found).getQueueName());
      }
      assertTrue(log.text().contains("getContext("));
      // The log must show the getContext call but never the credential value put in the
      // environment.
      assertFalse(log.text().contains("secret"));
    }
  }

  @Test
  public void environmentCallsInTheHostsLoaderAndIsUnmanaged() throws Exception {
    Environment env = launcher.service(Environment.class);
    // An empty loader that differs from every other loader, so the asserts can tell loaders apart.
    ClassLoader other = new URLClassLoader(new URL[0]);
    Thread.currentThread().setContextClassLoader(other);
    try {
      assertSame(Environment.class.getClassLoader(),
          env.callInAppEnv(() -> Thread.currentThread().getContextClassLoader()));
      // After the call, the thread's own loader is back in place.
      assertSame(other, Thread.currentThread().getContextClassLoader());
    } finally {
      // Resets the loader whether the asserts pass or fail, so later tests on this thread do not
      // run with the empty loader.
      Thread.currentThread().setContextClassLoader(Environment.class.getClassLoader());
    }
    assertEquals(Environment.ServerType.Unmanaged, env.getServerType());
  }

  @Test
  public void osgiUtilsFindsARegisteredServiceAndRefusesAnUnknownOne() throws Exception {
    String intf = "com.elnovio.integration.inbound.util.OSGiUtils";
    assertSame(launcher.service(ConfigAdmin.class),
        call(intf, "lookupService", long.class, ConfigAdmin.class.getName(), 1000L));
    Handler later = data -> { };
    // Registers the Handler 500 ms after the lookup starts, so the lookup with the 30000 argument
    // has to wait for it to appear.
    new Thread(() -> {
      try {
        Thread.sleep(500);
        launcher.context().registerService(Handler.class, later, null);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }).start();
    assertSame(later, call(intf, "lookupService", long.class, Handler.class.getName(), 30000L));
    // The lookup that waited must not leave a listener for the Handler interface behind.
    assertEquals(0, listening(Handler.class.getName()));
    try {
      call(intf, "lookupService", long.class, "com.elnovio.Unknown", 1000L);
      fail("found an unknown service");
    } catch (InvocationTargetException e) {
      // The failure comes wrapped by invoke, so the message is read from its cause.
      assertEquals("Unable to find Service Interface com.elnovio.Unknown", e.getCause().getMessage());
    }
  }
}
