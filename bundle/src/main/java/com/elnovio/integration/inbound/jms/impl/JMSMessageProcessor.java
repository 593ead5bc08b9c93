/*
 * Polls one JMS destination in batches and hands each message to a listener delegate inside a
 * transactional work-set cycle. Construction looks up the connection factory and destination
 * through JNDI and opens a wrapped connection. start registers the destination in a JVM-wide list,
 * starts the connection and sets the running flag. Each findWork call opens a fresh session and
 * consumer, collects up to the batch limit within the polling interval and returns them as a data
 * set. process passes each message on, closing the data set commits or rolls back the session and
 * closes it, and stop and teardown clear the flag and close the connection.
 */
package com.elnovio.integration.inbound.jms.impl;

import com.elnovio.execution.Type;
import com.elnovio.integration.inbound.jms.JMSIntegrationException;
import com.elnovio.integration.inbound.jms.util.JMSListenerDelegate;
import com.elnovio.integration.inbound.jms.util.JMSOperations;
import com.elnovio.integration.inbound.jms.util.StringUtil;
import com.elnovio.integration.jndi.JNDIContext;
import com.elnovio.integration.runtime.Environment;

import gw.api.integration.inbound.work.Handler;
import gw.api.integration.inbound.work.Inbound;
import gw.api.integration.inbound.work.TransactionalWorkSetProcessor;
import gw.api.integration.inbound.work.TxContext;
import gw.api.integration.inbound.work.WorkContext;
import gw.api.integration.inbound.work.WorkData;
import gw.api.integration.inbound.work.WorkDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSMessageProcessor extends JMSOperations
                                 implements TransactionalWorkSetProcessor,
                                            Inbound {
  private final static Logger log = LoggerFactory.getLogger ( "Integration.JMS" ) ;
  /**
   * Destination JNDI names that have a started listener. The list is static, so every processor
   * loaded with this class shares it; checkIfRunning rejects a name already present, and stop
   * removes it.
   */
  private static final CopyOnWriteArrayList<String> _listeners = new CopyOnWriteArrayList<> ( ) ;
  /**
   * Set by start and cleared by stop. poll, process and the data set's close all read it, so work
   * that arrives after stop yields nothing or is rolled back.
   */
  private final AtomicBoolean _running = new AtomicBoolean ( ) ;
  private final Environment _env ;
  private final JNDIContext _jndi ;
  private final String _djndi ;
  private volatile ConnectionFactory _cf ;
  /**
   * Assigned only in initConn. The wrapper can swap its inner connection through reinit, so this
   * field keeps pointing at the same wrapper after construction.
   */
  private volatile JMSConnection     _c ;
  private volatile Destination       _d ;
  /**
   * _ds and _ms stay null when the configured string is empty, and createContext relies on that
   * null to choose the kind of consumer.
   */
  private String                     _ds ;
  private String                     _ms ;
  private boolean                    _nl ;
  private JMSListenerDelegate        _l ;
  private final int                  _pollinginterval;
  private final int                  _msgtimeout;
  /**
   * Caps the number of messages per poll. With zero the collect loop never runs, so every poll
   * returns null.
   */
  private final int                  _batchlimit ;
  private final Config               _config ;
  private final Handler              _handler ;
  public JMSMessageProcessor ( Environment env, JNDIContext jndi, Config config, Handler handler ) {
    super () ;
    _env = Objects.requireNonNull ( env, "Environment Service not available" ) ;
    _jndi = Objects.requireNonNull ( jndi, "JNDIContext Service not available" ) ;
    _djndi = Objects.requireNonNull ( config.destinationjndi(), "Destination JNDI cannot be null" ) ;
    _config = Objects.requireNonNull ( config, "Config cannot be null" ) ;
    _handler = Objects.requireNonNull ( handler, "Handler cannot be null" ) ;
    if ( !config.durablesubscription ( ).isEmpty ( ) ) {
      _ds = config.durablesubscription ( ) ;
      log.info ( "subscribing to durable subscription: {}", _ds ) ;
    }
    if ( !config.messageselector ( ).isEmpty ( ) ) {
      _ms = config.messageselector ( ) ;
      log.info ( "using message selector: {}", _ms ) ;
    }
    _nl = config.nolocal ( ) ;
    log.info ( "using nolocal: {}", _nl ) ;
    _msgtimeout = config.messagereceivetimeout ( ) ;
    // The receive timeout and polling interval are held in milliseconds, as receive(long) expects.
    // The logs use integer division by 1000, so 1500 shows as 1.
    log.info ( "message receive timeout: {}", _msgtimeout / 1000 ) ;
    _pollinginterval = config.pollinginterval ( );
    log.info ( "polling interval: {}", _pollinginterval / 1000 ) ;
    _batchlimit = config.batchlimit ( ) ;
    log.info ( "batch limit: {}", _batchlimit ) ;
    // This only prints a banner. The hard check in checkIfSupportedEnvironment lets an unmanaged
    // pool pass only in dev server mode or with the relax property, and the banner is skipped when
    // that property is true.
    if ( config.threadpooltype ( ) != Type.J2EE_MANAGED && !Boolean.getBoolean ( "gw.integration.jms.jee.relax.requirements" ) ) {
      log.warn ( "***********************************************************************************************************************" );
      log.warn ( "*** The JMS Inbound Integration is running in an unmanaged environment                                              ***" );
      log.warn ( "*** It does not provide necessary transactional guarantees and is intended to be used for development purposes only ***" );
      log.warn ( "***********************************************************************************************************************" );
    }
    // init fills _cf, _d and _c and makes construction fail if any of them is null, so a
    // constructed processor always holds a connection. The connection is not started until start.
    init ( ) ;
  }
  private void init ( Config config ) {
    checkIfSupportedEnvironment( config ) ;
    // This check also runs at construction, so a second processor for the same destination fails
    // before it opens any connection.
    checkIfRunning ( config.destinationjndi() ) ;
    try {
      String[] jndiPropertiesArray = config.JNDIproperties( );
      // The property array holds alternating keys and values: {"a","1","b","2"} yields a=1 and
      // b=2. With an odd length the read of i + 1 fails, and that surfaces as the wrapped
      // initialization failure below.
      final Map<String, String> jndiPropertiesMap = new HashMap<> ( jndiPropertiesArray.length / 2 ) ;
      for (int i = 0; i < jndiPropertiesArray.length; i += 2) {
        jndiPropertiesMap.put( jndiPropertiesArray[ i ], jndiPropertiesArray[ i + 1 ] ) ;
      }
      _cf = lookupConnectionFactory ( _jndi, config.connectionfactoryjndi(), jndiPropertiesMap ) ;
      _d = lookupDestination ( _jndi, config.destinationjndi ( ), jndiPropertiesMap ) ;
      initConn ( config ) ;
    } catch ( Throwable t ) {
      log.error ( "<init>", t ) ;
      throw new JMSIntegrationException ( "Failed initialization", t ) ;
    }
  }
  private void initConn ( Config config ) {
      // Wrapping the connection lets session creation replace a failed connection without
      // reassigning _c.
      _c = new JMSConnection ( createConnection ( ) ) ;
  }
  // Create a new Connection every time, do not try to reuse connections
  private Connection createConnection ( ) {
    // When StringUtil reports the user as empty, the factory is called without credentials;
    // otherwise the configured user and password are both passed.
    if ( StringUtil.isEmpty ( _config.user( ) ) ) {
      return createConnection ( _cf ) ;
    } else {
      return createConnectionLoginCredentials ( _cf, _config.user( ), _config.password( ) ) ;
    }
  }
  private Session createSession( Connection conn, boolean quiet ) {
    // Session creation is serialized on the processor, so concurrent polls open their sessions one
    // at a time.
    synchronized (this) {
      if ( quiet ) {
        return createSessionQuietly ( conn ) ;
      } else {
        return createSession(conn);
      }
    }
  }

  private void checkIfSupportedEnvironment(Config config) {
    // An unmanaged thread pool is accepted only in dev server mode (case ignored) or when the
    // relax system property is true; in every other case construction fails here.
    if (config.threadpooltype() != Type.J2EE_MANAGED &&
            !config.servermode()
                    .equalsIgnoreCase("dev")) {
      if ( !Boolean.getBoolean ( "gw.integration.jms.jee.relax.requirements" ) ) {
        JMSIntegrationException ex = new JMSIntegrationException(new UnsupportedOperationException("JMS Integration Service not supported with unmanaged threads"));
        log.error ( ex.getMessage ( ), ex ) ;
        throw ex ;
      } else {
        log.warn ( "Relaxing JEE server requirements - This servlet container does not implement JMS" ) ;
      }
    }
  }
  private void checkIfRunning(String destination) {
    if (_listeners.contains( destination ) ) {
      JMSIntegrationException ex = new JMSIntegrationException("Listener already started on destination: " + destination) ;
      log.error( ex.getMessage(), ex ) ;
      throw ex ;
    }
  }
  @Override
  public WorkDataSet findWork ( ) {
    // Returns null when the processor is stopped or when no message arrived within the polling
    // interval.
    return poll ( ) ;
  }
  public Inbound getInbound ( ) {
    return this ;
  }
  public void process ( WorkContext ctx, WorkData data ) {
    if ( _running.get() ) {
      JMSData _data = JMSData.class.cast ( data ) ;
      JMSContext _ctx = JMSContext.class.cast ( ctx ) ;

      log.debug ( "process( {}, {} )", _data, _ctx ) ;
      try {
        _l.processMessage( _data.getMessage() ) ;
      } catch ( Exception e ) {
        // The rollback mark makes the data set's close roll back the whole session, so every
        // message of this batch is undone, not just the failing one.
        _ctx.setRollbackOnly() ;
        log.error ( "processMessage", e ) ;
        throw new JMSIntegrationException ( e ) ;
      }
    } else {
      // After stop the message is not processed, and the context is still marked so nothing from
      // the batch is committed.
      JMSContext.class.cast ( ctx ).setRollbackOnly();
      log.info ( "ignoring, already shutdown {}, {} )", data, ctx ) ;
    }
  }
  public void start ( ) {
    // The check runs again because another processor for the same destination may have started
    // since construction.
    checkIfRunning( _djndi ) ;
    log.info ( "JMS listener starting for destination: " + _d + " [" + _djndi + "]" ) ;
    // A new listener delegate is built on each start from the environment and handler.
    _l = JMSListenerDelegate.createJMSListener ( _env, _handler ) ;
    startConnection ( _c ) ;
    _listeners.addIfAbsent ( _djndi ) ;
    // The flag is set last, so poll and process treat the processor as running only once the
    // connection is started and the destination is registered.
    _running.compareAndSet ( false, true ) ;
  }
  private void init ( ) {
    init ( _config ) ;
    Objects.requireNonNull ( _cf, String.format ( "Connection Factory %s cannot be null", _config.connectionfactoryjndi() ) ) ;
    Objects.requireNonNull ( _d, String.format ( "Destination %s cannot be null", _config.destinationjndi() ) );
    Objects.requireNonNull ( _c, "Connection cannot be null" ) ;
  }
  public void stop ( ) {
    // Only the call that flips running from true to false closes the connection, so repeated stops
    // do nothing.
    Connection conn = _c ;
    if ( _running.compareAndSet ( true, false ) )  {
      log.info ( "JMS listener stopping for destination: " + _d + " [" + _djndi +"]" ) ;
      try {
        closeConnection ( conn ) ;
      } finally {
        // The name is released even if closing fails, so a later start on this destination is not
        // refused.
        _listeners.remove ( _djndi ) ;
      }
    }
  }
  public void teardown() {
    // teardown stops the processor first if it is running, then closes the connection quietly in
    // every case. That way it also releases the connection of a processor that was never started.
    Connection conn = _c ;
    try {
      if ( _running.get() ) {
        stop();
      }
    } finally {
      closeConnectionQuietly( conn ) ;
    }
  }
  class JMSConnection implements Connection {
    /**
     * Holds the current provider connection. reinit swaps it, and every delegating method reads it
     * fresh.
     */
    final AtomicReference<Connection> _conn = new AtomicReference<> ( ) ;
    private Connection conn () {
      return _conn.get () ;
    }
    JMSConnection ( Connection conn ) {
      _conn.set ( conn ) ;
    }
    @Override
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
      // On a JMSException the wrapper reconnects once and retries, and a second failure
      // propagates. Locking on the wrapper keeps two threads from reconnecting at the same time.
      synchronized ( this ) {
        try {
          return conn ().createSession ( transacted, acknowledgeMode ) ;
        } catch ( JMSException e ) {
          reinit ( ) ;
          return conn ( ).createSession ( transacted, acknowledgeMode );
        }
      }
    }
    @Override
    public Session createSession(int sessionMode) throws JMSException {
      // Same single reconnect-and-retry as the two-argument form.
      synchronized ( this ) {
        try {
          return conn ().createSession ( sessionMode ) ;
        } catch ( JMSException e ) {
          reinit ( ) ;
          return conn ( ).createSession ( sessionMode );
        }
      }
    }
    @Override
    public Session createSession() throws JMSException {
      // Same single reconnect-and-retry as the two-argument form.
      synchronized ( this ) {
        try {
          return conn ().createSession() ;
        } catch ( JMSException e ) {
          reinit ( ) ;
          return conn ( ).createSession();
        }
      }
    }
    void reinit () {
      Connection conn = conn () ;
      // The new connection is created before the old one is closed, so if creating throws, the
      // current connection stays in place.
      Connection newConn = createConnection() ;
      JMSMessageProcessor.this.closeConnectionQuietly( conn ) ;
      JMSMessageProcessor.this.startConnection( newConn ) ;
      _conn.compareAndSet ( conn, newConn ) ;
    }
    @Override
    public void start() throws JMSException {
      // Unlike session creation, these delegating methods do not reconnect on failure.
      conn ().start () ;
    }
    @Override
    public void stop() throws JMSException {
      conn ().stop () ;
    }
    @Override
    public void close() throws JMSException {
      conn ( ).close ( ) ;
    }
    @Override
    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
      return conn ( ).createConnectionConsumer ( destination, messageSelector, sessionPool, maxMessages );
    }
    @Override
    public ConnectionConsumer createSharedConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool serverSessionPool, int maxMessages) throws JMSException {
      return conn ( ).createSharedConnectionConsumer ( topic, subscriptionName, messageSelector, serverSessionPool, maxMessages );
    }
    @Override
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
      return conn ( ).createDurableConnectionConsumer ( topic, subscriptionName, messageSelector, sessionPool, maxMessages );
    }
    @Override
    public ConnectionConsumer createSharedDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool serverSessionPool, int maxMessages) throws JMSException {
      return conn ( ).createSharedDurableConnectionConsumer ( topic, subscriptionName, messageSelector, serverSessionPool, maxMessages );
    }
    @Override
    public String getClientID() throws JMSException {
      return conn ( ).getClientID ( );
    }
    @Override
    public void setClientID(String clientID) throws JMSException {
      conn ( ).setClientID(clientID);
    }
    @Override
    public ConnectionMetaData getMetaData() throws JMSException {
      return conn ( ).getMetaData ( );
    }
    @Override
    public ExceptionListener getExceptionListener() throws JMSException {
      return conn ( ).getExceptionListener ( );
    }
    @Override
    public void setExceptionListener(ExceptionListener listener) throws JMSException {
      conn ( ).setExceptionListener ( listener );
    }

    @Override public String toString ( ) {
      return "JMSConnection{" + "_conn=" + _conn + '}' ;
    }
  }
  /**
   * Holds one poll's session and consumer, plus the rollback mark that decides whether closing the
   * data set commits or rolls back.
   */
  class JMSContext implements TxContext, AutoCloseable {
    final Session _s ;
    final MessageConsumer _mc ;
    boolean _rb = false ;
    /**
     * close or cleanup claims each flag by compareAndSet, so each resource is closed at most once,
     * whichever path runs first.
     */
    AtomicBoolean _sClosed = new AtomicBoolean ( false ) ;
    AtomicBoolean _mcClosed = new AtomicBoolean ( false ) ;

    JMSContext ( Session s, MessageConsumer mc ) {
      _s = s ;
      _mc = mc ;
    }
    Session getSession () {
      return _s ;
    }
    MessageConsumer getConsumer () {
      return _mc ;
    }
    public boolean isRollback ( ) {
      return _rb ;
    }
    @Override public void setRollbackOnly ( ) {
      _rb = true ;
    }
    public boolean closed() {
      // True once either resource has started closing; poll and the data set then treat the
      // context as gone.
      return _mcClosed.get() || _sClosed.get();
    }
    @Override public void close() {
      // make sure both variables are updated
      if ( _mcClosed.compareAndSet ( false, true ) ) {
        closeConsumer( _mc ) ;
      }
      if ( _sClosed.compareAndSet ( false, true ) ) {
        closeSession( _s ) ;
      }
    }

    public void cleanup() {
      // Same once-only closing as close, but through the quiet helpers. Used after an empty poll,
      // after a failed receive, and when the poll loop finds the context already closed.
      if ( _mcClosed.compareAndSet ( false, true ) ) {
        closeConsumerQuietly( _mc ) ;
      }
      if ( _sClosed.compareAndSet ( false, true ) ) {
        closeSessionQuietly( _s ) ;
      }
    }

    @Override public String toString ( ) {
      return "JMSContext [_s=" + _s + ", _mc=" + _mc + ", _rb=" + _rb + "]" ;
    }
  }
  /**
   * With ds null the result is a plain consumer; with a subscription name but no selector, a
   * durable subscriber; with both, a durable subscriber using the selector and nolocal. ms and nl
   * are used only together with ds, and any failure is wrapped in JMSIntegrationException.
   */
  JMSContext createContext ( Connection c, Destination d, String ds, String ms, boolean nl ) {
    try {
      if ( ds == null ) {
        return createQContext ( c, d ) ;
      } else if ( ms == null ) {
        return createDSContext ( c, d, ds ) ;
      } else {
        return createDSContextMS ( c, d, ds, ms, nl ) ;
      }
    } catch ( Exception e ) {
      throw new JMSIntegrationException ( e ) ;
    }
  }
  JMSContext createDSContext ( Connection c, Destination d, String ds ) {
    // Create a new Session every time, do not try to reuse Sessions
    Session s = createSession ( c, false ) ;
    MessageConsumer mc = createDurableSubscriber ( s, d, ds ) ;
    return new JMSContext ( s, mc ) ;
  }
  JMSContext createDSContextMS ( Connection c, Destination d, String ds, String ms, boolean nl ) {
    // Create a new Session every time, do not try to reuse Sessions
    Session s = createSession ( c, false ) ;
    MessageConsumer mc = createDurableSubscriber ( s, d, ds, ms, nl ) ;
    return new JMSContext ( s, mc ) ;
  }
  JMSContext createQContext ( Connection c, Destination d ) {
    // Create a new Session every time, do not reuse Sessions
    Session s = createSession ( c, false ) ;
    MessageConsumer mc = createConsumer ( s, d ) ;
    return new JMSContext ( s, mc ) ;
  }
  /**
   * One poll's batch. The work framework iterates over it, and closing it ends the session's unit
   * of work.
   */
  class JMSDataSet implements WorkDataSet {
    JMSContext _ctx ;
    List<JMSData> _msgs ;
    Iterator<JMSData> _iter ;
    AtomicBoolean _closed = new AtomicBoolean ( false ) ;
    JMSDataSet ( JMSContext ctx, List<Message> msgs ) {
      _ctx = ctx ;
      _msgs = new LinkedList<> ( ) ;
      for ( Message m: msgs ) {
        // Null entries are dropped, so the iterator yields only real messages.
        if ( m != null ) {
          _msgs.add( new JMSData ( m ) ) ;
        }
      }
      _iter = _msgs.iterator() ;
    }
    public boolean hasNext ( ) {
      return _iter.hasNext ( ) ;
    }
    public WorkData getData ( ) {
      return _iter.next ( ) ;
    }
    public WorkContext getContext ( ) {
      return _ctx ;
    }
    public void close() {
      // The first close wins. The session is committed or rolled back only while the processor
      // runs and the context is still open; otherwise it is rolled back quietly. The context is
      // closed in every case.
      if ( _closed.compareAndSet( false, true ) ) {
        try {
          if ( JMSMessageProcessor.this._running.get() && !_ctx.closed() ) {
            commitOrRollback();
          } else {
            rollbackSessionQuietly( _ctx.getSession() ) ;
          }
        } finally {
          _ctx.close();
        }
      }
    }
    public void commitOrRollback ( ) {
      try {
        if ( _ctx.isRollback() ) {
          rollbackSession( _ctx.getSession() ) ;
        } else {
          commitSession( _ctx.getSession() ) ;
        }
      } catch (Exception e) {
        // failures are only reported while the processor is still running
        if ( _running.get() ) {
          throw new JMSIntegrationException( e ) ;
        }
      }
    }
    @Override public String toString ( ) {
      return "JMSDataSet [num=" + _msgs.size() + ", _msgs=" + _msgs +
                       ", _ctx=" + _ctx + "]";
    }
  }
  class JMSData implements WorkData {
    Message _msg ;
    JMSData ( Message msg ) {
      _msg = msg ;
    }
    Message getMessage () {
      return _msg ;
    }
    @Override
    public String toString() {
      return "JMSData [" + jmsid( _msg ) + "]";
    }
  }
  /**
   * A message whose ID cannot be read still gets a printable label, so toString does not fail.
   */
  String jmsid ( Message msg ) {
    try {
      return msg.getJMSMessageID ( ) ;
    } catch (JMSException e ) {
      return "unknownID" ;
    }
  }

  JMSDataSet poll() {
    if ( _running.get() ) {
      log.debug ( "poll() JMS" ) ;
      try {
        // The capacity equals the batch limit. A negative limit makes this constructor throw, and
        // while running that is wrapped below.
        final List<Message> msgs = new ArrayList<>(_batchlimit);
        // A new session and consumer are opened for each poll. They are either handed to the data
        // set or cleaned up in this method.
        JMSContext ctx = createContext(_c, _d, _ds, _ms, _nl);
        // Example: with a 30000 ms interval, a batch limit of 10 and a 5000 ms receive timeout,
        // the loop ends after 10 messages or about 30 s. The deadline is checked only between
        // receives, so a poll can run past it by up to one receive timeout.
        long pollMax = System.currentTimeMillis() + _pollinginterval;
        // Collect messages until the batch limit is reached, the polling interval elapses or the processor stops
        while ( msgs.size() < _batchlimit ) {
          // If another path has closed the context, it is cleaned up and the loop ends with what
          // has been collected so far.
          if ( ctx.closed() ) {
            ctx.cleanup();
            break;
          }
          Message m = retrieveMessage(ctx, pollMax);
          if (m != null) {
            msgs.add(m);
          }
          log.debug("poll time left: {}", (pollMax - System.currentTimeMillis()) / 1000.);
          if (!_running.get() || System.currentTimeMillis() >= pollMax) {
            break;
          }
        }
        // An empty batch returns null rather than an empty set, so the framework gets no data set
        // to close; the context is cleaned up here instead.
        if (msgs.size() == 0) {
          // ensure we close down the consumer and session
          ctx.cleanup();
          return null;
        }
        JMSDataSet ds = new JMSDataSet(ctx, msgs);
        log.debug("jmsds: {}", ds);
        return ds;
      } catch (Exception e) {
        // After stop, failures are not reported, and the method falls through to return null.
        if (_running.get()) {
          log.error("poll", e);
          throw new JMSIntegrationException ( e ) ;
        }
      }
    }
    return null ;
  }
  private Message retrieveMessage(JMSContext ctx, long pollMax) {
    do {
      // Stopping or reaching the deadline ends the wait with null; a null receive just loops until
      // one of them happens.
      if (!_running.get() || System.currentTimeMillis() >= pollMax) {
        break;
      }
      try {
        // receive waits up to _msgtimeout milliseconds; in JMS a timeout of zero waits without
        // limit.
        final Message m = ctx.getConsumer().receive(_msgtimeout);
        if (m == null) {
          continue;
        }
        log.debug("retrieveMessage: {}", m);
        return m;
      } catch (Exception e) {
        // a failed receive is no empty destination: close the session and report it
        ctx.cleanup();
        throw new JMSIntegrationException ( e ) ;
      }
    } while (true);
    return null;
  }

  /**
   * begin returns the context unchanged and commit only logs. The session is committed or rolled
   * back when the data set is closed, based on the mark that rollback sets.
   */
  public TxContext begin ( TxContext ctx ) {
    log.debug ( "begin", ctx ) ;
    return ctx ;
  }

  public void commit ( TxContext ctx ) {
    log.debug ( "commit", ctx ) ;
  }

  public void rollback ( TxContext ctx ) {
    log.debug ( "rollback", ctx ) ;
    // Marks the poll's context so that the data set's close rolls the session back.
    ctx.setRollbackOnly ( ) ;
  }

}
