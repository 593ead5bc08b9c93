/*
 * Declares service lookup by interface name, with an optional timeout variant.
 */
package com.elnovio.integration.inbound.util;

public interface OSGiUtils {

  <T> T lookupService(String serviceIntf);

  <T> T lookupService(String serviceIntf, long timeout);
}
