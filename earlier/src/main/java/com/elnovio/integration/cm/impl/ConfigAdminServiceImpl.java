/*
 * Creates a Configuration Admin factory configuration for a class and stores the given properties
 * in it. The class name is the factory pid, and the class's bundle location is the bound location.
 * It then tracks services whose service.pid equals the new configuration's pid, and waits until
 * one appears or the timeout runs out. The matching service is fetched through the class's bundle
 * context before the tracker is closed. If nothing matches when waiting ends, null is returned.
 */
package com.elnovio.integration.cm.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;

import com.elnovio.integration.cm.ConfigAdmin;
import com.elnovio.integration.cm.ConfigurationException;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

@Component( name = "com.elnovio.integration.cm.ConfigAdmin", provide = ConfigAdmin.class ) 
public class ConfigAdminServiceImpl implements ConfigAdmin {
  @Override
  public <S> S configureService(Class<S> clazz, Map<String,Object> props, long timeout) {
     // The returned pid is the generated instance pid of the factory configuration, and the filter
     // below matches services registered with it.
     String pid = configure(clazz,props);
     log.info("configured pid: {}", pid);
     Bundle bundle = FrameworkUtil.getBundle(clazz);
     ServiceTracker st = new ServiceTracker(bundle.getBundleContext(),buildFilter(pid,clazz),null);
     st.open();
     // The loop waits again until the deadline is reached: with a timeout of 5000, a wake at 3000
     // ms with no service leaves 2000 more to wait.
     long endTime = System.currentTimeMillis() + timeout;
     long remainingTimeout = timeout;
     try {
        // Checking remainingTimeout first matters because waitForService(0) would wait with no
        // limit, so a zero or negative timeout means no wait at all.
        while(remainingTimeout > 0 && st.waitForService(remainingTimeout) == null) {
            remainingTimeout = endTime - System.currentTimeMillis();
        }
     }
     catch(InterruptedException e) {
       // keep the interrupt for the caller, and stop waiting
       Thread.currentThread().interrupt();
     }
     try {
       // the caller's own use of the service outlives the tracker
       ServiceReference ref = st.getServiceReference();
       // A missing reference yields null, and the unchecked cast relies on the tracked service
       // implementing S.
       return ref == null ? null : (S)bundle.getBundleContext().getService(ref);
     }
     finally {
       // Closing in finally releases the tracker even if getService throws.
       st.close();
     }
  }

  @Activate
  public void activate() {
  }

  @Deactivate
  public void deactivate() {
  }
  
  /**
   * Throws ConfigurationException if the class has no bundle or no ConfigurationAdmin service is
   * registered.
   */
  protected ConfigurationAdmin getCM(Class<?> clazz) {
      Bundle bundle = FrameworkUtil.getBundle(clazz);
      if (bundle != null) {
        BundleContext _bundleContext = bundle.getBundleContext();
        ServiceReference serviceReference = _bundleContext.getServiceReference(ConfigurationAdmin.class);
        if (serviceReference != null) {
            return (ConfigurationAdmin) _bundleContext.getService(serviceReference);
        }
      }
      throw new ConfigurationException("Configuration Admin not available");
  }
  
  protected Configuration makeConfig(Class<?> clazz) {
      try {
        Bundle bundle = FrameworkUtil.getBundle(clazz);
        // getCM runs before bundle.getLocation(), so a class without a bundle fails with
        // ConfigurationException.
        Configuration config = getCM(clazz).createFactoryConfiguration(clazz.getName(), bundle.getLocation());
        return config;
      }
      catch (IOException ioe) {
          throw new ConfigurationException(ioe);
      }
  }

  protected String configure(Class<?> clazz, Map<String,Object> props) {
      try {
        Configuration config = makeConfig(clazz);
        Hashtable<String,Object> p = new Hashtable<String,Object>();
        // Copying into a Hashtable is needed because update takes a Dictionary, and a null props
        // map fails here.
        p.putAll(props);
        config.update(p);
        return config.getPid();
      }
      catch (IOException ioe) {
          throw new ConfigurationException(ioe);
      }
  }

  protected Filter buildFilter(String servicePid, Class<?> iface) {
      // Escaping keeps the pid's characters from changing the filter's structure.
      String filter = "(service.pid=" + escapeValue(servicePid) + ")";
      try {
          return FrameworkUtil.createFilter(filter);
      } catch (InvalidSyntaxException ise) {
          throw new RuntimeException("Filter '" + filter + "' is invalid", ise);
      }
  }

  protected static String escapeValue(String value) {
      String escaped = value;
      // Backslashes are escaped first so the backslashes added below aren't doubled, for example
      // turning a(b into a\(b.
      escaped = escaped.replace("\\", "\\\\");
      escaped = escaped.replace("*", "\\*");
      escaped = escaped.replace("(", "\\(");
      escaped = escaped.replace(")", "\\)");
      return escaped;
  }
}
