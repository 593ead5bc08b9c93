/*
 * Declares an OSGi component that requires configuration and provides the file adapter. setup
 * copies the configuration map into fields through a Config view. start requires a handler and
 * builds and starts a DirectoryWatcher from those fields. factory produces FileProcessor instances
 * that share that watcher. The expected order is setHandler and setup, then start, work, stop and
 * teardown.
 */
package com.elnovio.integration.inbound.files.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.elnovio.integration.inbound.files.ConfigParameter;
import com.elnovio.integration.inbound.files.FileAdapter;

import gw.api.integration.inbound.Factory;
import gw.api.integration.inbound.work.Handler;
import gw.api.integration.inbound.work.WorkSetProcessor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.elnovio.integration.inbound.files.FileAdapter",
           provide = FileAdapter.class,
           configurationPolicy = ConfigurationPolicy.require,
           designateFactory = Config.class)
public class FileWorkAgent implements FileAdapter
{
  private final static Logger log = LoggerFactory.getLogger("Integration.File");

  String _incoming;

  String _processing;

  String _error;

  String _done;

  String _charset;
  
  FileProcessingMode _mode;

  boolean _createdirectories;
  
  Handler _h;
  
  /**
   * Set only between start and teardown; stop before start or after teardown throws
   * IllegalStateException.
   */
  DirectoryWatcher _watch;

  public FileWorkAgent()
  {
    super();
  }

  @Override
  public void setHandler(Handler handler)
  {
    this._h = handler;
  }

  @Override
  public void setup(Map<String, Object> props)
  {
    // Each accessor reads the map when called; the assignments below read every value once.
    Config config = new Config()
    {
      @Override
      public String incoming()
      {
        return ConfigParameter.INCOMING.prop.getNotEmptyString(props);
      }

      @Override
      public String processing()
      {
        return ConfigParameter.PROCESSING.prop.getNotEmptyString(props);
      }

      @Override
      public String error()
      {
        return ConfigParameter.ERROR.prop.getNotEmptyString(props);
      }

      @Override
      public String done()
      {
        return ConfigParameter.DONE.prop.getNotEmptyString(props);
      }

      @Override
      public String charset()
      {
        return ConfigParameter.CHARSET.prop.getNotEmptyString(props);
      }
      
      @Override
      public FileProcessingMode processingmode()
      {
        // A mode name that is not FILE or LINE in any letter case throws IllegalArgumentException
        // and fails setup.
        return FileProcessingMode.fromString(ConfigParameter.PROCESSINGMODE.prop.getNotEmptyString(props));
      }

      @Override
      public boolean createdirectories()
      {
        return ConfigParameter.CREATEDIRECTORIES.prop.getBoolean(props);
      }
    };
    this._incoming = config.incoming();
    this._processing = config.processing();
    this._error = config.error();
    this._done = config.done();
    this._charset = config.charset();
    this._createdirectories = config.createdirectories();
    this._mode = config.processingmode();
    log.info("Using processing mode: {}", this._mode);
  }

  @Override
  public void start()
  {
    Preconditions.checkNotNull(this._h, "Plugin handler processor not set");
    log.info("Starting File Integration {}", _incoming);
    // Construction validates and possibly creates the four directories, so bad or clashing paths
    // fail start.
    _watch =
        new DirectoryWatcher(_incoming,
                             _processing,
                             _done,
                             _error,
                             _createdirectories);
    if(_watch != null)
    {
      _watch.start();
    }
    else
    {
      throw new IllegalStateException("DirectoryWatcher not initialized");
    }
  }

  @Override
  public void stop()
  {
    if(_watch != null)
    {
      _watch.stop();
    }
    else
    {
      throw new IllegalStateException();
    }
  }

  @Override
  public void teardown()
  {
    _watch.teardown();
    _watch = null;
  }

  @Override
  public boolean transactional()
  {
    return false;
  }

  @Override
  public Factory factory()
  {
    return new Factory()
    {
      @Override
      public WorkSetProcessor createWorkProcessor()
      {
        // The watcher field is read when a processor is created, not when the factory is, so
        // processors made before start or after teardown get null.
        return new FileProcessor(_watch, _mode, _h, _charset);
      }
    };
  }

  @Override
  public String toString()
  {
    // Null fields are omitted, e.g. before setup this prints
    // FileWorkAgent{createdirectories=false}.
    return MoreObjects.toStringHelper(this)
                      .omitNullValues()
                      .add("incoming", _incoming)
                      .add("processing", _processing)
                      .add("error", _error)
                      .add("done", _done)
                      .add("charset", _charset)
                      .add("mode", _mode)
                      .add("createdirectories", _createdirectories)
                      .add("handler", _h)
                      .toString();
  }
}
