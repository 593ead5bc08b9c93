/*
 * Lists the settings of one JMS inbound listener: credentials, connection factory and destination
 * JNDI names, subscription options, timing and batch limits, JNDI environment pairs, thread pool
 * type and server mode.
 */
package com.elnovio.integration.inbound.jms.impl;

import com.elnovio.execution.Type;

import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition
interface Config {
	String user();
	String password();
	String connectionfactoryjndi();
	String destinationjndi();
	String durablesubscription();
	String messageselector();
	boolean nolocal();
	String messagelistener();
	int messagereceivetimeout();
	int pollinginterval();
	int batchlimit();
	String[] JNDIproperties();	
	Type threadpooltype();
	String servermode();
}
