/*
 * Base class of helper steps for the JMS lifecycle, meant to be called in order: look up a
 * connection factory and destination through JNDI, create a connection, then a transacted session,
 * then a consumer or producer, start the connection, commit or roll back, and close consumer,
 * session and connection. Each failing JMS call is logged together with its linked exception and
 * rethrown as an unchecked JMSSystemException, so callers need no checked-exception handling. The
 * start, commit, rollback and close helpers return quietly on null, which lets cleanup code pass
 * resources that were never created. Static helpers read and set the thread context class loader
 * under a privileged action and instantiate a MessageListener from a class name.
 */
package com.elnovio.integration.inbound.jms.util;

import com.elnovio.integration.inbound.jms.JMSSystemException;
import com.elnovio.integration.jndi.JNDIContext;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSOperations {
    
    private static final Logger log = LoggerFactory.getLogger(JMSOperations.class);
    
    /**
     * The second lookup argument is passed as true; an object bound under this name that is not a
     * ConnectionFactory fails the cast with ClassCastException.
     */
    protected ConnectionFactory lookupConnectionFactory(JNDIContext ctx, String jndi) {
        if (log.isDebugEnabled()) {
            log.debug("Looking up JMS connection factory: " + jndi);
        }
        ConnectionFactory cf = (ConnectionFactory)ctx.lookup(jndi, true);        
        if (log.isDebugEnabled()) {
            log.debug("Using JMS connection factory: " + cf);
        }
        return cf;
    }
    
    /**
     * Same lookup pattern as the factory; a non-Destination binding fails the cast with
     * ClassCastException.
     */
    protected Destination lookupDestination(JNDIContext ctx, String dest) {
        if (log.isDebugEnabled()) {
            log.debug("Looking up JMS destinaton: " + dest);
        }
        Destination d = (Destination)ctx.lookup(dest, true);        
        if (log.isDebugEnabled()) {
            log.debug("Using JMS destination: " + d);
        }
        return d;
    }
    
    protected Connection createConnection(ConnectionFactory cf) {
        try {
            Connection conn = cf.createConnection();
            if (log.isDebugEnabled()) {
                log.debug("Using JMS connection: " + conn);
            }
            return conn;
        } catch (JMSException e) {
            log.error("createConnection", e);
            // The provider's underlying error may be carried as a linked exception rather than as
            // the cause, so it is logged separately.
            Exception le = e.getLinkedException();
            if (le != null) {
                log.error("linked exception", le);
            }
            throw new JMSSystemException("Unable to create connection to JMS connection factory", e);
        }        
    }
    
    protected Connection createConnectionLoginCredentials(ConnectionFactory cf, String user, String password) {
    	
        // A null or empty user falls back to the factory's default credentials and the password is
        // ignored; any other user is sent with the password as given, even if null.
        if (user == null || "".equals(user)) {
            return createConnection(cf);        	
        } else {
            try {
                Connection conn = cf.createConnection(user, password);
                if (log.isDebugEnabled()) {
                    log.debug("Using JMS connection: " + conn);
                }
                return conn;
            } catch (JMSException e) {
                log.error("createConnection", e);
                Exception le = e.getLinkedException();
                if (le != null) {
                    log.error("linked exception", le);
                }
                throw new JMSSystemException("Unable to create connection to JMS connection factory", e);
            }        
        }
    }
    
    protected Session createSession(Connection conn) {
        try {
            // Transacted session
            return conn.createSession(true, Session.SESSION_TRANSACTED);
        } catch (JMSException e) {
            log.error("createSession", e);
            Exception le = e.getLinkedException();
            if (le != null) {
                log.error("linked exception", le);
            }
            throw new JMSSystemException("Unable to create JMS session", e);
        }
    }
    
    /**
     * A consumer receives no messages until startConnection has been called on the connection that
     * owns its session.
     */
    protected MessageConsumer createConsumer(Session session, Destination dest) {            
        try {                                                
            MessageConsumer consumer = session.createConsumer(dest);
            if (log.isDebugEnabled()) {
                log.debug("Using JMS consumer: " + consumer);
            }
            return consumer;
        } catch (JMSException e) {
            log.error("createConsumer", e);
            Exception le = e.getLinkedException();
            if (le != null) {
                log.error("linked exception", le);
            }
            throw new JMSSystemException(e);
        }
    }
    
    protected MessageProducer createProducer(Session session, Destination dest) {
        try {
            MessageProducer producer = session.createProducer(dest);
            if (log.isDebugEnabled()) {
                log.debug("Using JMS producer: " + producer);
            }
            return producer;
        } catch (JMSException e) {
            log.error("MessageProducer", e);
            Exception le = e.getLinkedException();
            if (le != null) {
                log.error("linked exception", le);
            }
            throw new JMSSystemException(e);
        }
    }
    
    /**
     * Returning on null lets a finally block close whatever was created even when setup failed
     * part-way.
     */
    protected void closeConsumer(MessageConsumer consumer) {
        if (consumer == null) return;
        try {
            consumer.close();
        } catch (JMSException e) {
            log.error("closeConsumer", e);
            Exception le = e.getLinkedException();
            if (le != null) {
                log.error("linked exception", le);
            }
            throw new JMSSystemException(e);
        }
    }
    
    /**
     * Applies only to the transacted sessions made by createSession; a failed commit surfaces as
     * JMSSystemException.
     */
    protected void commitSession(Session session) {
        if (session == null) return;
        try {
            session.commit();
        } catch (JMSException e) {
            log.error("commitSession", e);
            Exception le = e.getLinkedException();
            if (le != null) {
                log.error("linked exception", le);
            }
            throw new JMSSystemException(e);
        }        
    }
    
    /**
     * Rolling back a transacted session makes its received messages eligible for redelivery and
     * discards its uncommitted sends.
     */
    protected void rollbackSession(Session session) {
        if (session == null) return;
        try {
            session.rollback();
        } catch (JMSException e) {
            log.error("rollbackSession", e);
            Exception le = e.getLinkedException();
            if (le != null) {
                log.error("linked exception", le);
            }
            throw new JMSSystemException(e);
        }        
    }
    
    protected void closeSession(Session session) {
        if (session == null) return;
        try {
            session.close();
        } catch (JMSException e) {
            log.error("closeSession", e);
            Exception le = e.getLinkedException();
            if (le != null) {
                log.error("linked exception", le);
            }
            throw new JMSSystemException(e);
        }        
    }
    
    /**
     * Under JMS, closing a connection also closes its sessions, consumers and producers.
     */
    protected void closeConnection(Connection conn) {
        if (conn == null) return;
        try {
            conn.close();
        } catch (JMSException e) {
            log.error("closeConnection", e);
            Exception le = e.getLinkedException();
            if (le != null) {
                log.error("linked exception", le);
            }
            throw new JMSSystemException(e);
        }        
    }
    
    /**
     * Starting is what begins message delivery to consumers; producers can send without it.
     */
    protected void startConnection(Connection conn) {
        if (conn == null) return;
        try {
            conn.start();
        } catch (JMSException e) {
            log.error("startConnection", e);
            Exception le = e.getLinkedException();
            if (le != null) {
                log.error("linked exception", le);
            }
            throw new JMSSystemException(e);
        }        
    }
    
    /**
     * Runs as a privileged action so the read works under a security manager; on failure it logs
     * and returns null, which setCCL then ignores.
     */
    protected static ClassLoader getCCL() {
        try {
            return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
                @Override
                public ClassLoader run() {
                    return Thread.currentThread().getContextClassLoader();
                }
            });
        } catch(Exception e) {
            log.error("getContextClassLoader", e);
        }
        return null;
    }
    
    /**
     * A null loader is a no-op and failures are only logged, so the caller keeps running with
     * whatever loader the thread already had.
     */
    protected static void setCCL(final ClassLoader cl) {
        if (cl == null) return;
        try {
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    Thread.currentThread().setContextClassLoader(cl);
                    return null;
                }
            });
        } catch(Exception e) {
            log.error("setContextClassLoader", e);
        }
    }
    
    protected static MessageListener loadMessageListener(String messageListener) {
        try {
            // Class.forName resolves the name through the loader that defined JMSOperations, not
            // the thread context loader set by setCCL.
            Class<?> mlClz = Class.forName(messageListener);
            // The class needs an accessible no-argument constructor; a class that is not a
            // MessageListener fails the cast with an unwrapped ClassCastException.
            return MessageListener.class.cast(mlClz.newInstance());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            final JMSSystemException je = new JMSSystemException(e);
            log.error("Unable to load MessageListener class: " + messageListener, je);
            throw je;
        }        
    }
}
