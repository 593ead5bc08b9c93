// Stand-in for the host application's gw.logging API: creates traceability ids and puts them into the MDC.
package gw.logging;

import java.util.Optional;
import java.util.UUID;

public class TraceabilityUtils {

  private static final TIDGenerator GENERATOR = new TIDGenerator();

  public static TIDGenerator getTIDGenerator() {
    return GENERATOR;
  }

  public static MDCContextUpdater getTraceabilityIDMDCContextUpdater(String id) {
    return new MDCContextUpdater(id);
  }

  public static class TIDGenerator {

    /**
     * @return the id given, or a new one for the creation point
     */
    public String withTraceabilityID(TraceabilityIDCreationPoint point, Optional<String> id) {
      return id.orElseGet(() -> point + ":" + UUID.randomUUID());
    }
  }
}
