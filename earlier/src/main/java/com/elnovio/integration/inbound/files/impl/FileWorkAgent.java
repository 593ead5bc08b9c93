/*
 * Component that wires the file adapter together. setup reads the configuration map and builds the
 * DirectoryWatcher; start looks up the named LineProcessor service and registers the watches; stop
 * cancels them and teardown closes the watcher. factory hands out FileProcessor instances that
 * share this agent's watcher, line processor and charset. For that reason setup and start must
 * both have run before any processor is created.
 */
package com.elnovio.integration.inbound.files.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.metatype.Configurable;

import com.google.common.base.Preconditions;
import com.elnovio.integration.inbound.Factory;
import com.elnovio.integration.inbound.files.Config;
import com.elnovio.integration.inbound.files.FileAdapter;
import com.elnovio.integration.inbound.util.OSGiUtils;
import com.elnovio.integration.inbound.work.WorkSetProcessor;

import gw.api.integration.inbound.files.LineProcessor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.elnovio.integration.inbound.files.FileAdapter",
provide = FileAdapter.class,
configurationPolicy = ConfigurationPolicy.optional,
designateFactory = Config.class)

public class FileWorkAgent implements FileAdapter {

	private static final Logger log = LoggerFactory.getLogger(FileWorkAgent.class);

	String _incoming;
	String _processing;
	String _error;
	String _done;
	String _charset;
	String _lineprocessor;
	LineProcessor _lp;

	DirectoryWatcher _watch;

	@Override
	public void setup(Map<String, Object> props) {
		Config config = Configurable.createConfigurable(Config.class, props);
		_incoming = config.incoming();
		_processing = config.processing();
		_error = config.error();
		_done = config.done();
		_charset = config.charset();
		_lineprocessor = config.lineprocessor();
		// The watcher, and any missing directories, is created before the line processor name is
		// checked.
		_watch = new DirectoryWatcher(_incoming, _processing, _done, _error);
		Preconditions.checkNotNull(_lineprocessor, "Line Processor not specified");
	}

	@Override
	public void start() {
		// A service of another type fails the cast with ClassCastException.
		_lp = (LineProcessor) OSGiUtils.lookupService(_lineprocessor);
		if (_lp == null) {
			throw new IllegalStateException("Unable to find line processor " + _lineprocessor);
		}
		log.info("Using lineprocessor: {}", _lp);
		if(_watch!=null) {
			_watch.start();
		} else {
			// Reached only when setup never ran.
			throw new IllegalStateException();
		}
	}

	@Override
	public void stop() {
		if(_watch!=null) {
			_watch.stop();
		} else {
			throw new IllegalStateException();
		}
	}

	@Override
	public void teardown() {
		// Without a prior setup this throws NullPointerException.
		_watch.teardown();
	}

	@Override
	public boolean transactional() {
		return false;
	}

	@Override
	public Factory factory() {
		return new Factory() {
			@Override
			public WorkSetProcessor createWorkProcessor() {
				// _lp is read when the processor is created, so one created before start holds a
				// null line processor.
				return new FileProcessor(_watch, _lp, _charset);
			}
		};
	}

}
