package gw.api.integration.inbound.work;

/**
 * This interface contains the logic of how to access the work data that has
 * been collected from the Inbound Source
 */
public interface WorkDataSet {
  /**
   * Reads work from a set that was collected earlier from the inbound source.
   */
  boolean hasNext();
  WorkData getData();
  WorkContext getContext();
  void close();
}
