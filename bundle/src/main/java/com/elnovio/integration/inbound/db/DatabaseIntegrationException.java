/*
 * An unchecked exception for the database integration code, with the usual RuntimeException
 * constructors.
 */
package com.elnovio.integration.inbound.db;

public class DatabaseIntegrationException extends RuntimeException {

	/**
	 * A fixed serial version lets serialized instances be read back while the class stays
	 * compatible.
	 */
	private static final long serialVersionUID = 2799724696594372866L;

	public DatabaseIntegrationException() {
		super();
	}

	public DatabaseIntegrationException(String message) {
		super(message);
	}

	public DatabaseIntegrationException(Throwable cause) {
		super(cause);
	}

	public DatabaseIntegrationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * With writableStackTrace false, no stack trace is filled in for this exception.
	 */
	public DatabaseIntegrationException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
