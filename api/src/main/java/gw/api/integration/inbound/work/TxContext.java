/*
 * Work context extended with a rollback-only flag that can be set and queried.
 */
package gw.api.integration.inbound.work;

public interface TxContext extends WorkContext {
  boolean isRollback();

  void setRollbackOnly();
}
