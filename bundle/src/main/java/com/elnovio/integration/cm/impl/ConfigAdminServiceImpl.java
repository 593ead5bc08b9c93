/*
 * Creates OSGi factory configurations through Configuration Admin and hands back the service
 * instance each one produces. The configure method makes a factory configuration bound to this
 * bundle's location, fills it with the given properties and returns the generated pid. The
 * getConfiguredService method then tracks a service matching both the interface name and that pid
 * until it appears or the timeout runs out. The configureService method chains these two steps,
 * and delete removes a configuration found by its pid. Configuration Admin and service lookups use
 * the bundle context stored by activate.
 */
package com.elnovio.integration.cm.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;

import com.elnovio.integration.cm.ConfigAdmin;
import com.elnovio.integration.cm.ConfigurationException;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Simplified API to create multiple instances of a service with different configurations.
 * A new factory configuration, with its own pid, is created for each instance.
 */
@Component(name= "com.elnovio.integration.cm.ConfigAdmin", provide=ConfigAdmin.class)
public class ConfigAdminServiceImpl implements ConfigAdmin {
	/**
	 * Default wait in milliseconds (60 * 1000 = one minute), used by the overloads that take no
	 * timeout.
	 */
	private final static int TIMEOUT = 60*1000;
    /**
     * Volatile so the context set in activate is seen by threads that call the service methods
     * later.
     */
    private volatile BundleContext _ctx;

	public ConfigAdminServiceImpl() {
	}
	
	@Override
	public <S> S configureService(String clazz, Map<String,Object> props) {
		return configureService(clazz, props, TIMEOUT);
	}
	
	@Override
	public <S> S configureService(String clazz, final Map<String, Object> props, long timeout) {
	    String pid = configure(clazz, props);
	    log.info("configured pid: {}", pid);
		return getConfiguredService(pid, clazz, timeout);
	}

	@Override
    public <S> S getConfiguredService(String pid, String clazz) {
        return getConfiguredService(pid, clazz, TIMEOUT);
    }
	
	@Override
	public <S> S getConfiguredService(String pid, String clazz, long timeout) {
        // Matching on both objectClass and service.pid finds only the instance made for this pid,
        // not other instances of the same interface.
        final ServiceTracker st = new ServiceTracker(_ctx, buildFilter(pid, clazz), null );
	    st.open();

        // The remaining time is recomputed from a fixed deadline after each wait. With a 60000 ms
        // timeout and a wait that returns null after 20000 ms, about 40000 ms remain. A zero or
        // negative timeout skips waiting entirely, which also avoids waitForService(0) blocking
        // without limit.
        long endTime = System.currentTimeMillis() + timeout;
        long remainingTimeout = timeout;
        try {
            while( remainingTimeout > 0 && st.waitForService(remainingTimeout) == null ) {
                remainingTimeout = endTime - System.currentTimeMillis();
            }
        }
        catch (InterruptedException e) {
            // keep the interrupt for the caller, and stop waiting
            Thread.currentThread().interrupt();
        }

        try {
            // the caller's own use of the service outlives the tracker
            ServiceReference ref = st.getServiceReference();
            // Null when no matching service appeared before the deadline.
            return ref == null ? null : (S) _ctx.getService(ref);
        }
        finally {
            st.close();
        }
	}

	@Activate
	public void activate(BundleContext ctx) {
		_ctx = ctx;
	}
	
	@Deactivate
	public void deactivate() {
	}

	/**
	 * Throws ConfigurationException when no ConfigurationAdmin service is registered.
	 */
	protected ConfigurationAdmin getCM() {
	    ServiceReference serviceReference = _ctx.getServiceReference(ConfigurationAdmin.class);
			
	    if( serviceReference != null ) {
	    	return (ConfigurationAdmin) _ctx.getService(serviceReference);
	    }
	    else {
	    	throw new ConfigurationException("Configuration Admin not available");
	    }
	}

	protected Configuration makeConfig(String clazz) {
		try {
			// The class name serves as the factory pid, so Configuration Admin generates a
			// distinct pid for each call.
			return getCM().createFactoryConfiguration(clazz, _ctx.getBundle().getLocation());
		}
        catch (IOException e) {
        	throw new ConfigurationException(e);
        }
	}

	@Override
	public String configure(String clazz, final Map<String, Object> props) {
		try {
			Configuration config = makeConfig(clazz);
			// The map is copied into a Hashtable because update takes a Dictionary; Hashtable
			// rejects null keys and values, so such entries throw a NullPointerException.
			config.update(new Hashtable<>(props));
			return config.getPid();
		}
        catch (IOException e) {
        	throw new ConfigurationException(e);
        }
	}

	@Override
	public void delete(String pid) {
		try {
	        // Escaping keeps parentheses, asterisks and backslashes in the pid literal; only the
	        // first matching configuration is deleted.
	        Configuration[] configs = getCM().listConfigurations("(service.pid=" + escapeValue(pid) + ")");
	        if (configs == null) {
	            // nothing to delete: getConfiguration would create an empty configuration
	            return;
	        }
	        Configuration config = configs[0];
	        log.info("deleting config: {} {}", config.getPid(), asMap(config.getProperties()));
	        config.delete();
		}
        catch (IOException | InvalidSyntaxException e) {
        	throw new ConfigurationException(e);
        }
    }

    /**
     * Copies every key and value into a new HashMap; the source must not be null.
     */
    public static <K,V> Map<K,V> asMap(Dictionary<K,V> source) {
        Map<K,V> sink = new HashMap<K,V>();
        Enumeration<K> keys = source.keys();
        while( keys.hasMoreElements() ) {
        	K key = keys.nextElement();
        	sink.put(key, source.get(key));
        }
        return sink;
    }

    protected Filter buildFilter(String servicePid, String iface) {
        String filter = "(&" + "(objectClass=" + escapeValue(iface) + ")"
                + "(" + "service.pid" + "="
                + escapeValue(servicePid) + ")" + ")";

        try {
            return FrameworkUtil.createFilter(filter);
        } catch (InvalidSyntaxException e) {
            throw new RuntimeException("Filter '" + filter + "' is invalid", e);
        }
    }

    protected static String escapeValue(String value) {
        String escapedValue = value;
        // Backslashes are doubled first so the ones added by later replacements are not doubled
        // again, e.g. "a*b" becomes "a\*b".
        escapedValue = escapedValue.replace("\\", "\\\\"); // must be first
        escapedValue = escapedValue.replace("*", "\\*");
        escapedValue = escapedValue.replace("(", "\\(");
        escapedValue = escapedValue.replace(")", "\\)");
        return escapedValue;
    }
}
