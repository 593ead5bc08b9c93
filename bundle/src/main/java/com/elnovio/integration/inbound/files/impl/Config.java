/*
 * Settings the adapter reads: four directory paths, charset, processing mode, and whether missing
 * directories are created.
 */
package com.elnovio.integration.inbound.files.impl;

public interface Config
{
  public String incoming();

  public String processing();

  public String error();

  public String done();

  public String charset();

  public FileProcessingMode processingmode();

  public boolean createdirectories();

}
