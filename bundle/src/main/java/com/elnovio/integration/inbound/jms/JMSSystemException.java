package com.elnovio.integration.inbound.jms;

/**
 * Unchecked, so JMS failures can propagate without throws clauses; every constructor passes its
 * arguments unchanged to RuntimeException.
 */
public class JMSSystemException extends RuntimeException {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new JMS System exception.
     */
    public JMSSystemException() {
        super();
    }

    /**
     * Instantiates a new JMS System exception.
     *
     * @param message the message
     */
    public JMSSystemException(final String message) {
        super(message);
    }

    /**
     * Instantiates a new JMS System exception.
     *
     * @param cause the cause
     */
    public JMSSystemException(final Throwable cause) {
        super(cause);
    }

    /**
     * Instantiates a new JMS System exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public JMSSystemException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Instantiates a new JMS System exception.
     *
     * @param message the message
     * @param cause the cause
     * @param enableSuppression the enable suppression
     * @param writableStackTrace the writable stack trace
     */
    public JMSSystemException(final String message,
                              final Throwable cause,
                              final boolean enableSuppression,
                              final boolean writableStackTrace) {
        // With writableStackTrace false, no stack trace is captured, which makes instances cheaper
        // to create.
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
