package gw.api.integration.inbound.work;

/**
 * It is able to produce a {@link WorkDataSet} of work to process.
 */
public interface Inbound {
  /**
   * Produces the set of work currently available from the source.
   */
  WorkDataSet findWork();
}
