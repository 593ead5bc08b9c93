/*
 * Watches an incoming and a processing directory for newly created entries and returns the files
 * that appear in the processing directory. The constructor resolves the four directories to
 * absolute paths, creates missing ones and rejects any two that are equal. start registers both
 * watch keys and must run before findFiles or stop; teardown closes the watch service. Each
 * findFiles call first moves new incoming entries into processing, then returns the processing
 * entries whose create events are pending. An entry whose move fails is renamed into the error
 * directory.
 */
package com.elnovio.integration.inbound.files.impl;

import com.google.common.base.Preconditions;
import com.elnovio.integration.inbound.files.FileProcessingException;
import com.elnovio.integration.inbound.files.utils.FileOperations;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryWatcher {

	/**
	 * One watch service serves both keys and is closed only by teardown.
	 */
	private final WatchService watcher;
	/**
	 * Set by start; until then findFiles and stop throw NullPointerException.
	 */
	private WatchKey incomingkey;
	private WatchKey processingkey;

	// Path : this is a Path object not a String!
	private final  Path _incoming,
	_processing,
	_error,
	_done;

	public static Logger log = LoggerFactory.getLogger(DirectoryWatcher.class);

	/**
	 * Argument order is incoming, processing, done, error, which differs from the field order.
	 */
	public DirectoryWatcher(String incoming, String processing, String done, String error) {
		try {
			watcher = FileSystems.getDefault().newWatchService();
			// Normalizing before making absolute lets "a/../in" and "in" resolve to the same path,
			// so the equality checks below compare like with like.
			_incoming = Paths.get(incoming).normalize().toAbsolutePath();
			_processing = Paths.get(processing).normalize().toAbsolutePath();
			_error = Paths.get(error).normalize().toAbsolutePath();
			_done = Paths.get(done).normalize().toAbsolutePath();
			// Directories are created before the distinctness checks run, so a rejected
			// configuration can still leave new directories behind.
			checkDirectory(_incoming);
			checkDirectory(_processing);
			checkDirectory(_error);
			checkDirectory(_done);
			// These six checks cover every pair of the four directories and throw
			// IllegalArgumentException, which the IOException handler does not catch.
			Preconditions.checkArgument(!_incoming.equals(_processing), "Incoming and Processing directories are the same");
			Preconditions.checkArgument(!_incoming.equals(_done), "Incoming and Done directories are the same");
			Preconditions.checkArgument(!_processing.equals(_done), "Processing and Done directories are the same");
			Preconditions.checkArgument(!_error.equals(_incoming), "Error and Incoming directories are the same");
			Preconditions.checkArgument(!_error.equals(_processing), "Error and Processing directories are the same");
			Preconditions.checkArgument(!_error.equals(_done), "Error and Done directories are the same");
		} catch (IOException e) {
			throw new FileProcessingException(e);
		}
	}

	public Path get_done() {
		return _done;
	}

	public Path get_error(){
		return _error;
	}

	public Path get_incoming() {
		return _incoming;
	}

	public Path get_processing() {
		return _processing;
	}

	/**
	 * check a path and directory, create if it does not exist, test read, write and execute
	 * @param dir
	 */
	private void checkDirectory(Path dir) {
		// createDirectories also creates missing parents; a path that exists as a regular file is
		// rejected by the isDirectory check instead.
		if(Files.notExists(dir)) {
			try {
				Files.createDirectories(dir);
			} catch (IOException e) {
				throw new FileProcessingException(e);
			}
		}
		Preconditions.checkArgument(Files.isDirectory(dir), "Path is not a directory: " + dir.toString());
		// Execute permission on a directory is what allows access to the entries inside it.
		Preconditions.checkArgument(Files.isExecutable(dir), "Directory is not executable: " + dir.toString());
		Preconditions.checkArgument(Files.isReadable(dir), "Directory is not readable: " + dir.toString());
		Preconditions.checkArgument(Files.isWritable(dir), "Directory is not writeable: " + dir.toString());
	}

	/**
	 * Returns an empty list when no create events are pending in processing.
	 */
	public List<Path> findFiles() {
		log.debug("incoming");
		// pollEvents does not block; it returns only the events already queued.
		processIncomingEvents(incomingkey.pollEvents());
		log.debug("processing");
		List<Path> files = processProcessingEvents(processingkey.pollEvents());
		log.debug("files: {}", files);
		return files;
	}

	private void processingError(Path file) {
		// The prefix keeps names unique across calls: a.csv failing at 1000 ms becomes
		// "1000.error.a.csv".
		Path target = _error.resolve(String.valueOf(System.currentTimeMillis()) + ".error." + file.getFileName().toString());
		log.info ("mv: {} => {}", file, target);
		// Two equal names failing in the same millisecond throw here, leaving the file where it
		// was.
		Preconditions.checkArgument(!Files.exists(target), "Target file already exists: " + target.toString());
		try {
			// ATOMIC_MOVE throws an IOException when the move cannot be done atomically, for
			// example across file systems.
			Files.move(file, target, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new FileProcessingException(e);
		}
	}


	private void processIncomingEvents(List<WatchEvent<?>> events) {
		for(WatchEvent<?> event: events) {
			log.info("event: {} => {}", event.kind(), event.context());
			// OVERFLOW means events were lost; files behind lost events are not picked up here.
			if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
				continue;
			}
			if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
				try {
					// The event context is a path relative to the watched directory, so it is
					// resolved against _incoming.
					FileOperations.move(_incoming.resolve(Path.class.cast(event.context())), _processing);
				} catch (IllegalArgumentException iae) {
					processingError(_incoming.resolve(Path.class.cast(event.context())));
					// the entry is in the error folder: go on with the other events
					log.error(iae.getMessage(), iae);
				}
			}
		}
	}

	private List<Path> processProcessingEvents(List<WatchEvent<?>> events) {
		List<Path> files = Collections.synchronizedList(new LinkedList<Path>());
		for(WatchEvent<?> event: events) {
			log.info("event: {} => {}", event.kind(), event.context());
			if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
				continue;
			}
			if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
				// Only ENTRY_CREATE is registered, so apart from OVERFLOW no other event kind
				// reaches this loop.
				files.add(_processing.resolve(Path.class.cast(event.context())));
			}
		}
		return files;
	}

	public void start() {
		log.info("File monitor starting: \n\tincoming ["+_incoming.toString() + "] \n\tprocessing [" + _processing.toString() + "] \n\tdone [" + _done.toString() + "]");
		try {
			// Only creations are reported; changes to files already present are not.
			incomingkey = _incoming.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
			processingkey = _processing.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);
		} catch (IOException e) {
			throw new FileProcessingException(e);
		}
	}

	public void stop() {
		log.info("File monitor stopping: \n\tincoming ["+_incoming.toString() + "] \n\tprocessing [" + _processing.toString() + "] \n\tdone [" + _done.toString() + "]");
		incomingkey.cancel();
		processingkey.cancel();
	}

	public void teardown() {
		try {
			// Closing the service invalidates both keys, and since the field is final this watcher
			// cannot be started again.
			watcher.close();
		} catch (IOException e) {
			throw new FileProcessingException(e);
		}
	}

}
