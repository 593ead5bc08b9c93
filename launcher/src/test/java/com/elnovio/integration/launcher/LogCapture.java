package com.elnovio.integration.launcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Keeps what the program logs (slf4j-simple writes to System.err) while it is open. */
class LogCapture implements AutoCloseable {

  /**
   * Field initializers run before the constructor body, so this holds the stream that was in place
   * before the swap, for close to restore.
   */
  private final PrintStream _err = System.err;
  private final ByteArrayOutputStream _log = new ByteArrayOutputStream();

  LogCapture() {
    System.setErr(new PrintStream(_log, true));
  }

  String text() {
    return _log.toString();
  }

  @Override
  public void close() {
    System.setErr(_err);
  }
}
