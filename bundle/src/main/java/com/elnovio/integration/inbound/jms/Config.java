/*
 * Declares the text-valued settings of one JMS listener: credentials, JNDI names, listener class,
 * timing, batch size and OSGi lookup flag.
 */
package com.elnovio.integration.inbound.jms;

public interface Config {
	String user();
	String password();
	String connectionfactoryjndi();
	String destinationjndi();
	String messagelistener();
	String messagereceivetimeout();
	String pollinginterval();
	String batchlimit();
	String osgiservice();
}
