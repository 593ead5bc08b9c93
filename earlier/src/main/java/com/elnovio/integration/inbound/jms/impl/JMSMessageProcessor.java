/*
 * Turns a JMS destination into batches of work for the inbound work framework. The constructor
 * reads the listener delegate, connection factory, destination and connection through the JNDI
 * context, and parses the timing options into milliseconds. start() starts the connection, marks
 * the processor running and records the destination in a static list shared by all instances,
 * which blocks a second running processor on the same destination; stop() undoes these steps. Each
 * findWork call polls: it opens a new session and consumer, collects messages until the batch
 * limit or the polling deadline, and wraps them with their context in a data set. process passes
 * each message to the listener delegate and flags the context for rollback on failure; closing the
 * data set then rolls back or commits the session and closes it together with the consumer.
 */
package com.elnovio.integration.inbound.jms.impl;

import com.google.common.base.Preconditions;
import com.elnovio.integration.inbound.jms.Config;
import com.elnovio.integration.inbound.jms.JMSSystemException;
import com.elnovio.integration.inbound.jms.util.JMSListenerDelegate;
import com.elnovio.integration.inbound.jms.util.JMSOperations;
import com.elnovio.integration.inbound.work.Inbound;
import com.elnovio.integration.inbound.work.TransactionalWorkSetProcessor;
import com.elnovio.integration.inbound.work.TxContext;
import com.elnovio.integration.inbound.work.WorkContext;
import com.elnovio.integration.inbound.work.WorkData;
import com.elnovio.integration.inbound.work.WorkDataSet;
import com.elnovio.integration.jndi.JNDIContext;
import com.elnovio.integration.runtime.Environment;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSMessageProcessor extends JMSOperations implements TransactionalWorkSetProcessor, Inbound {

    private static final Logger log = LoggerFactory.getLogger( JMSMessageProcessor.class );

    // Statics
    private static final List<String> _listeners = new CopyOnWriteArrayList<String>();
    
    // Dependencies
    private final AtomicBoolean _running = new AtomicBoolean();
    private final Environment _env;
    private final JNDIContext _jndi;
    /**
     * Used as the key in the shared static listener list, so start and stop add and remove the
     * same entry.
     */
    private final String _djndi;

    // JMS Connection
    private ConnectionFactory _cf;
    private Connection _c;
    private Destination _d;
    private JMSListenerDelegate _l;
    
    // Config Parameters
    private final int _pollinginterval;
    /**
     * This value and the polling interval are kept in milliseconds, converted from the seconds
     * given in the configuration.
     */
    private final int _msgtimeout;
    /**
     * A count of messages, not a time: a poll stops collecting once this many messages are
     * gathered.
     */
    private final int _batchlimit;
    
    // BEGIN Bootstrap processing
    public JMSMessageProcessor( Environment env, JNDIContext jndi, Config config ) {
        // The dependencies are assigned first because init and initLogin read the _env and _jndi
        // fields.
        _env = Preconditions.checkNotNull( env, "Environment Service not available" );
        _jndi = Preconditions.checkNotNull( jndi, "JNDIContext Service not available" );
        _djndi = Preconditions
                .checkNotNull( config.destinationjndi(), "Destination JNDI cannot be null" );
        
        // use login credentials only when a user is configured
        if ( config.user() != null && !"".equals(config.user()) ) {
            // Any non-null, non-empty user selects the credential-based connection, and the
            // configured password is passed on unchanged.
            initLogin(config);
        } else {
            init( config );
        }

        // check for message receive timeout option
        if ( config.messagereceivetimeout() != null && !"".equals( config.messagereceivetimeout() ) ) {
            // Example: "30" gives 30000 ms; a non-numeric value makes Integer.parseInt throw
            // NumberFormatException, so construction fails.
            _msgtimeout = Integer.parseInt( config.messagereceivetimeout() ) * 1000;
        } else {
            _msgtimeout = 15000;
        }
        log.info( "message receive timeout: {}", _msgtimeout / 1000 );

        // check for polling interval option
        if ( config.pollinginterval() != null && !"".equals( config.pollinginterval() ) ) {
            _pollinginterval = Integer.parseInt( config.pollinginterval() ) * 1000;
        } else {
            _pollinginterval = 15000;
        }
        log.info( "polling interval: {}", _pollinginterval / 1000 );

        // check for batch limit option
        if ( config.batchlimit() != null && !"".equals( config.batchlimit() ) ) {
            _batchlimit = Integer.parseInt( config.batchlimit() );
        } else {
            _batchlimit = 5;
        }
        log.info( "batch limit: {}", _batchlimit );
    }

    /**
     * The environment and destination checks run before the try block, so they throw their own
     * JMSSystemException before any lookup or connection is attempted.
     */
    private void init( Config config ) {
        checkIfSupportedEnvironment( _env);
        checkIfRunning( config.destinationjndi() );
        try {
            // Instantiate the listener delegate, based on the osgiservice option
            if ( config.osgiservice() != null && Boolean.parseBoolean(config.osgiservice()) )
            {
                _l = JMSListenerDelegate.createJMSListenerOSGi( _env, config.messagelistener() );
            }
            else
            {
                _l = JMSListenerDelegate.createJMSListener( _env, config.messagelistener() );
            }
            log.info( "Using message listener: {}", _l );

            _cf = lookupConnectionFactory( _jndi, config.connectionfactoryjndi() );
            _d = lookupDestination( _jndi, config.destinationjndi() );
            _c = createConnection( _cf );
        } catch ( Throwable t ) {
            log.error( "<init>", t );
            throw new JMSSystemException( "Failed initialization", t );
        }
    }

    /**
     * Follows the same steps as init, but the connection is created with the configured user and
     * password, and the chosen listener is not logged.
     */
    private void initLogin(Config config) {
        checkIfSupportedEnvironment( _env);
        checkIfRunning( config.destinationjndi() );
        try {
            // Instantiate the listener delegate, based on the osgiservice option
            if ( config.osgiservice() != null && Boolean.parseBoolean(config.osgiservice()) )
            {
                _l = JMSListenerDelegate.createJMSListenerOSGi( _env, config.messagelistener() );
            }
            else
            {
                _l = JMSListenerDelegate.createJMSListener( _env, config.messagelistener() );
            }

            _cf = lookupConnectionFactory( _jndi, config.connectionfactoryjndi() );
            _d = lookupDestination( _jndi, config.destinationjndi() );
            _c = createConnectionLoginCredentials( _cf, config.user(), config.password() );
        } catch ( Throwable t ) {
            log.error( "<init>", t );
            throw new JMSSystemException( "Failed initialization", t );
        }
    }

    /**
     * Only WebSphere and WebLogic pass; any other server type, null included, raises a
     * JMSSystemException whose cause is an UnsupportedOperationException.
     */
    private void checkIfSupportedEnvironment( Environment env) {
        Environment.ServerType type = _env.getServerType();
        if ( !Environment.ServerType.WebSphere.equals( type ) 
        		&& ! Environment.ServerType.WebLogic.equals( type ) ) {
            JMSSystemException ex = 
                    new JMSSystemException( new UnsupportedOperationException( 
                            "JMS Integration Service not supported on server runtime " + type ) );
            log.error( ex.getMessage(), ex );
            throw ex;
        }
    }
    
    /**
     * The list holds only destinations of started processors, so two processors can be constructed
     * for one destination, and the second then fails in start.
     */
    private void checkIfRunning( String dest ) {
    	if ( _listeners.contains( dest )) {
            JMSSystemException ex = 
                    new JMSSystemException( "Listener already started on destination: " + dest );
            log.error( ex.getMessage(), ex );
            throw ex;
    	}
    }
    // END Bootstrap processing

    // BEGIN Inbound WorkSetProcessor
    @Override
    public WorkDataSet findWork() {
        return this.poll();
    }

    @Override
    public Inbound getInbound() {
        return this;
    }

    @Override
    public void process( WorkContext ctx, WorkData data ) {
        JMSData _data = JMSData.class.cast( data );
        JMSContext _ctx = JMSContext.class.cast( ctx );
        log.debug( "process( {}, {} )", _data, _ctx );
        try {
            _l.processMessage( _data.getMessage() );
        }
        catch ( Exception e ) {
            _ctx.setRollbackOnly();
            log.error( "processMessage", e );

            // Here the error must propagate
            throw new JMSSystemException( e );
        }
    }
    // END Inbound WorkSetProcessor
 
    // Lifecycle
    public void start() {
        // Checked again here because construction does not add the destination to the list.
        checkIfRunning( _djndi );
        log.info( "JMS listener starting for destination: " + _d + " [" + _djndi + "]" );
        // The connection is started before the running flag is set, so poll keeps returning null
        // until the connection is up.
        startConnection( _c );
        _running.set( true );
        _listeners.add( _djndi );
    }

    public void stop() {
        log.info( "JMS listener stopping for destination: " + _d + " [" + _djndi + "]" );
        // The flag is cleared first, so a running receive loop ends after its current receive, and
        // an exception thrown during the stop makes poll return null instead of throwing.
        _running.set( false );
        _listeners.remove( _djndi );
        closeConnection( _c );
    }

    public void teardown() {
    }
    
    class JMSContext implements TxContext {
        final Session _s;
        final MessageConsumer _mc;

        /**
         * Starts false and is never reset, so a single failed message decides the outcome of the
         * whole batch.
         */
        boolean _rb = false;

        JMSContext( Session s, MessageConsumer mc ) {
            _s = s;
            _mc = mc;
        }

        Session getSession() {
            return _s;
        }

        MessageConsumer getConsumer() {
            return _mc;
        }

        public boolean isRollback() {
            return _rb;
        }

        @Override
        public void setRollbackOnly() {
            _rb = true;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append( "JMSContext [_s=" );
            builder.append( _s );
            builder.append( ", _mc=" );
            builder.append( _mc );
            builder.append( ", _rb=" );
            builder.append( _rb );
            builder.append( "]" );
            return builder.toString();
        }

    }

    /**
     * Each poll gets its own session and consumer on the shared connection; cleanup closes both of
     * them.
     */
    JMSContext createContext( Connection c, Destination d ) {
        Session s = createSession( c );
        MessageConsumer mc = createConsumer( s, d );

        return new JMSContext( s, mc );
    }

    class JMSDataSet implements WorkDataSet {
        JMSContext _ctx;
        List<JMSData> _msgs;
        Iterator<JMSData> _iter;

        boolean _closed = false;

        JMSDataSet( JMSContext ctx, List<Message> msgs ) {
            _ctx = ctx;

            _msgs = new LinkedList<JMSData> ();
            for ( Message m : msgs ) {
                // Null entries are dropped, so the count shown by toString includes only real
                // messages.
                if ( m != null ) {
                    _msgs.add( new JMSData( m ) );
                }
            }
            _iter = _msgs.iterator();
        }

        @Override
        public boolean hasNext() {
            return _iter.hasNext();
        }

        @Override
        public WorkData getData() {
            // Once the iterator is exhausted this throws NoSuchElementException, so hasNext must
            // be checked first.
            return _iter.next();
        }

        @Override
        public WorkContext getContext() {
            return _ctx;
        }

        @Override
        public void close() {
            // The flag makes close run only once; if cleanup throws, the flag stays false and a
            // later close tries again.
            if ( !_closed ) {
                cleanup (_ctx);
                _closed = true;
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append( "JMSDataSet [num=" );
            builder.append( _msgs.size() );
            builder.append( ", _msgs=" );
            builder.append( _msgs );
            builder.append( ", _ctx=" );
            builder.append( _ctx );
            builder.append( "]" );
            return builder.toString();
        }

    }

    class JMSData implements WorkData {
        Message _msg;

        JMSData( Message msg ) {
            _msg = msg;
        }

        Message getMessage () {
            return _msg;
        }
        
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append( "JMSData [" );
            // jmsid is used so that toString cannot throw a JMSException.
            builder.append( jmsid (_msg) );
            builder.append( "]" );
            return builder.toString();
        }


    }

    // POLL stuff
    String jmsid( Message msg ) {
        try {
            return msg.getJMSMessageID();
        } catch ( JMSException e ) {
        }
        // Reached only when the provider throws JMSException while reading the ID.
        return "unknownID";
    }

    JMSDataSet poll() {

        // While not running, findWork gets null and no session is opened.
        if ( _running.get( ) ) {
            log.debug( "poll() JMS" );

            try {
                List<Message> msgs = new LinkedList<Message>();
                JMSContext ctx = createContext( _c, _d );

                    // Example: with a 15000 ms interval starting at time t, collecting ends at
                    // t+15000 even if fewer than the batch limit have arrived.
                    long pollMax = System.currentTimeMillis() + _pollinginterval;
                    // Example: with limit 5, the loop ends as soon as the fifth message is added;
                    // a limit of 0 or less skips the loop, and the resulting empty data set still
                    // holds an open session.
                    while ( msgs.size( ) < _batchlimit ) {
                        Message m = retrieveMessage( ctx, pollMax );
                        if ( m != null ) {
                            msgs.add( m );
                        }
                        log.debug( "poll time left: {}", ( pollMax - System.currentTimeMillis( ) ) / 1000.00d);
                        if ( !_running.get( ) ) {
                            break;
                        } else if ( System.currentTimeMillis( ) >= pollMax ) {
                            break;
                        }
                    }

                // Even an empty batch comes back as a data set, and its context is committed and
                // closed only when close is called.
                JMSDataSet ds = new JMSDataSet( ctx, msgs );
                log.debug( "jmsds: {}", ds );
                return ds;
            } catch ( Exception e ) {
                // An exception while not running is treated as part of stopping and gives null;
                // otherwise it is logged and thrown again, wrapped.
                if ( _running.get( ) ) {
                    log.error( "poll", e );

                    // If we still arn't stopped then throw a System Exception
                    throw new JMSSystemException( e );
                } else {
                    // Something going on during a stop, abort
                    return null;
                }
            }
        }

        // Not started
        return null;
    }

    /**
     * The session is committed or rolled back according to the context flag, then the session and
     * the consumer are closed in that order; if the commit or rollback throws, neither close runs.
     */
    void cleanup( JMSContext ctx ) {
        try {
            if ( ctx.isRollback( ) ) {
                rollbackSession( ctx.getSession( ) );
            } else {
                commitSession( ctx.getSession( ) );

            }
            closeSession( ctx.getSession( ) );
            closeConsumer( ctx.getConsumer( ) );
        } catch ( Exception e ) {
            throw new JMSSystemException( e );
        }
    }

    /**
     * Each receive waits up to the message timeout, and the deadline is checked only after a
     * receive returns empty. With 15 s for both the timeout and the interval, an empty queue takes
     * one or two receives, and a poll can run past pollMax by up to one timeout.
     */
    private Message retrieveMessage( JMSContext ctx, long pollMax ) throws JMSException {
        while( _running.get() ) {
            Message m = ctx.getConsumer().receive( _msgtimeout );
            if ( m != null ) {
                log.debug( "retrieveMessage: {}", m );
                return m;
            } else if ( System.currentTimeMillis() > pollMax ) {
                break;
            }
        }
        return null;
    }

    @Override
    public TxContext begin( TxContext ctx ) {
        log.debug( "begin", ctx );
        return ctx;
    }

    @Override
    public void commit( TxContext ctx ) {
        log.debug( "commit", ctx );
    }

    @Override
    public void rollback( TxContext ctx ) {
        log.debug( "rollback", ctx );
        // Only sets the context flag; the session itself is rolled back in cleanup.
        ctx.setRollbackOnly();
        return;
    }
}
