/*
 * Takes each line or work item it receives and writes it to the log at info level, tagged with
 * this instance's string form, without changing or storing anything.
 */
package examples.pl.plugins.integration.inbound.fileadapter;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;

import gw.api.integration.inbound.files.LineProcessor;
import gw.api.integration.inbound.work.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service is published under this class alone, not under the LineProcessor or Handler
 * interfaces.
 */
@Component(provide = LoggingLineProcessor.class)
public class LoggingLineProcessor implements LineProcessor, Handler {

	@Activate
	public void init()
	{
		log.info("LoggingLineProcessor init()");		
	}
	
	@Override
	public void processLine(final String line) {
		log.info("{}.processLine: {}", this, line);
	}
	
	@Override
	public void process(final Object data) {
		log.info("{}.process: {}", this, data);
	}

	private static final Logger log = LoggerFactory.getLogger(LoggingLineProcessor.class);
}
