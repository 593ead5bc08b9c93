package com.elnovio.integration.inbound;

/**
 * The Configuration for Work Agents
 */
public interface Config {
    /**
     * Work Agent Implementation class or service .
     */
    public abstract String workagentimpl();
    /**
     * Work Agent Service is an OSGi Service flag
     * If workagentimpl is a service use the service registry
     * otherwise, assume it is a Class and load it via the OSGi runtime CL
     *
     * @return (String representation of boolean) value
     */
    public abstract String osgiservice();
    /**
     * Poll Interval in seconds
     */
    public abstract String pollinginterval();

    /**
     * The duration in seconds to wait before processing more work.
     */
    public abstract String throttleinterval();

    /*
     * Transactional Work Items
     */
    public abstract String transactional();

    /*
     * Ordered Work Items
     */
    public abstract String ordered();

    /*
     * Thread pool reference
     */
    public abstract String threadpool();

    /**
     * Like every setting here, this is returned as a String rather than a typed value, so each
     * caller must parse it. Nothing in this interface fixes the accepted format or a default.
     */
    public abstract String stoponerror();

}
