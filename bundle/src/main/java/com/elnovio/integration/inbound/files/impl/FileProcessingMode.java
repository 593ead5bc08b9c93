/*
 * Selects whole-file or per-line handling; fromString upper-cases input, and null or unknown names
 * throw IllegalArgumentException.
 */
package com.elnovio.integration.inbound.files.impl;

public enum FileProcessingMode {
  FILE, LINE;
  public static FileProcessingMode fromString(String name) throws IllegalArgumentException { 
      return valueOf(name == null ? "" : name.toUpperCase()); 
  }  
}
