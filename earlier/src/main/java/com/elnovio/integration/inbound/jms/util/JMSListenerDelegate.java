/*
 * Wraps a JMS MessageListener so each delivered message runs with the environment's runtime class
 * loader as the thread context class loader. The listener comes either from instantiating a class
 * by name or from an OSGi service lookup, and the constructor rejects a null listener or
 * environment. processMessage saves the current loader, swaps it, calls onMessage, and restores
 * the saved loader in a finally block. Any exception from the listener is logged and rethrown as a
 * JMSSystemException.
 */
package com.elnovio.integration.inbound.jms.util;

import com.elnovio.integration.inbound.jms.JMSSystemException;
import com.elnovio.integration.inbound.util.OSGiUtils;
import com.elnovio.integration.runtime.Environment;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSListenerDelegate extends JMSOperations { 
    
    private static final Logger log = LoggerFactory.getLogger(JMSListenerDelegate.class);
    
    private final MessageListener _listener;
    private final Environment _env;

    /**
     * The listener is checked first, so a null listener gives JMSSystemException even when env is
     * also null.
     */
    JMSListenerDelegate(Environment env, MessageListener listener) {
        if (listener == null) {
            throw new JMSSystemException("Listener cannot be null");
        }
        if (env == null) {
            throw new IllegalStateException("Environment Service not available");
        }
        this._listener = listener;
        this._env = env;
    }
    
    public static JMSListenerDelegate createJMSListener(Environment env, String listener) {
        return new JMSListenerDelegate(env, loadMessageListener(listener));        
    }
    
    public static JMSListenerDelegate createJMSListenerOSGi(Environment env, String listener) {
        // A service that is not a MessageListener fails this cast with ClassCastException, while a
        // null result is rejected by the constructor.
        MessageListener l = (MessageListener) OSGiUtils.lookupService(listener);
        return new JMSListenerDelegate(env, l);        
    }
    
    public void processMessage(Message msg) {
        log.debug("{} processMessage({})", this, jmsid(msg));
        
        // The saved loader is restored in finally; setCCL ignores null, so a null result here
        // leaves the runtime loader on the thread.
        ClassLoader _cur = JMSListenerDelegate.getCCL();
        
        try {
            JMSListenerDelegate.setCCL(_env.getRuntimeEnv());
            _listener.onMessage(msg);
        } catch (Exception e) {
            log.error("onMessage", e);
            throw new JMSSystemException(e);
        } finally {
            JMSListenerDelegate.setCCL(_cur);
        }
    }
    
    /**
     * Falls back to the placeholder "unknownID" when the provider throws, so debug logging cannot
     * fail a delivery.
     */
    String jmsid(Message msg) {
        try {
            return msg.getJMSMessageID();
        } catch (JMSException e) {
            return "unknownID";
        }
    }
    
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("JMSListener [");
        builder.append(_listener);
        builder.append("]");
        return builder.toString();
    }
}
