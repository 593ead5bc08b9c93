package com.elnovio.integration.inbound.files;

/**
 * <p>
 * <p>An enumeration of common configuration parameters as constants which can be used with the
 * {@link com.elnovio.integration.inbound.util.ConfigParameter.Property} API:</p>
 *
 * <ul>
 * <li>{@link #INCOMING} - input directory for incoming files</li>
 * <li>{@link #PROCESSING} - the input directory while files are being processed</li>
 * <li>{@link #ERROR} - the output directory to which files are moved if they cause a processing error</li>
 * <li>{@link #DONE} - the output directory to which files are moved upon successful processing</li>
 * <li>{@link #CHARSET} - the character encoding of the input file(s)</li>
 * </ul>
 * </p>
 *
 * @see com.elnovio.integration.inbound.util.ConfigParameter.Property API
 */
public enum ConfigParameter {


  /**
   * Input directory for incoming files
   */
  INCOMING,

  /**
   * Directory for files which are being processed.
   */
  PROCESSING,

  /**
   * Directory for files which caused processing errors.
   */
  ERROR,

  /**
   * Directory for successfully processed files.
   */
  DONE,

  /**
   * The character encoding of the input file(s).
   *
   * @see com.elnovio.integration.inbound.util.ConfigParameter.Property
   */
  CHARSET,

  PROCESSINGMODE,

  CREATEDIRECTORIES;

  /**
   * Each constant owns one Property named after the constant, so CHARSET yields a property named
   * "CHARSET". Renaming a constant changes the key it reads.
   */
  public final ConfigParameter.Property prop = new ConfigParameter.Property(this.name());


  /**
   * This class is final and its constructor is private. Only this enum can create instances, so
   * every instance is one of the constant properties above.
   */
  public static final class Property extends com.elnovio.integration.inbound.util.ConfigParameter.Property {


    private Property(String name) {
      super(name);
    }
  }
}
