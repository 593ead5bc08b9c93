/*
 * Logs each line handed to it at info level without changing or keeping it, and logs one message
 * when the component framework activates it.
 */
package examples.pl.plugins.integration.inbound.fileadapter;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;

import gw.api.integration.inbound.files.LineProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(provide = LoggingLineProcessor.class)
public class LoggingLineProcessor implements LineProcessor {

  private static final Logger log = LoggerFactory.getLogger(LoggingLineProcessor.class);

  @Activate
  public void init() {
    log.info("LoggingLineProcessor init()");
  }

  @Override
  public void processLine(String line) {
    // The prefix comes from getClass(), so a subclass logs its own simple name rather than
    // LoggingLineProcessor.
    log.info("{}.processLine: {}", getClass().getSimpleName(), line);
  }
}
