package com.elnovio.integration.inbound;

import com.elnovio.integration.inbound.work.WorkSetProcessor;

/**
 * A factory interface for creating transactional and non-transactional work.
 */
public interface Factory {
    WorkSetProcessor createWorkProcessor();
}
