/*
 * An OSGi component that serves JNDI lookups through the JNDIContext interface. The Environment
 * service is bound through setEnvironment and held in an AtomicReference. It must be bound before
 * startup runs, since startup dereferences it. startup and update recompute the delegate flag from
 * configuration, falling back to the server type. getContext turns the caller's map into a
 * Hashtable and returns either a class-loader-switching proxy from DelegatingContextFactory or the
 * raw app-server context. The lookup methods pass that context to JNDIServiceHelper.
 */
package com.elnovio.integration.jndi.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;

import com.google.common.base.Preconditions;
import com.elnovio.integration.jndi.JNDIContext;
import com.elnovio.integration.jndi.JNDIServiceException;
import com.elnovio.integration.runtime.Environment;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.elnovio.integration.jndi.JNDIContext", provide = { JNDIContext.class }, designateFactory = JNDIContext.Config.class,
        configurationPolicy = ConfigurationPolicy.optional)
public class JNDILookupService implements JNDIContext {

	private static final Logger log = LoggerFactory.getLogger(JNDIContext.class);

	private final AtomicReference<Environment> _env = new AtomicReference<Environment>();
    private final JNDIServiceHelper _helper = new JNDIServiceHelper(true);

    // Stays true until startup replaces it with the configured or server-type-derived value.
    private boolean delegate = true;


    public JNDILookupService() throws NamingException {
    }

    @Activate
    public void startup(Map<String,Object> props) {
        delegate = shouldDelegate(props);
        Environment env = _env.get();
        // Unmanaged environments skip the info message; the debug line below is still written.
        if (!env.getServerType().equals(Environment.ServerType.Unmanaged))
          log.info("Starting JNDI Context Service");
        log.debug("JNDI Context Service props {} delegate: {}",printProps(props),delegate);
    }

    @Modified
    public void update(Map<String,Object> props) {
        delegate = shouldDelegate(props);
    }

	@Reference
	public void setEnvironment(Environment env) {
		_env.set(env);
	}
	
	public void unsetEnvironment(Environment env) {
		// Clears the reference only if the service being unbound is the one currently held, so an
		// unbind that arrives after a replacement bind does not drop the new service.
		_env.compareAndSet(env, null);
	}
	
	boolean shouldDelegate(Map<String,Object> props) {
	    {
            // An explicit delegate setting always wins. When it is absent, the server type
            // decides: for example, JBoss7 gives true, while any type other than JBoss6 or JBoss7
            // gives false.
            Config config = Configurable.createConfigurable(Config.class, props);
            if (config!= null) {
                Boolean shouldDelegate = config.delegate();
                if (shouldDelegate != null) {
                    return shouldDelegate.booleanValue();
                }
            }
        }
	    Environment env = _env.get();
        Preconditions.checkNotNull(env, "Environment Service not initialized");

        com.elnovio.integration.runtime.Environment.ServerType type = env.getServerType();
        switch (type) {
        case JBoss6:
        case JBoss7:
            return true;
        }
        return false;
	}

	@Override
	public <T> T lookup(final String name) throws NamingException {
		return _helper.lookup(getContext(null), name);
	}
	
    @Override
    public <T> T lookup(String name, boolean throwException) {
        try {
            // Any NamingException, whether from building the context or from the lookup, becomes a
            // RuntimeException when throwException is true; otherwise the method returns null.
            return _helper.lookup(getContext(null), name, throwException);
        } catch (NamingException e) {
            if (throwException) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    @Override
    public <T> T lookup(String name, Map<String, String> environment) {
        try {
            // Unlike the two-argument form, a failure here is always rethrown, wrapped in
            // JNDIServiceException.
            return _helper.lookup(getContext(environment), name);
        } catch (NamingException e) {
            throw new JNDIServiceException(e);
        }
    }
    

	public Context newInitialContext() throws NamingException {
		return getContext(null);
	}

	public Context newInitialContext(Map environment) throws NamingException {
        return getContext(environment);
	}

    public DirContext newInitialDirContext() throws NamingException {
        // Directory contexts are not provided, with or without an environment map.
        throw new UnsupportedOperationException();
    }

    public DirContext newInitialDirContext(Map environment) throws NamingException {
        throw new UnsupportedOperationException();
    }


	private Context getContext(Map environment) throws NamingException {
        Environment env = _env.get();

        if (env == null) {
            throw new IllegalStateException("Environment Service not initialized");
        }
        final Hashtable<?,?> props = toHashtable(environment);

        // keep credentials out of the log
        Hashtable<Object, Object> logged = new Hashtable<Object, Object>(props);
        // Masking is applied to a copy, so the real credentials in props still reach the context
        // that is created below.
        if (logged.containsKey(Context.SECURITY_CREDENTIALS)) {
            logged.put(Context.SECURITY_CREDENTIALS, "****");
        }
        log.debug("getContext("+ logged + " delegate:"+ delegate+")" );
        // When delegating, each call on the returned context runs under the Environment's app
        // class loader; otherwise the raw context is used under whatever loader the caller's
        // thread has.
        if (delegate) {
            return DelegatingContextFactory.createContext(env,props);
        }
        return env.getRawAppServerContext(props);
	}

    static Hashtable<?, ?> toHashtable(Map<?, ?> map) {
        Hashtable<?, ?> env;
        // A Hashtable argument is passed through as the same object, so the context receives the
        // caller's own table. A null argument gives an empty table, and any other map is copied
        // into a new one.
        if (map instanceof Hashtable) {
            env = (Hashtable<?, ?>) map;
        } else {
            if (map == null) {
                env = new Hashtable<Object, Object>();
            } else  {
                env = new Hashtable<Object, Object>(map);
            }
        }
        return env;
    }
    
    private static String printProps(Map<String, Object> map) {
        // Formats entries as "{a=1, b=2}", returning "{}" for an empty map. The loop exits only
        // through the return taken after the last entry.
        Iterator<Map.Entry<String, Object>> i = map.entrySet().iterator();
        if (! i.hasNext())
            return "{}";

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (;;) {
        	Map.Entry<String,Object> e = i.next();
            String key = e.getKey();
            Object value = e.getValue();
            sb.append(key);
            sb.append('=');
            sb.append(value);
            if (! i.hasNext())
                return sb.append('}').toString();
           sb.append(',').append(' ');
        }
    }
}
