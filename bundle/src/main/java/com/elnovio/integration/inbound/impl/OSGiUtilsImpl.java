package com.elnovio.integration.inbound.impl;

import com.elnovio.integration.inbound.util.OSGiUtils;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.util.tracker.ServiceTracker;

@Component(name = "com.elnovio.integration.inbound.util.OSGiUtils",
    service = OSGiUtils.class)
public class OSGiUtilsImpl implements OSGiUtils {

  /**
   * 60 seconds, in milliseconds.
   */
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
      // track the interface, so that a service registered while waiting is found too
      final ServiceTracker st = new ServiceTracker(_ctx, serviceIntf, null);
      st.open();
      // The loop waits again with whatever time is left. For a 60000 ms timeout with 20000 ms
      // already spent, the next wait is 40000 ms.
      long endTime = System.currentTimeMillis() + timeout;
      long remainingTimeout = timeout;

      try {
        // The positive check matters because waitForService(0) waits without limit. A timeout of
        // zero or less skips waiting and only checks what is present now.
        while (remainingTimeout > 0 && st.waitForService(remainingTimeout) == null) {
          remainingTimeout = endTime - System.currentTimeMillis();
        }
      } catch (final InterruptedException e) {
        // keep the interrupt for the caller, and stop waiting
        Thread.currentThread().interrupt();
      }

      try {
        // the caller's own use of the service outlives the tracker; none found throws
        return (T)_ctx.getService(st.getServiceReference());
      } finally {
        st.close();
      }
    } catch (final Exception e) {
      // Every failure, including no service found, surfaces as this exception.
      throw new IllegalArgumentException("Unable to find Service Interface " + serviceIntf);
    }
  }

}
