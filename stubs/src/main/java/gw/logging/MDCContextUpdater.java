// Stand-in for the host application's gw.logging API: keeps a traceability id in the SLF4J MDC until closed.
package gw.logging;

import org.slf4j.MDC;

public class MDCContextUpdater implements AutoCloseable {

  static final String TRACEABILITY_ID = "traceabilityID";

  MDCContextUpdater(String id) {
    MDC.put(TRACEABILITY_ID, id);
  }

  @Override
  public void close() {
    MDC.remove(TRACEABILITY_ID);
  }
}
