/*
 * Checks how ConfigParameter.Property reads one key from a map: what an absent or empty value
 * gives, how typed and string values are converted, that a non-positive int is refused, and the
 * three shapes a list value can take. Each refusal goes through refused, which passes only on an
 * IllegalArgumentException whose message names the lowercase key.
 */
package com.elnovio.integration.inbound.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ConfigParameterTest {

  /**
   * Builds a one-entry map, the only input the Property getters read from.
   */
  private static Map<String, Object> props(String key, Object value) {
    Map<String, Object> props = new HashMap<>();
    props.put(key, value);
    return props;
  }

  /**
   * If the call returns, fail throws an AssertionError, which this catch does not take, so the
   * test fails; an IllegalArgumentException without the key in its message fails as well.
   */
  private static void refused(Runnable call, String key) {
    try {
      call.run();
      fail("accepted");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(key));
    }
  }

  @Test
  public void absentAndEmptyValues() {
    // The key read is "workagentimpl", because Property lowercases the enum name.
    ConfigParameter.Property p = ConfigParameter.WORKAGENTIMPL.prop;
    Map<String, Object> none = Collections.emptyMap();
    assertEquals("", p.getString(none));
    assertFalse(p.getBoolean(none));
    assertEquals(Collections.emptyList(), p.getStringList(none));
    refused(() -> p.getNotEmptyString(none), "workagentimpl");
    refused(() -> p.getNotEmptyString(props("workagentimpl", "")), "workagentimpl");
    // An absent value is not a Number, so getInt falls through to getNotEmptyString, which throws
    // before any parsing.
    refused(() -> p.getInt(none), "workagentimpl");
  }

  @Test
  public void typedAndStringValues() {
    assertTrue(ConfigParameter.ORDERED.prop.getBoolean(props("ordered", Boolean.TRUE)));
    assertTrue(ConfigParameter.ORDERED.prop.getBoolean(props("ordered", "true")));
    assertEquals(5, ConfigParameter.THROTTLEINTERVAL.prop.getInt(props("throttleinterval", 5)));
    // The String path trims before parseInt, so " 5 " gives 5.
    assertEquals(5, ConfigParameter.THROTTLEINTERVAL.prop.getInt(props("throttleinterval", " 5 ")));
    // parseInt throws NumberFormatException on "five"; getInt rethrows it as an
    // IllegalArgumentException naming the key.
    refused(() -> ConfigParameter.THROTTLEINTERVAL.prop.getInt(props("throttleinterval", "five")), "throttleinterval");
  }

  @Test
  public void getPositiveIntRefusesZero() {
    assertEquals(1, ConfigParameter.POLLINGINTERVAL.prop.getPositiveInt(props("pollinginterval", "1")));
    // A typed 0 takes the Number branch of getInt and is then refused by the value <= 0 check.
    refused(() -> ConfigParameter.POLLINGINTERVAL.prop.getPositiveInt(props("pollinginterval", 0)), "pollinginterval");
  }

  @Test
  public void getStringListTakesAnArrayACollectionOrACommaSeparatedString() {
    ConfigParameter.Property p = ConfigParameter.WORKAGENTIMPL.prop;
    assertEquals(Arrays.asList("a", "b"), p.getStringList(props("workagentimpl", new String[] {"a", "b"})));
    // Collection items go through String.valueOf, so the Integer 1 comes back as "1".
    assertEquals(Arrays.asList("a", "1"), p.getStringList(props("workagentimpl", Arrays.asList("a", 1))));
    // A String is split on commas and each piece is trimmed, so "a, b" gives "a" and "b".
    assertEquals(Arrays.asList("a", "b"), p.getStringList(props("workagentimpl", "a, b")));
  }
}
