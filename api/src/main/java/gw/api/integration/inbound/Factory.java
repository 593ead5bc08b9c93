package gw.api.integration.inbound;

import gw.api.integration.inbound.work.WorkSetProcessor;

/**
 * A factory interface for creating transactional and non-transactional work.
 */
public interface Factory {
    /**
     * Called on the agent's factory to obtain the processor for a work set.
     */
    WorkSetProcessor createWorkProcessor();
}
