package com.elnovio.integration.inbound.util;

import com.elnovio.integration.inbound.impl.WorkAgentService;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class OSGiUtils {

  private static final long DEFAULT_WAIT = 60000;

  public static <T> T lookupService(String serviceIntf) {
    return lookupService(serviceIntf, DEFAULT_WAIT);
  }

  public static <T> T lookupService(String serviceIntf, long timeout) {
    try {
      Bundle bundle = FrameworkUtil.getBundle(WorkAgentService.class);
      BundleContext ctx = bundle.getBundleContext();

      ServiceReference ref = ctx.getServiceReference(serviceIntf);
      ServiceTracker st = new ServiceTracker(ctx, ref, null);
      st.open();

      long endTime = System.currentTimeMillis() + timeout;
      long remainingTimeout = timeout;
      try {
        while (remainingTimeout > 0 && st.waitForService(remainingTimeout) == null) {
          remainingTimeout = endTime - System.currentTimeMillis();
        }
      } catch (InterruptedException e) {
        //retry again with the remaining time if the thread was interrupted
        return lookupService(serviceIntf, remainingTimeout);
      }

      return (T) st.getService();
    } catch (Exception e) {
      throw new IllegalArgumentException("Unable to find Service Interface " + serviceIntf);
    }
  }
}
