/*
 * Unchecked exception for JMS integration failures; callers need not declare it, and each
 * constructor hands its arguments unchanged to the matching RuntimeException constructor.
 */
package com.elnovio.integration.inbound.jms;

/**
 * JMS exception.
 * 
 */
public class JMSIntegrationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Overloaded constructor.
	 */
	public JMSIntegrationException() {
		super();
	}

	/**
	 * Overloaded constructor.
	 */
	public JMSIntegrationException(String message) {
		super(message);
	}

	/**
	 * Overloaded constructor.
	 */
	public JMSIntegrationException(Throwable cause) {
		super(cause);
	}

	/**
	 * Overloaded constructor.
	 */
	public JMSIntegrationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Overloaded constructor.
	 */
	public JMSIntegrationException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		// With enableSuppression false, addSuppressed ignores added exceptions; with
		// writableStackTrace false, no stack trace is filled in.
		super(message, cause, enableSuppression, writableStackTrace);
	}
	
}
