package com.elnovio.integration.inbound.files;

/**
 * <p>A FileIntegrationException indicates an unrecoverable error during the processing of individual files.</p>
 */
public class FileIntegrationException extends RuntimeException {

  /**
   * Keep this value fixed so serialized instances stay readable. Changing it makes older
   * serialized forms fail to deserialize with InvalidClassException.
   */
  private static final long serialVersionUID = 1593996657786896628L;


  /**
   * Instantiates a new file integration exception.
   */
  public FileIntegrationException() {

    super();
  }


  /**
   * Instantiates a new file integration exception.
   *
   * @param message the exception message
   */
  public FileIntegrationException(String message) {

    super(message);
  }


  /**
   * Instantiates a new file integration exception.
   *
   * @param cause the cause
   */
  public FileIntegrationException(Throwable cause) {

    super(cause);
  }


  /**
   * Instantiates a new file integration exception.
   *
   * @param message the exception message
   * @param cause   the cause
   */
  public FileIntegrationException(String message, Throwable cause) {

    super(message, cause);
  }


  /**
   * Instantiates a new file integration exception.
   *
   * @param message            the exception message
   * @param cause              the cause
   * @param enableSuppression  whether or not suppression is enabled or disabled
   * @param writableStackTrace whether or not the stack trace should be writable
   */
  public FileIntegrationException(String message, Throwable cause, boolean enableSuppression,
                                  boolean writableStackTrace) {

    // If writableStackTrace is false, no stack trace is filled in. If enableSuppression is false,
    // calls to addSuppressed are ignored.
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
