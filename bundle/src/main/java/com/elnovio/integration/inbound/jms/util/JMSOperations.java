/*
 * Protected helpers that follow the JMS object chain: JNDI lookup of factory and destination, then
 * a connection, a transacted session from it, and consumers, durable subscribers or producers from
 * the session, plus start, commit, rollback and close. Strict helpers turn a checked JMSException
 * into the unchecked JMSIntegrationException after logging it and its linked exception. The
 * Quietly variants swallow failures instead. The close, commit, rollback, start and session
 * helpers do nothing on a null argument. Static helpers read and set the thread context class
 * loader under a privileged action and create a MessageListener from a class name.
 */
package com.elnovio.integration.inbound.jms.util;

import com.elnovio.integration.inbound.jms.JMSIntegrationException;
import com.elnovio.integration.jndi.JNDIContext;

import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods to assist in simpler JMS operations
 */
public class JMSOperations {
  
  private final static Logger log = LoggerFactory.getLogger(JMSOperations.class);
  
  /**
   * Delegates to JNDIContext.lookup with the given environment properties and returns its result
   * unchanged. The debug guard skips building the log strings when debug is off.
   */
  protected ConnectionFactory lookupConnectionFactory(JNDIContext ctx, String jndi, Map<String, String> jndiproperties) {
    if ( log.isDebugEnabled()) {
      log.debug( "Looking up JMS connection factory: "+ jndi);
    }
    
    ConnectionFactory cf = ctx.lookup(jndi, jndiproperties);
    
    if ( log.isDebugEnabled()) {
      log.debug( "Using JMS connection factory: "+ cf);
    }
    
    return cf;
  }
  
  /**
   * Same lookup path as the connection factory, resolving the destination name through the
   * context.
   */
  protected Destination lookupDestination(JNDIContext ctx, String dest, Map<String, String> jndiproperties) {
    if ( log.isDebugEnabled()) {
      log.debug( "Looking up JMS destinaton: "+ dest);
    }
    
    Destination d = ctx.lookup(dest, jndiproperties);
    
    if ( log.isDebugEnabled()) {
      log.debug( "Using JMS destination: "+ d);
    }

    return d;
  }
  
  /**
   * Opens a connection with the factory's default identity. A JMSException is logged and rethrown
   * as JMSIntegrationException with the original as cause.
   */
  protected Connection createConnection(ConnectionFactory cf) {
    try {
      Connection conn = cf.createConnection();
      
      if ( log.isDebugEnabled()) {
        log.debug( "Using JMS connection: "+ conn);
      }
      
      return conn;
    } catch (JMSException e) {
      log.error("createConnection", e);
      // The linked exception is the provider-specific cause JMS attaches separately from getCause,
      // so it is logged on its own.
      Exception le = e.getLinkedException();
      if (le!=null) {
        log.error("linked exception", le);
      }
      
      throw new JMSIntegrationException("Unable to create connection to JMS connection factory", e);
    }
  }
  
  protected Connection createConnectionLoginCredentials(ConnectionFactory cf, String user, String password) {
    // A null or empty user falls back to the credential-less connection, so a password given alone
    // is ignored. Only the user is checked, and neither value is logged.
    if (StringUtil.isEmpty(user)) { // note: we do not log password!!!
      return createConnection(cf);
    }
    
    try {
      Connection conn = cf.createConnection(user, password);
      
      if ( log.isDebugEnabled()) {
        log.debug( "Using JMS connection: "+ conn);
      }
      
      return conn;
    } catch (JMSException e) {
      log.error("createConnection", e);
      Exception le = e.getLinkedException();
      if (le!=null) {
        log.error("linked exception", le);
      }
      
      throw new JMSIntegrationException("Unable to create connection to JMS connection factory", e);
    }
  }
  
  /**
   * Creates a transacted session, but returns null both for a null connection and on JMSException,
   * so callers must null-check the result. With transacted true, JMS ignores the acknowledge-mode
   * argument.
   */
  protected Session createSessionQuietly(Connection conn) {
    if (conn==null) {
      return null;
    }
    
    try {
      return conn.createSession(true, Session.SESSION_TRANSACTED);
    } catch (JMSException e) {
      return null;
    } 
  }

  /**
   * Same transacted session as the quiet variant, yet a failure is logged and rethrown. A null
   * connection still yields null rather than an error.
   */
  protected Session createSession(Connection conn) {
    if (conn==null) {
      return null;
    }
    
    try {
      return conn.createSession(true, Session.SESSION_TRANSACTED);
    } catch (JMSException e) {
      log.error("createSession", e);
      Exception le = e.getLinkedException();
      if (le!=null) {
        log.error("linked exception", le);
      }
      
      throw new JMSIntegrationException("Unable to create JMS session", e);
    } 
  }
  
  /**
   * There is no null check here: a null session raises NullPointerException, which the
   * JMSException handler does not catch.
   */
  protected MessageConsumer createConsumer(Session session, Destination dest) {
    try {
      MessageConsumer consumer = session.createConsumer(dest);
      if ( log.isDebugEnabled()) {
        log.debug( "Using JMS consumer: "+ consumer);
      }
      return consumer;
    } catch (JMSException e) {
      log.error("createConsumer", e);
      Exception le = e.getLinkedException();
      if (le!=null) {
        log.error("linked exception", le);
      }
      throw new JMSIntegrationException(e);
    } 
  }

  protected MessageConsumer createDurableSubscriber(Session session, Destination dest, String subscriberId) {
    try {
      // The destination must be a Topic. Otherwise this cast throws ClassCastException, which
      // escapes unwrapped. subscriberId names the durable subscription.
      Topic topic = Topic.class.cast(dest);
      TopicSubscriber subscriber = session.createDurableSubscriber(topic, subscriberId);
      
      if ( log.isDebugEnabled()) {
        log.debug( "Using JMS consumer: "+ subscriber);
      }
      
      return subscriber;
    } catch (JMSException e) {
      log.error("createDurableSubscriber", e);
      Exception le = e.getLinkedException();
      if (le!=null) {
        log.error("linked exception", le);
      }
      throw new JMSIntegrationException(e);
    } 
  }

  /**
   * Overload that adds a message selector and the noLocal flag, which suppresses messages
   * published on this same connection. The Topic cast rule is the same.
   */
  protected MessageConsumer createDurableSubscriber(Session session, Destination dest, String subscriberId, String messageSelector, boolean noLocal) {
    try {
      Topic topic = Topic.class.cast(dest);
      TopicSubscriber subscriber = session.createDurableSubscriber(topic, subscriberId, messageSelector, noLocal);
      if ( log.isDebugEnabled()) {
        log.debug( "Using JMS consumer: "+ subscriber);
      }
      return subscriber;
    } catch (JMSException e) {
      log.error("createDurableSubscriber", e);
      Exception le = e.getLinkedException();
      if (le!=null) {
        log.error("linked exception", le);
      }
      throw new JMSIntegrationException(e);
    } 
  }

  /**
   * The destination is passed through as given. JMS allows a null destination for a producer whose
   * destination is chosen on each send.
   */
  protected MessageProducer createProducer(Session session, Destination dest) {
    try {
      MessageProducer producer= session.createProducer(dest);
      if ( log.isDebugEnabled()) {
        log.debug( "Using JMS producer: "+ producer);
      }
      return producer;
    } catch (JMSException e) {
      log.error("MessageProducer", e);
      Exception le = e.getLinkedException();
      if (le!=null) {
        log.error("linked exception", le);
      }
      throw new JMSIntegrationException(e);
    } 
  }

  /**
   * A close failure is dropped without logging and nothing is thrown.
   */
  protected void closeConsumerQuietly(MessageConsumer consumer ) {
    if (consumer==null) {
      return;
    }
    
    try {
      consumer.close();
    } catch (JMSException e) {
      // ignore
    }
  }
  
  /**
   * Strict counterpart: close failures are logged and rethrown.
   */
  protected void closeConsumer(MessageConsumer consumer ) {
    if (consumer==null) {
      return;
    }
    
    try {
      consumer.close();
    } catch (JMSException e) {
      log.error("closeConsumer", e);
      Exception le = e.getLinkedException();
      if (le!=null) {
        log.error("linked exception", le);
      }
      throw new JMSIntegrationException(e);
    }
  }
  
  /**
   * Commits every send and receive made on the transacted session since its last commit or
   * rollback.
   */
  protected void commitSession(Session session) {
    if (session==null) {
      return;
    }
    
    try {
      session.commit();
    } catch (JMSException e) {
      log.error("commitSession", e);
      Exception le = e.getLinkedException();
      if (le!=null) {
        log.error("linked exception", le);
      }
      throw new JMSIntegrationException(e);
    }
    
  }

  /**
   * Rolls back the current transaction so that consumed messages become eligible for redelivery.
   * Failures are logged and rethrown.
   */
  protected void rollbackSession(Session session) {
    if (session==null) {
      return;
    }
    
    try {
      session.rollback();
    } catch (JMSException e) {
      log.error("rollbackSession", e);
      Exception le = e.getLinkedException();
      if (le!=null) {
        log.error("linked exception", le);
      }
      throw new JMSIntegrationException(e);
    }
  }

  /**
   * Rollback for error paths. A rollback failure is dropped silently.
   */
  protected void rollbackSessionQuietly(Session session) {
    if (session==null) {
      return;
    } 
    
    try {
      session.rollback();
    } catch (JMSException e) {
      // ignore
    } 
  }

  /**
   * Silent close: a JMSException is dropped.
   */
  protected void closeSessionQuietly(Session session) {
    if (session==null) {
      return;
    }
    
    try {
      session.close();
    } catch (JMSException e) {
      // ignore
    }
  }
  
  /**
   * Strict close: a failure is logged with its linked exception and rethrown.
   */
  protected void closeSession(Session session) {
    if (session==null) {
      return;
    }
    
    try {
      session.close();
    } catch (JMSException e) {
      log.error("closeSession", e);
      Exception le = e.getLinkedException();
      if (le!=null) {
        log.error("linked exception", le);
      }
      throw new JMSIntegrationException(e);
    }
  }

  /**
   * Delegates with throwOnError false.
   */
  protected void closeConnectionQuietly(Connection conn) {
    closeConnection(conn, false);
  }
  
  /**
   * When throwOnError is false, a JMSException from close is neither logged nor thrown. When it is
   * true, the exception is logged with its linked exception and rethrown wrapped.
   */
  protected void closeConnection(Connection conn, final boolean throwOnError) {
    if (conn==null) {
      return;
    }
    
    try {
      conn.close();
    } catch (JMSException e) {
      if (throwOnError) {
        log.error("closeConnection", e);
        Exception le = e.getLinkedException();
        if (le!=null) {
          log.error("linked exception", le);
        }
      
        throw new JMSIntegrationException(e);
      }
    }
  }

  /**
   * Strict close with throwOnError true.
   */
  protected void closeConnection(Connection conn) {
    closeConnection(conn, true);
  }

  /**
   * Starts message delivery. A JMS connection delivers nothing to its consumers until it is
   * started.
   */
  protected void startConnection(Connection conn) {
    if (conn==null) {
      return;
    }
    
    try {
      conn.start();
    } catch (JMSException e) {
      log.error("startConnection", e);
      Exception le = e.getLinkedException();
      if (le!=null) {
        log.error("linked exception", le);
      }

      throw new JMSIntegrationException(e);
    }
  }

  /**
   * Reads the loader inside a privileged action so the call can run under a security manager. Any
   * exception is logged and reported as null.
   */
  protected static ClassLoader getCCL() {
    try {
      return AccessController.doPrivileged((PrivilegedAction<ClassLoader>) () -> Thread.currentThread().getContextClassLoader());
    } catch (Exception e) {
      log.error("getContextClassLoader", e);
      return null;
    }
  }

  /**
   * Null is ignored, so passing a failed getCCL result leaves the current loader in place. A
   * failure to set is logged but not thrown, so the caller keeps running with the old loader.
   */
  protected static void setCCL(final ClassLoader tCL) {
    if (tCL==null) {
      return;
    }

    try {
      AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
          Thread.currentThread().setContextClassLoader(tCL);
          return null;
      });    
    } catch (Exception e) {
      log.error("setContextClassLoader", e);
    }
  }
  
  /**
   * Loads the class through Class.forName, which uses this class's defining loader, and calls its
   * accessible no-argument constructor. Reflection failures are wrapped, logged with the class
   * name and thrown. A class that does not implement MessageListener raises ClassCastException
   * unwrapped.
   */
  protected static MessageListener loadMessageListener(String messageListener) {
    try {
      Class<?> mlClz = Class.forName(messageListener);
      return MessageListener.class.cast(mlClz.getDeclaredConstructor().newInstance());
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
      // The exception is built before logging, so the logged stack trace is the same object that
      // is thrown.
      JMSIntegrationException je = new JMSIntegrationException(e);
      log.error("Unable to load MessageListener class: "+ messageListener, je);
      throw je;
    }

  }
}
