/*
 * Unchecked exception that wraps failures from loading a work agent class or running a work item,
 * so they can pass out of Runnable.run and other methods that cannot declare checked exceptions.
 */
package com.elnovio.integration.inbound;

public class WorkAgentException extends RuntimeException {

    private static final long serialVersionUID = 7803654509182473399L;

    public WorkAgentException() {
        super();
    }

    public WorkAgentException(String message) {
        super(message);
    }

    public WorkAgentException(Throwable cause) {
        super(cause);
    }

    public WorkAgentException(String message, Throwable cause) {
        super(message, cause);
    }

    public WorkAgentException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
