package gw.api.integration.inbound;

import gw.api.integration.inbound.work.Handler;

import java.util.Map;

/**
 * The configuration map reaches the agent through setup, and the handler through setHandler.
 */
public interface WorkAgent {

    void setup(Map<String, Object> props);

    void teardown();

    /**
     * the work agent should reset state and start working again
     */
    void start();
    /**
     * the work agent stop processing work
     */
    void stop();

    /**
     * transactional state
     */
    boolean transactional();

    /**
     * get the factory
     * @return the factory
     */
    Factory factory();

    /**
     * the handler the work is handed to
     */
    void setHandler(Handler handler);

}
