package com.elnovio.integration.inbound.jms.util;

public class StringUtil {

  /**
   * Returns true if the given string is null or the empty string.
   * @param str any string value
   * @return true if the given string is null or the empty string.
   */
  public static boolean isEmpty(String str) {
    // Whitespace-only strings count as non-empty; only null and "" return true.
    return (str==null || "".equals(str));
  }
}
