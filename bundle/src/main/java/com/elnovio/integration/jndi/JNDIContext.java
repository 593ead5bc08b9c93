package com.elnovio.integration.jndi;

import java.util.Map;

import javax.naming.NamingException;

// a simple interface to imitate JNDI context.
public interface JNDIContext {

	/**
	 * Returns an service/EJB object under the JNDI name.
	 * @param name of the JNDI under which the object is registered.
	 * @return service/EJB stub
	 */
	public <T> T lookup(String name) throws NamingException;

    /**
     * Like lookup(name), but the caller chooses whether a failed lookup throws or returns null.
     */
    public <T> T lookup(String name, boolean throwException);
	
	/**
	 * Returns an service/EJB object under the JNDI name.
	 * @param name of the JNDI under which the object is registered.
	 * @param environment possible environment variable set for the required JNDI
	 * @return service/EJB stub
	 */
	public <T> T lookup(String name, Map<String, String> environment);
	
	
	/**
	 * Component configuration. A null delegate() leaves the choice of delegation to the server
	 * type.
	 */
	interface Config {
		public Boolean delegate();
		public Boolean log();
	}
}
