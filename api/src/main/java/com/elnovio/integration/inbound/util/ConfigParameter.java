package com.elnovio.integration.inbound.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * <p>An enumeration of the work agent's configuration parameters as constants which can be used with the
 * {@link ConfigParameter.Property} API. A parameter's key is its name in lower case; its value comes as a
 * String (a properties file) or typed (Configuration Admin).</p>
 */
public enum ConfigParameter {

  WORKAGENTIMPL,

  OSGISERVICE,

  POLLINGINTERVAL,

  THROTTLEINTERVAL,

  TRANSACTIONAL,

  ORDERED,

  STOPONERROR,

  TRACEABILITYIDCREATIONPOINT;

  /**
   * Each constant builds its own Property when the enum initializes, keyed by the constant's name
   * in lower case.
   */
  public final ConfigParameter.Property prop = new ConfigParameter.Property(this.name());


  public static class Property {

    private final String _name;

    /**
     * Protected so the execution parameters can extend it. For example, WORKAGENTIMPL becomes the
     * key "workagentimpl".
     */
    protected Property(String name) {
      _name = name.toLowerCase();
    }

    public String getName() {
      return _name;
    }

    /**
     * @return the value as a String, "" when absent
     */
    public String getString(Map<String, ?> props) {
      Object value = props.get(_name);
      return value == null ? "" : String.valueOf(value);
    }

    /**
     * An absent key, a null value and "" are all refused alike.
     */
    public String getNotEmptyString(Map<String, ?> props) {
      String value = getString(props);
      if (value.isEmpty()) {
        throw new IllegalArgumentException("Configuration parameter " + _name + " is missing or empty");
      }
      return value;
    }

    /**
     * @return the value as a boolean, false when absent
     */
    public boolean getBoolean(Map<String, ?> props) {
      // Any string except "true", in any case and trimmed, gives false. For example, "yes" gives
      // false.
      Object value = props.get(_name);
      if (value instanceof Boolean) {
        return (Boolean) value;
      }
      return Boolean.parseBoolean(getString(props).trim());
    }

    public int getInt(Map<String, ?> props) {
      Object value = props.get(_name);
      // A Number is narrowed with intValue, so a Double 5.9 gives 5.
      if (value instanceof Number) {
        return ((Number) value).intValue();
      }
      try {
        // An absent or empty value fails inside getNotEmptyString before any parsing.
        return Integer.parseInt(getNotEmptyString(props).trim());
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Configuration parameter " + _name + " is not a number: " + value, e);
      }
    }

    /**
     * Zero and negative values are refused, whether they come typed or as a string.
     */
    public int getPositiveInt(Map<String, ?> props) {
      int value = getInt(props);
      if (value <= 0) {
        throw new IllegalArgumentException("Configuration parameter " + _name + " must be positive: " + value);
      }
      return value;
    }

    /**
     * @return the values of a String[], a Collection or a comma-separated String; empty when absent
     */
    public List<String> getStringList(Map<String, ?> props) {
      Object value = props.get(_name);
      List<String> list = new ArrayList<>();
      // Array items are kept as they are, untrimmed.
      if (value instanceof String[]) {
        list.addAll(Arrays.asList((String[]) value));
      } else if (value instanceof Collection) {
        for (Object item : (Collection<?>) value) {
          // Items are not trimmed, and a null item becomes "null".
          list.add(String.valueOf(item));
        }
      } else if (value != null && !String.valueOf(value).trim().isEmpty()) {
        // A blank string gives an empty list. "a, b" gives ["a", "b"]. Inner empties survive, so
        // "a,,b" gives three items.
        for (String item : String.valueOf(value).split(",")) {
          list.add(item.trim());
        }
      }
      return list;
    }
  }
}
