// Stand-in for the host application's gw.logging API: where a traceability id is created.
package gw.logging;

public enum TraceabilityIDCreationPoint {
  INBOUND_INTEGRATION;

  public static TraceabilityIDCreationPoint fromString(String name) {
    return valueOf(name.trim().toUpperCase());
  }
}
