/*
 * Exposes its Inbound work source and processes one WorkData item with a WorkContext.
 */
package gw.api.integration.inbound.work;

public interface WorkSetProcessor {
  Inbound getInbound();

  void process(WorkContext context, WorkData data);
}
