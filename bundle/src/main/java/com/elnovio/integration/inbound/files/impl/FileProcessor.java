/*
 * Hands files from the directory watcher to a handler and moves each finished file to done or, on
 * any failure, to error. findWork asks the watcher for files and wraps them in a set whose items
 * each carry one path. process then passes the whole path to the handler or reads the file and
 * passes each line, depending on the mode. The watcher supplies the directory layout, and the
 * handler, mode and charset are fixed at construction.
 */
package com.elnovio.integration.inbound.files.impl;

import com.google.common.base.Preconditions;
import com.elnovio.integration.inbound.files.FileIntegrationException;
import com.elnovio.integration.inbound.files.utils.FileOperations;

import gw.api.integration.inbound.work.Handler;
import gw.api.integration.inbound.work.Inbound;
import gw.api.integration.inbound.work.WorkContext;
import gw.api.integration.inbound.work.WorkData;
import gw.api.integration.inbound.work.WorkDataSet;
import gw.api.integration.inbound.work.WorkSetProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;

public class FileProcessor extends FileOperations implements WorkSetProcessor, Inbound
{
  private final Handler _h;
  
  private static Charset utf8 = Charset.forName("UTF-8");
  
  private final Charset _charset;
  
  private final DirectoryWatcher _dirw;
  
  private final FileProcessingMode _mode;

  public FileProcessor(DirectoryWatcher watch,
                       FileProcessingMode processingmode,
                       Handler handler,
                       String charset)
  {
    // A null charset name falls back to UTF-8; an unknown name makes Charset.forName throw here.
    _charset = charset == null ? utf8 : Charset.forName(charset);
    _dirw = watch;
    _h = handler;
    _mode = processingmode;
  }

  @Override
  public Inbound getInbound()
  {
    return this;
  }

  class FileSet implements WorkDataSet
  {
    Iterator<Path> _files;
    FileSetContext _ctx;

    FileSet(List<Path> files) {
      _ctx = new FileSetContext(files);
      // The iterator runs over the same list the context exposes; getData past the end throws
      // NoSuchElementException.
      _files = _ctx.getFiles().iterator();
    }

    @Override
    public boolean hasNext() {
      return this._files.hasNext();
    }

    @Override
    public WorkData getData() {
      return new FileData(_files.next());
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("FileSet ");
      builder.append(_ctx.getFiles());
      return builder.toString();
    }

    @Override
    public WorkContext getContext() {
      return _ctx;
    }

    @Override
    public void close() {}
  }

  class FileSetContext implements WorkContext
  {
    List<Path> _f;

    FileSetContext(List<Path> files) {
      _f = files;
    }

    List<Path> getFiles() {
      return _f;
    }
  }

  class FileData implements WorkData
  {
    Path _path;

    FileData(Path path) {
      _path = path;
    }

    public Path getPath() {
      return _path;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("FileData [");
      builder.append(_path);
      builder.append("]");
      return builder.toString();
    }
  }

  @Override
  public WorkDataSet findWork()
  {
    return new FileSet(getfiles());
  }

  @Override
  public void process(WorkContext context,
                      WorkData data)
  {
    final Path file = FileData.class.cast(data).getPath();
    // A path that no longer exists fails with IllegalArgumentException before the handler sees it.
    Preconditions.checkArgument(Files.exists(file), "File not found");
    switch(_mode)
    {
      case FILE:
        processfilebyfile(file);
        break;
      case LINE:
        processfilebyline(file);
        break;
    }
  }

  private List<Path> getfiles()
  {
    return _dirw.findFiles();
  }

  private void processfilebyfile(Path file)
  {
    try
    {
      _h.process(file);
      processingDone(file);
    }
    catch(Exception e)
    {
      log.error(e.getMessage(), e);
      processingError(file);
      // Every failure, the handler's own exceptions included, surfaces as FileIntegrationException
      // after the file is moved to error.
      throw new FileIntegrationException(e);
    }
  }

  private void processfilebyline(Path file)
  {
    // Lines are decoded with the configured charset; if the handler fails part way, earlier lines
    // have already been handled and the file still goes to error.
    try (BufferedReader reader = Files.newBufferedReader(file, _charset))
    {
      String line = null;
      while((line = reader.readLine()) != null)
      {
        processLine(line);
      }
      processingDone(file);
    }
    catch(Exception e)
    {
      log.error(e.getMessage(), e);
      processingError(file);
      throw new FileIntegrationException(e);
    }
  }

  private void processLine(String line)
  {
    _h.process(line);
  }

  private void processingDone(Path file)
  {
    try
    {
      // Paths from the watcher are absolute, so resolve returns them unchanged. On
      // IllegalArgumentException the file goes to error here and the exception is rethrown, so the
      // caller's error handling then finds the file gone.
      move(_dirw.get_processing().resolve(file), _dirw.get_done());
    }
    catch(IllegalArgumentException iae)
    {
      processingError(_dirw.get_processing().resolve(file));
      throw iae;
    }
  }

  private void processingError(Path file)
  {
    if(Files.notExists(file))
    {
      // processingDone moved it to the error folder already
      return;
    }
    Path target;
    // Same naming as the watcher's error move: nanoTime, .error., original name, retried until
    // unused.
    target =
        _dirw.get_error().resolve(String.valueOf(System.nanoTime())
                                  + ".error."
                                  + file.getFileName().toString());
    while(Files.exists(target))
    {
      target =
          _dirw.get_error().resolve(String.valueOf(System.nanoTime())
                                    + ".error."
                                    + file.getFileName().toString());
    }
    try
    {
      Files.move(file, target, StandardCopyOption.ATOMIC_MOVE);
    }
    catch(IOException e)
    {
      throw new FileIntegrationException(e);
    }
  }
}
