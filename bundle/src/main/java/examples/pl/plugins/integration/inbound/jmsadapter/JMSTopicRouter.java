/*
 * Forwards each incoming message to a fixed list of destinations found through JNDI. The
 * constructor looks up the connection factory, opens and starts one shared connection, and
 * resolves each subscriber name into the destinations list. process casts generic work data to a
 * Message and hands it to onMessage. onMessage sends the message through one transacted session
 * per destination and commits those sessions only if every send succeeded.
 */
package examples.pl.plugins.integration.inbound.jmsadapter;

import gw.api.integration.inbound.work.Handler;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.InitialContext;

/**
 * JMS  MessageListener which routes incoming topic messages.
 * 
 */
public class JMSTopicRouter implements MessageListener, Handler {

  private String jndiConnectionFactory = "jms/topicCF";
  private String jndiTopicDestination = "jms/topic";
  /**
   * Resolved in this order at construction; a failed lookup makes the constructor throw.
   */
  private final String[] subscribers = { "jms/consumerQueue1", "jms/consumerQueue2" };

  private final ConnectionFactory cf;
  /**
   * Shared by every onMessage call, which opens fresh sessions on it each time.
   */
  private final Connection conn;

  private final List<Destination> destinations = new ArrayList<Destination>();

  public JMSTopicRouter() throws Exception {
      InitialContext ctx = new InitialContext();

      // lookup connection factory
      this.cf = (ConnectionFactory) ctx.lookup(jndiConnectionFactory);

      // get topic connection
      this.conn = cf.createConnection();
      this.conn.start();

      // lookup subscribers configured
      for (String dest : this.subscribers) {
          this.destinations.add((Destination) ctx.lookup(dest));
      }
      ctx.close();
  }

  @Override
  public void process(Object data) {
      onMessage(Message.class.cast(data));
  }

  public void onMessage(Message msg) {

      // Holds every session opened so far, so the finally block also closes sessions created
      // before a failed send.
      List<Session> sessions = new ArrayList<Session>();
      boolean sent = false;
      try {

          // send message to routes
          for (final Destination dest : this.destinations) {

              // create session
              Session session = conn.createSession(true, Session.SESSION_TRANSACTED);
              sessions.add(session);

              // create message producer
              MessageProducer messageProducer = session.createProducer(dest);

              // send message
              messageProducer.send(msg);
          }
          // Reached only when no send or session creation threw.
          sent = true;

      } catch (JMSException e) {
          // The checked exception is wrapped to fit the MessageListener signature; finally still
          // runs with sent false, so nothing is committed.
          throw new RuntimeException(e);
      } finally {

          for (final Session session : sessions) {
              try {
                  // commit only when every route took the message; close rolls back what is not committed
                  if (sent) {
                      session.commit();
                  }
                  session.close();
              } catch (final Exception e) {
                  // An exception thrown here replaces any exception that is already leaving the
                  // try block.
                  throw new RuntimeException(e);
              }

          }
      }

  }

}
