package com.elnovio.execution;

import java.util.Map;

/**
 * <p>
 * <p>An enumeration of the execution configuration parameters as constants which can be used with the
 * {@link com.elnovio.integration.inbound.util.ConfigParameter.Property} API:</p>
 *
 * <ul>
 * <li>{@link #THREADPOOL} - the name of the thread pool</li>
 * <li>{@link #THREADPOOLTYPE} - the {@link Type} of the thread pool</li>
 * <li>{@link #SERVERMODE} - the mode of the server, e.g. dev</li>
 * </ul>
 * </p>
 *
 * @see com.elnovio.integration.inbound.util.ConfigParameter.Property API
 */
public enum ConfigParameter {

  THREADPOOL,

  THREADPOOLTYPE,

  SERVERMODE;

  public final ConfigParameter.Property prop = new ConfigParameter.Property(this.name());


  /**
   * Final with a private constructor, so only the enum constants create it.
   */
  public static final class Property extends com.elnovio.integration.inbound.util.ConfigParameter.Property {


    private Property(String name) {
      super(name);
    }

    public Type getThreadpoolType(Map<String, ?> props) {
      // The key is lower case, but the value must match a Type name exactly, such as "UNMANAGED".
      // Any other value, or a missing one, throws IllegalArgumentException.
      return Type.valueOf(getNotEmptyString(props));
    }
  }
}
