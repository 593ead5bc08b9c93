/*
 * Settings for the file adapter: four directories, a charset and a line processor name.
 */
package com.elnovio.integration.inbound.files;

public interface Config {
	String incoming();
	String processing();
	String error();
	String done();
	String charset();
	String lineprocessor();
}
