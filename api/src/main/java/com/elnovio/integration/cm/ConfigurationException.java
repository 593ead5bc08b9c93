package com.elnovio.integration.cm;

/**
 * A configuration could not be created, found or deleted.
 */
public class ConfigurationException extends RuntimeException {

	/**
	 * Kept fixed so serialized forms of this exception stay compatible.
	 */
	private static final long serialVersionUID = 4385416846231742591L;

	/**
	 * Unchecked, so interface methods can throw it without declaring it.
	 */
	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
