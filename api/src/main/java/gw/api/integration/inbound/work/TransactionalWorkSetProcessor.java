package gw.api.integration.inbound.work;

/**
 * Processes work set in a transactional manner.
 */
public interface TransactionalWorkSetProcessor extends WorkSetProcessor {
  /**
   * The context returned here is the one passed to commit or rollback.
   */
  TxContext begin(TxContext context);

  void commit(TxContext context);

  void rollback(TxContext context);
}
