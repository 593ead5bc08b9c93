/*
 * Unchecked exception that the inbound integration code throws for the failures it wraps, such as
 * reflection errors while loading a work agent class or exceptions raised while processing a work
 * item.
 */
package com.elnovio.integration.inbound;

/**
 * This is a generic runtime exception that is thrown by the
 * inbound integration framework
 */
public class InboundIntegrationException extends RuntimeException {

  private static final long serialVersionUID = 7803654509182473399L;

  public InboundIntegrationException() {
    super();
  }

  public InboundIntegrationException(final String message) {
    super(message);

  }

  public InboundIntegrationException(final Throwable cause) {
    super(cause);

  }

  public InboundIntegrationException(final String message,
      final Throwable cause) {
    super(message, cause);

  }

  /**
   * Exposes the full RuntimeException constructor, so callers can turn off suppression or skip
   * filling in the stack trace.
   */
  public InboundIntegrationException(final String message,
      final Throwable cause, final boolean enableSuppression,
      final boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);

  }

}
