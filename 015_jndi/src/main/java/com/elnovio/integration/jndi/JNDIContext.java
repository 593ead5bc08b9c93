package com.elnovio.integration.jndi;

import javax.naming.NamingException;

public interface JNDIContext {

	public <T> T lookup(String name) throws NamingException;
    public <T> T lookup(String name, boolean throwException);
    
	
	interface Config {
		public Boolean delegate();
		public Boolean log();
	}
}
