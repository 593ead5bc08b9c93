package com.elnovio.integration.inbound.impl;

import com.elnovio.integration.inbound.util.OSGiUtils;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.util.tracker.ServiceTracker;

@Component(name = "com.elnovio.integration.inbound.util.OSGiUtils",
    service = OSGiUtils.class)
public class OSGiUtilsImpl implements OSGiUtils {

  private static final long DEFAULT_WAIT = 60 * 1000;

  private volatile BundleContext _ctx;

  @Activate
  public void activate(final BundleContext ctx) {
    _ctx = ctx;
  }

  @Override
  public <T> T lookupService(final String serviceIntf) {
    return this.lookupService(serviceIntf, DEFAULT_WAIT);
  }

  @Override
  public <T> T lookupService(final String serviceIntf, final long timeout) {

    try {
      final ServiceReference ref = _ctx.getServiceReference(serviceIntf);
      final ServiceTracker st = new ServiceTracker(_ctx, ref, null);
      st.open();
      long endTime = System.currentTimeMillis() + timeout;
      long remainingTimeout = timeout;

      try {
        while (remainingTimeout > 0 && st.waitForService(remainingTimeout) == null) {
          remainingTimeout = endTime - System.currentTimeMillis();
        }
      } catch (final InterruptedException e) {
        return lookupService(serviceIntf, remainingTimeout);
      }

      return (T)st.getService();
    } catch (final Exception e) {
      throw new IllegalArgumentException("Unable to find Service Interface " + serviceIntf);
    }
  }

}
