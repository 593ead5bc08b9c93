/*
 * Runs each received JMS message through the supplied Handler while the thread's context class
 * loader is switched to the one the Environment provides, then puts the caller's loader back.
 * Instances come from the static factory, whose constructor rejects a null handler or environment.
 * Any exception from handling is logged and rethrown wrapped in JMSIntegrationException.
 */
package com.elnovio.integration.inbound.jms.util;

import com.elnovio.integration.inbound.jms.JMSIntegrationException;
import com.elnovio.integration.runtime.Environment;

import gw.api.integration.inbound.work.Handler;

import javax.jms.JMSException;
import javax.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSListenerDelegate extends JMSOperations {
  
  private final static Logger log = LoggerFactory.getLogger(JMSListenerDelegate.class);
  
  private final Handler _handler;
  private final Environment _env;
  
  JMSListenerDelegate(Environment env, Handler handler) {
    if (handler==null) {
      throw new JMSIntegrationException("Handler cannot be null");
    }
    
    if (env==null) {
      throw new IllegalStateException("Environment Service not available");
    }
    
    _handler = handler;
    _env = env;
  }

  public static JMSListenerDelegate createJMSListener(Environment env, Handler handler) {
    return new JMSListenerDelegate(env, handler);
  }
  
  public void processMessage(Message msg) {
    log.debug("{} processMessage({})", this, jmsid(msg));
    
    // The loader is saved before the switch and restored in finally, even when the handler throws.
    // setCCL skips null, so a null saved loader is not put back.
    ClassLoader _cur = getCCL();
    try {
      setCCL(_env.getRuntimeEnv());
      handleMessage(msg);
    } catch (Exception e) {
      log.error("onMessage", e);
      throw new JMSIntegrationException(e);
    } finally {
      setCCL(_cur);
    }
  }

  protected void handleMessage(Message msg) {
    _handler.process(msg);
  }

  String jmsid(Message msg) {
    try {
      return msg.getJMSMessageID();
    } catch (JMSException e) {
      return "unknownID";
    }
  }
  
  @Override
  public String toString() {
    return "JMSListener ["+ _handler +"]";
  }
  
}
