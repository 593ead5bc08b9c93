/*
 * Declares one accessor, databasejndi, that yields a configuration String.
 */
package com.elnovio.integration.inbound.db.impl;

public interface Config {
  String databasejndi();
}
