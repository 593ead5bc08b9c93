package gw.api.integration.inbound.work;

/**
 * Receives each piece of inbound work: a line or a file, a JMS message.
 */
public interface Handler {
  /**
   * Called once for each piece of inbound work found by the agent.
   */
  void process(Object data);
}
