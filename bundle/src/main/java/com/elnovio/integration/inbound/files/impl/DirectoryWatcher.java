/*
 * Moves files through four distinct directories, using a watch service on incoming and processing.
 * start registers both directories. Each findFiles call first collects files that appeared in
 * processing, then touches files in incoming so they raise modify events, and moves every created
 * or modified incoming file into processing; a later call returns those moved files. Files the
 * move rejects go to error under a unique name. An overflow is remembered in a flag across calls
 * and drained up to 25 regular files per call. Calls must run as start, findFiles as often as
 * needed, stop, then teardown.
 */
package com.elnovio.integration.inbound.files.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.elnovio.integration.inbound.files.FileIntegrationException;
import com.elnovio.integration.inbound.files.utils.FileOperations;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Spliterators;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryWatcher
{
  public static Logger log = LoggerFactory.getLogger("Integration.File");

  private WatchKey incomingkey;

  private WatchKey processingkey;

  private final WatchService watcher;

  private final Path _incoming;

  private final Path _processing;

  private final Path _error;

  private final Path _done;

  /**
   * Set when incoming reports an overflow and kept across findFiles calls; only processOverflow
   * clears it, once incoming has no entries at all.
   */
  private boolean _hasOverflow = false;

  /* Cap the number of files we deal with in a loop at this value */
  private static final int _overflowBatch = 25;

  public DirectoryWatcher(String incoming,
                          String processing,
                          String done,
                          String error,
                          boolean createdirectories)
  {
    try
    {
      watcher = FileSystems.getDefault().newWatchService();
      // Normalizing before making a path absolute lets differently spelled paths compare equal in
      // the checks below, e.g. in/../in and in both become <cwd>/in.
      _incoming = Paths.get(incoming).normalize().toAbsolutePath();
      _processing = Paths.get(processing).normalize().toAbsolutePath();
      _error = Paths.get(error).normalize().toAbsolutePath();
      _done = Paths.get(done).normalize().toAbsolutePath();
      // Each directory is created if allowed and validated before the distinctness checks, so a
      // missing directory can be created even when a later check rejects the configuration.
      checkDirectory(_incoming, createdirectories);
      checkDirectory(_processing, createdirectories);
      checkDirectory(_error, createdirectories);
      checkDirectory(_done, createdirectories);
      // All six pairs must differ; a failure throws IllegalArgumentException, which the
      // IOException handler below does not catch.
      Preconditions.checkArgument(!_incoming.equals(_processing),
                                  "Incoming and Processing directories are the same");
      Preconditions.checkArgument(!_incoming.equals(_done),
                                  "Incoming and Done directories are the same");
      Preconditions.checkArgument(!_processing.equals(_done),
                                  "Processing and Done directories are the same");
      Preconditions.checkArgument(!_error.equals(_incoming),
                                  "Error and Incoming directories are the same");
      Preconditions.checkArgument(!_error.equals(_processing),
                                  "Error and Processing directories are the same");
      Preconditions.checkArgument(!_error.equals(_done),
                                  "Error and Done directories are the same");
    }
    catch(IOException e)
    {
      throw new FileIntegrationException(e);
    }
  }

  public Path get_done()
  {
    return _done;
  }

  public Path get_error()
  {
    return _error;
  }

  public Path get_incoming()
  {
    return _incoming;
  }

  public Path get_processing()
  {
    return _processing;
  }

  /**
   * Creates the directory with any missing parents only when create is true and it is absent, then
   * requires it to exist, be a directory and be traversable, readable and writable, throwing
   * IllegalArgumentException otherwise.
   */
  private void checkDirectory(Path dir,
                              boolean create)
  {
    if(create)
    {
      if(Files.notExists(dir))
      {
        try
        {
          Files.createDirectories(dir);
        }
        catch(IOException e)
        {
          throw new FileIntegrationException(e);
        }
      }
    }
    Preconditions.checkArgument(Files.exists(dir),
                                "Path does not exist: " + dir.toString());
    Preconditions.checkArgument(Files.isDirectory(dir),
                                "Path is not a directory: " + dir.toString());
    Preconditions.checkArgument(Files.isExecutable(dir),
                                "Directory is not executable: "
                                    + dir.toString());
    Preconditions.checkArgument(Files.isReadable(dir),
                                "Directory is not readable: " + dir.toString());
    Preconditions.checkArgument(Files.isWritable(dir),
                                "Directory is not writeable: "
                                    + dir.toString());
  }

  /**
   * Needs start to have set both keys. The list comes from processing events polled before
   * incoming is handled, so a file this call moves into processing is returned by a later call,
   * once its create event has been polled.
   */
  public List<Path> findFiles()
  {
    List<Path> files;
    log.debug("processing");
    files = processProcessingEvents(processingkey.pollEvents());
    log.debug("incoming");
    log.debug("touching incoming files");
    // Setting the modified time on files already in incoming makes them raise modify events, so
    // files that arrived before registration or were left behind are picked up on this or a later
    // poll.
    touch(get_incoming());
    processIncomingEvents(incomingkey.pollEvents());
    log.debug("files: {}", files);
    return files;
  }

  private void processingError(Path file)
  {
    Path target;
    // The target name is nanoTime, then .error., then the original name, e.g. a.csv becomes
    // 123456789.error.a.csv; the loop draws a new time until no file of that name exists.
    target =
        _error.resolve(String.valueOf(System.nanoTime())
                       + ".error."
                       + file.getFileName().toString());
    while(Files.exists(target))
    {
      target =
          _error.resolve(String.valueOf(System.nanoTime())
                         + ".error."
                         + file.getFileName().toString());
    }
    log.info("mv: {} => {}", file, target);
    try
    {
      // ATOMIC_MOVE needs the source and error on one file store; any IOException is logged and
      // rethrown as FileIntegrationException.
      Files.move(file, target, StandardCopyOption.ATOMIC_MOVE);
    }
    catch(IOException e)
    {
      log.error(e.getMessage(), e);
      throw new FileIntegrationException(e);
    }
  }

  private void processIncomingEvents(List<WatchEvent<?>> events)
  {
    // Event contexts are names relative to incoming, so each is resolved against it before moving.
    for(WatchEvent event : events)
    {
      if(canProcessEvent(event))
      {
        try
        {
          // A touched file can raise several create or modify events; the move is logged only when
          // FileOperations.move returns true.
          if(FileOperations.move(_incoming.resolve(Path.class.cast(event.context())),
                                 _processing))
          {
            log.info("event: {} => {}", event.kind(), event.context());
          }
        }
        catch(IllegalArgumentException iae)
        {
          // An IllegalArgumentException from the move sends the file to error instead; other
          // exceptions leave the loop and propagate to findFiles.
          processingError(_incoming.resolve(Path.class.cast(event.context())));
          // the entry is in the error folder: go on with the other events
          log.error(iae.getMessage(), iae);
        }
      }
      // OVERFLOW is not a create or modify event, so it is only recorded here and drained after
      // the loop.
      if(event.kind() == StandardWatchEventKinds.OVERFLOW)
      {
        log.warn("event: {} => {}", event.kind(), event.context());
        _hasOverflow = true;
      }
    }
    // Because the flag persists, once set this drain runs on every call until incoming is found
    // empty.
    if(_hasOverflow)
    {
      processOverflow(_incoming, _processing);
    }
  }

  /**
   * Moves up to 25 regular files per call from source to target, skipping subdirectories; the flag
   * clears only when source has no entries at all, and an IOException is logged and leaves it set.
   */
  private void processOverflow(Path source,
                               Path target)
  {
    try (DirectoryStream<Path> paths = Files.newDirectoryStream(source))
    {
      // a directory stream hands out only one iterator
      Iterator<Path> files = paths.iterator();
      if(files.hasNext())
      {
        // The stream wraps the already obtained iterator, and limit stops consumption after 25
        // entries pass the filter.
        StreamSupport.stream(Spliterators.spliteratorUnknownSize(files, 0), false)
                     .filter(file -> Files.isRegularFile(file))
                     .limit(_overflowBatch)
                     .forEach(file -> FileOperations.move(file, target));
      }
      else
      {
        _hasOverflow = false;
      }
    }
    catch(IOException e)
    {
      log.warn(e.getLocalizedMessage(), e);
    }
  }

  private List<Path> processProcessingEvents(List<WatchEvent<?>> events)
  {
    // The ordered set drops repeated events for one file, e.g. CREATE a, MODIFY a, CREATE b yields
    // [processing/a, processing/b] in first-seen order.
    Set<Path> files = Collections.synchronizedSet(new LinkedHashSet<Path>());
    for(WatchEvent event : events)
    {
      if(canProcessEvent(event))
      {
        files.add(_processing.resolve(Path.class.cast(event.context())));
        log.debug("event: {} => {}", event.kind(), event.context());
      }
    }
    // Returned as an immutable copy, so callers cannot change it.
    return ImmutableList.copyOf(files);
  }

  /**
   * True only for ENTRY_CREATE and ENTRY_MODIFY; OVERFLOW and any other kind return false.
   */
  private boolean canProcessEvent(WatchEvent event)
  {
    if (!(event.kind() == StandardWatchEventKinds.ENTRY_CREATE
        || event.kind() == StandardWatchEventKinds.ENTRY_MODIFY))
    {
      return false;
    }
    return true;
  }

  /*
   * Touch files in incoming to let them be re-processed
   */
  private void touch(Path path)
  {
    try
    {
      // Counts every existing non-directory entry but touches only the first 25, all with the same
      // timestamp.
      int i = 0;
      FileTime ft = FileTime.fromMillis(System.currentTimeMillis());
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(path))
      {
        for(Path entry : stream)
        {
          if(!Files.isDirectory(entry))
          {
            if(Files.exists(entry))
            {
              if(i++ < _overflowBatch)
              {
                Files.setLastModifiedTime(entry, ft);
              }
            }
          }
        }
      }
    }
    catch(IOException ioe)
    {
      // A listing or timestamp failure is logged and ends this pass without failing findFiles.
      log.warn(ioe.getLocalizedMessage(), ioe);
    }
  }

  public void start()
  {
    log.info("File monitor starting: \n\tincoming [" + _incoming.toString()
             + "] \n\tprocessing [" + _processing.toString() + "] \n\tdone ["
             + _done.toString() + "]");
    try
    {
      // Both directories are registered for create and modify only; OVERFLOW can still arrive on
      // these keys without being registered.
      incomingkey =
          _incoming.register(watcher,
                             StandardWatchEventKinds.ENTRY_CREATE,
                             StandardWatchEventKinds.ENTRY_MODIFY);
      processingkey =
          _processing.register(watcher,
                               StandardWatchEventKinds.ENTRY_CREATE,
                               StandardWatchEventKinds.ENTRY_MODIFY);
    }
    catch(IOException e)
    {
      throw new FileIntegrationException(e);
    }
  }

  public void stop()
  {
    log.info("File monitor stopping: \n\tincoming [" + _incoming.toString()
             + "] \n\tprocessing [" + _processing.toString() + "] \n\tdone ["
             + _done.toString() + "]");
    // Cancelling the keys stops event delivery but leaves the watch service open; it requires
    // start to have run.
    incomingkey.cancel();
    processingkey.cancel();
  }

  public void teardown()
  {
    try
    {
      // Closing the service invalidates all its keys, so call this after stop and not before
      // another findFiles.
      watcher.close();
    }
    catch(IOException e)
    {
      throw new FileIntegrationException(e);
    }
  }
}
