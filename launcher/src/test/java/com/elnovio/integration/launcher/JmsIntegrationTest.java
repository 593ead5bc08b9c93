/*
 * Runs the JMS integration through the Launcher against a broker found through JNDI, using the
 * example configuration pointed at a queue per test. The test's own connection and non-transacted
 * auto-acknowledge session, opened before each test and closed after it, send messages and check
 * what stays on queues. Handlers record messages in static queues, and RefusesFirst throws on a
 * first delivery. The tests cover committed delivery, redelivery after a failure, a durable
 * subscription that cannot be made, and the example topic router.
 */
package com.elnovio.integration.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gw.api.integration.inbound.work.Handler;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JmsIntegrationTest {

  public static class Recorder implements Handler {
    /**
     * The field is static because the Launcher creates the handler by class name.
     */
    static final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

    @Override
    public void process(Object data) {
      received.add((Message) data);
    }
  }

  /** Refuses the first delivery of each message. */
  public static class RefusesFirst implements Handler {
    static final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

    @Override
    public void process(Object data) {
      received.add((Message) data);
      try {
        // A first delivery has JMSRedelivered false and is refused; the redelivery passes. The
        // JMSException is wrapped because process cannot throw checked exceptions.
        if (!((Message) data).getJMSRedelivered()) {
          throw new IllegalStateException("first delivery refused");
        }
      } catch (JMSException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private Connection connection;
  private Session session;

  @Before
  public void connect() throws Exception {
    // A no-argument InitialContext takes its environment from system properties and any
    // jndi.properties on the class path.
    ConnectionFactory cf = (ConnectionFactory) new InitialContext().lookup("jms/topicCF");
    connection = cf.createConnection();
    connection.start();
    // Non-transacted with auto-acknowledge, so sends go out at once and each message the test
    // receives is acknowledged on receipt.
    session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
  }

  @After
  public void disconnect() throws JMSException {
    // Closing the connection also closes its session, producers and consumers.
    connection.close();
  }

  /** The example configuration on a queue of the test's own, with the given handler. */
  private static Properties example(String queue, Class<?> handler) throws Exception {
    Properties config = new Properties();
    try (Reader in = Files.newBufferedReader(Paths.get("examples/jms.properties"))) {
      config.load(in);
    }
    config.setProperty("destinationjndi", queue);
    // Replaces "inbound" in jndiproperties with the test's queue name, so the JNDI entries follow
    // the queue set in destinationjndi.
    config.setProperty("jndiproperties", config.getProperty("jndiproperties").replace("inbound", queue));
    config.setProperty("handler", handler.getName());
    return config;
  }

  private void send(String destination, String text) throws JMSException {
    // Names the queue directly rather than through JNDI, and uses a new producer for each send.
    session.createProducer(session.createQueue(destination)).send(session.createTextMessage(text));
  }

  private static String text(Message message) throws JMSException {
    assertNotNull("no message", message);
    // The null check comes first, so a timed-out poll reports "no message" rather than throwing
    // NullPointerException.
    return ((TextMessage) message).getText();
  }

  @Test
  public void messagesReachTheHandlerAndOnceCommittedAreNotReceivedAgain() throws Exception {
    try (Launcher launcher = Launcher.start(example("committed", Recorder.class))) {
      for (String text : Arrays.asList("a", "b", "c")) {
        send("committed", text);
      }
      for (String text : Arrays.asList("a", "b", "c")) {
        assertEquals(text, text(Recorder.received.poll(30, TimeUnit.SECONDS)));
      }
      // Three quiet seconds show that no message was delivered twice.
      assertNull(Recorder.received.poll(3, TimeUnit.SECONDS));
    }
    // Runs after the launcher has closed; an empty queue shows that all three messages were
    // consumed and committed rather than left behind.
    assertNull(session.createConsumer(session.createQueue("committed")).receive(1000));
  }

  @Test
  public void aHandlerFailureRollsTheSessionBackAndTheMessageComesAgain() throws Exception {
    Properties config = example("rolledback", RefusesFirst.class);
    // Rollback and redelivery depend on a transacted session, so the example's setting is checked
    // as a premise of the test.
    assertEquals("true", config.getProperty("transactional"));
    try (Launcher launcher = Launcher.start(config)) {
      send("rolledback", "again");
      Message first = RefusesFirst.received.poll(30, TimeUnit.SECONDS);
      Message second = RefusesFirst.received.poll(30, TimeUnit.SECONDS);
      assertEquals("again", text(first));
      assertFalse(first.getJMSRedelivered());
      assertEquals("again", text(second));
      assertTrue(second.getJMSRedelivered());
      // No third delivery means the successful redelivery was committed.
      assertNull(RefusesFirst.received.poll(3, TimeUnit.SECONDS));
    }
  }

  @Test
  public void aSubscriptionThatCannotBeMadeIsReportedWithItsCause() throws Exception {
    Properties config = example("unused", Recorder.class);
    config.setProperty("connectionfactoryjndi", "jms/topicCF");
    config.setProperty("destinationjndi", "jms/topic");
    config.remove("jndiproperties");
    // Asks for a durable subscription on a connection without a client id, which cannot be made,
    // so every poll fails.
    config.setProperty("durablesubscription", "without client id");
    // LogCapture opens first and closes last, so it holds everything the launcher logs, including
    // shutdown, before System.err is restored.
    try (LogCapture log = new LogCapture(); Launcher launcher = Launcher.start(config)) {
      FileIntegrationTest.await("a failed poll", () -> log.text().contains("Exception caught polling"));
      // The logged cause must be the real failure, not a NullPointerException.
      assertFalse(log.text(), log.text().contains("NullPointerException"));
    }
  }

  @Test
  public void theTopicRouterCopiesEachSelectedTopicMessageToBothQueues() throws Exception {
    Properties config = example("unused", Recorder.class);
    config.setProperty("connectionfactoryjndi", "jms/topicCF");
    config.setProperty("destinationjndi", "jms/topic");
    // The client id comes from jndiproperties, so the durable subscription named "router" can be
    // made.
    config.setProperty("jndiproperties", "clientID,router");
    config.setProperty("durablesubscription", "router");
    // Only messages whose kind is 'route' reach the router.
    config.setProperty("messageselector", "kind = 'route'");
    config.setProperty("handler", "examples.pl.plugins.integration.inbound.jmsadapter.JMSTopicRouter");
    // ActiveMQ publishes an advisory when a consumer subscribes to "topic". Waiting for it ensures
    // the router's subscription exists before anything is published, since a topic message with no
    // subscriber is lost.
    MessageConsumer subscriptions = session.createConsumer(session.createTopic("ActiveMQ.Advisory.Consumer.Topic.topic"));
    try (Launcher launcher = Launcher.start(config)) {
      assertNotNull("no durable subscription", subscriptions.receive(30000));
      MessageProducer producer = session.createProducer(session.createTopic("topic"));
      // "other" goes first and must be filtered out by the selector.
      for (String kind : Arrays.asList("other", "route")) {
        TextMessage message = session.createTextMessage(kind);
        message.setStringProperty("kind", kind);
        producer.send(message);
      }
      // Each queue must hold exactly one "route" message, and nothing more within one second.
      for (String queue : Arrays.asList("consumerQueue1", "consumerQueue2")) {
        MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
        assertEquals("route", text(consumer.receive(30000)));
        assertNull(consumer.receive(1000));
      }
    }
  }
}
