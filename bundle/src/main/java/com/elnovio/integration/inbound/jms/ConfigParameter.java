package com.elnovio.integration.inbound.jms;

/**
 * <p>
 * <p>An enumeration of the JMS configuration parameters as constants which can be used with the
 * {@link com.elnovio.integration.inbound.util.ConfigParameter.Property} API.</p>
 * </p>
 *
 * @see com.elnovio.integration.inbound.util.ConfigParameter.Property API
 */
public enum ConfigParameter {

  USER,

  PASSWORD,

  CONNECTIONFACTORYJNDI,

  DESTINATIONJNDI,

  DURABLESUBSCRIPTION,

  MESSAGESELECTOR,

  NOLOCAL,

  MESSAGELISTENER,

  MESSAGERECEIVETIMEOUT,

  BATCHLIMIT,

  JNDIPROPERTIES;

  /**
   * Each constant builds its Property from its own name, so renaming a constant changes the
   * configuration key it reads.
   */
  public final ConfigParameter.Property prop = new ConfigParameter.Property(this.name());


  public static final class Property extends com.elnovio.integration.inbound.util.ConfigParameter.Property {


    private Property(String name) {
      super(name);
    }
  }
}
