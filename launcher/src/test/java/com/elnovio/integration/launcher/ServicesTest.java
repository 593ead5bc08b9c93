package com.elnovio.integration.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elnovio.integration.cm.ConfigAdmin;
import com.elnovio.integration.runtime.Environment;

import gw.api.integration.inbound.WorkAgent;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.jms.Topic;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program's services, as the host finds them in the launcher's framework. */
public class ServicesTest {

  private static Launcher launcher;

  @BeforeClass
  public static void startFramework() throws Exception {
    launcher = new Launcher();
  }

  @AfterClass
  public static void stopFramework() {
    launcher.close();
  }

  /** Calls a method of a service whose interface the bundle keeps to itself. */
  private static Object call(String intf, String method, Class<?> type, Object... args) throws Exception {
    Object service = launcher.context().getService(launcher.context().getAllServiceReferences(intf, null)[0]);
    return service.getClass().getMethod(method, String.class, type).invoke(service, args);
  }

  @Test
  public void configAdminConfiguresFindsAndDeletesAComponent() throws Exception {
    ConfigAdmin cm = launcher.service(ConfigAdmin.class);
    String pid = cm.configure(WorkAgent.class.getName(), TestWorkAgent.props());
    assertNotNull(cm.getConfiguredService(pid, WorkAgent.class.getName()));
    cm.delete(pid);
    long end = System.currentTimeMillis() + 30000;
    while (launcher.context().getServiceReferences(WorkAgent.class.getName(), "(service.pid=" + pid + ")") != null) {
      assertTrue("component not ended", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
    assertNull(cm.getConfiguredService(pid, WorkAgent.class.getName(), 200));
  }

  @Test
  public void jndiContextLooksUpTheHostsNames() throws Exception {
    Object topic = call("com.elnovio.integration.jndi.JNDIContext", "lookup", boolean.class, "jms/topic", false);
    assertEquals("topic", ((Topic) topic).getTopicName());
    assertNull(call("com.elnovio.integration.jndi.JNDIContext", "lookup", boolean.class, "jms/none", false));
  }

  @Test
  public void environmentCallsInTheHostsLoaderAndIsUnmanaged() throws Exception {
    Environment env = launcher.service(Environment.class);
    ClassLoader other = new URLClassLoader(new URL[0]);
    Thread.currentThread().setContextClassLoader(other);
    try {
      assertSame(Environment.class.getClassLoader(),
          env.callInAppEnv(() -> Thread.currentThread().getContextClassLoader()));
      assertSame(other, Thread.currentThread().getContextClassLoader());
    } finally {
      Thread.currentThread().setContextClassLoader(Environment.class.getClassLoader());
    }
    assertEquals(Environment.ServerType.Unmanaged, env.getServerType());
  }

  @Test
  public void osgiUtilsFindsARegisteredServiceAndRefusesAnUnknownOne() throws Exception {
    String intf = "com.elnovio.integration.inbound.util.OSGiUtils";
    assertSame(launcher.service(ConfigAdmin.class),
        call(intf, "lookupService", long.class, ConfigAdmin.class.getName(), 1000L));
    try {
      call(intf, "lookupService", long.class, "com.elnovio.Unknown", 1000L);
      fail("found an unknown service");
    } catch (InvocationTargetException e) {
      assertEquals("Unable to find Service Interface com.elnovio.Unknown", e.getCause().getMessage());
    }
  }
}
