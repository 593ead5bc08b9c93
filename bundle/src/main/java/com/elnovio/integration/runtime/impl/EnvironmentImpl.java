/*
 * Works out which application server hosts the bundle by checking, in a fixed order, whether each
 * known JNDI initial-context factory class can be loaded and implements InitialContextFactory. The
 * first match is cached in a static field shared by all instances. getRawAppServerContext uses
 * that result to set the factory property before it builds an InitialContext. callInAppEnv and
 * callInRuntimeEnv run a Callable with the thread's context class loader switched to either this
 * bundle's loader or one found reflectively, then restore the previous loader.
 */
package com.elnovio.integration.runtime.impl;

import com.elnovio.integration.runtime.Environment;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.elnovio.integration.runtime.Environment", service = Environment.class)
public class EnvironmentImpl implements Environment {

	private static final Logger log = LoggerFactory.getLogger(Environment.class);
	/**
	 * Static, so it is shared across instances and set on the first detection; after that
	 * getEnvironment returns it without probing again, and an Unmanaged result is cached too.
	 */
	private static Environment.ServerType cachedEnv = null;
	private BundleContext _bndctx = null;
	/**
	 * Holds the reflectively found loader; it stays null while the lookup fails, so each
	 * getRuntimeEnv call retries the lookup.
	 */
	private ClassLoader gcl = null;

	private final String JBS_CTX_61 = "org.jboss.iiop.naming.ORBInitialContextFactory";
	private final String JBS_CTX_71 = "org.jboss.as.naming.InitialContextFactory";
	private final String WAS_CTX = "com.ibm.websphere.naming.WsnInitialContextFactory";
	private final String WLS_CTX = "weblogic.jndi.WLInitialContextFactory";
	
	public EnvironmentImpl() {

	}

	/**
	 * Maps a server type to its factory class name; Unmanaged, or any constant without a case,
	 * returns false.
	 */
	private boolean checkEnv(Environment.ServerType env) {
		boolean env_matches = false;

		switch (env) {
		case WebSphere:
			env_matches = isNamingFactory(WAS_CTX);
			break;
		case WebLogic:
			env_matches = isNamingFactory(WLS_CTX);
			break;
		case JBoss6:
			env_matches = isNamingFactory(JBS_CTX_61);
			break;
		case JBoss7:
			env_matches = isNamingFactory(JBS_CTX_71);
		}

		return env_matches;
	}

	/**
	 * Only two server types get the factory property written into the caller's table, and that
	 * table is changed in place; for any other type props goes to InitialContext as given, so
	 * whatever factory it or the system already names is used.
	 */
	public Context getRawAppServerContext(Hashtable props) throws NamingException {
		Environment.ServerType env = getServerType();

		switch (env) {
		case WebSphere:
			props.put(Context.INITIAL_CONTEXT_FACTORY, WAS_CTX);
			break;
		case WebLogic:
			props.put(Context.INITIAL_CONTEXT_FACTORY, WLS_CTX);
		}

		return new InitialContext(props);
	}

	@Activate
	void activate(final BundleContext bndctx) {
		this._bndctx = bndctx;
		log.info("runtime ({})", this._bndctx.getBundle().getBundleId());
	}

	@Deactivate
	void deactivate() {
		log.debug("env stopping");
	}

	public Environment.ServerType getServerType() {
		return getEnvironment();
	}

	/**
	 * The probe order settles overlaps: if several factory classes can be loaded, the first one
	 * checked in this order is the one cached.
	 */
	Environment.ServerType getEnvironment() {
		if (cachedEnv != null) {
			return cachedEnv;
		}

		if (isWebSphere()) {
			cachedEnv = Environment.ServerType.WebSphere;
			return Environment.ServerType.WebSphere;
		}
		if (isWebLogic()) {
			cachedEnv = Environment.ServerType.WebLogic;
			return Environment.ServerType.WebLogic;
		}
		if (isJBoss6()) {
			cachedEnv = Environment.ServerType.JBoss6;
			return Environment.ServerType.JBoss6;
		}
		if (isJBoss7()) {
			cachedEnv = Environment.ServerType.JBoss7;
			return Environment.ServerType.JBoss7;
		}

		cachedEnv = Environment.ServerType.Unmanaged;
		return Environment.ServerType.Unmanaged;
	}

	public ClassLoader getRuntimeEnv() {
		if (gcl != null)
			return gcl;
		gcl = getGWCL();
		log.debug("using gw cl");
		// Falls back to this interface's own loader, which is also what getAppEnv returns.
		if (gcl == null) {
			log.debug("using env cl");
			return Environment.class.getClassLoader();
		}
		return gcl;
	}

	public ClassLoader getAppEnv() {
		return Environment.class.getClassLoader();
	}

	public <T> T callInAppEnv(Callable<T> task) {
		return callInEnv(getAppEnv(), task);
	}

	public <T> T callInRuntimeEnv(Callable<T> task) {
		return callInEnv(getRuntimeEnv(), task);
	}

	private <T> T callInEnv(ClassLoader cl, Callable<T> task) {
		T result;
		// Saved before the switch so the finally block can restore it even when the task throws.
		ClassLoader current = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(cl);
			result = task.call();
			log.debug("callInEnv cl: {}", cl);
			log.info("callInEnv( {} ) -> {}", task, result);
		} catch (Exception e) {
			// Checked exceptions from call are wrapped, so callers only ever see unchecked
			// failures.
			throw new RuntimeException(e);
		} finally {
			Thread.currentThread().setContextClassLoader(current);
		}
		return result;
	}

	// Resolves the Gosu class loader reflectively; returns null if it cannot be found
	private ClassLoader getGWCL() {
		try {
			Class<?> clz = Class.forName("gw.lang.reflect.TypeSystem");
			Method giclm = clz.getMethod("getGosuClassLoader", (Class[]) null);
			Object gicl = giclm.invoke(null, (Object[]) null);
			Method gclm = gicl.getClass().getMethod("getActualLoader", (Class[]) null);
			ClassLoader gcl = (ClassLoader) gclm.invoke(gicl, (Object[]) null);
			log.debug("Env[GW CL]: {}", gcl);

			return gcl;

		} catch (Exception e) {
			log.error("Unable to find Elnovio context", e);
		}
		return null;
	}

	private boolean isJBoss6() {
		return checkEnv(Environment.ServerType.JBoss6);
	}

	private boolean isJBoss7() {
		return checkEnv(Environment.ServerType.JBoss7);
	}

	private boolean isWebLogic() {
		return checkEnv(Environment.ServerType.WebLogic);
	}

	private boolean isWebSphere() {
		return checkEnv(Environment.ServerType.WebSphere);
	}

	private boolean isNamingFactory(String cls) {
		boolean isFactory = false;
		try {
			// Class.forName resolves through this class's loader; a ClassNotFoundException means
			// the server is not this one, and the method returns false.
			Class implClass = Class.forName(cls);
			isFactory = InitialContextFactory.class.isAssignableFrom(implClass);
		} catch (ClassNotFoundException ignore) {
		}
		return isFactory;
	}
}
