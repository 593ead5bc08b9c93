package com.elnovio.integration.runtime.impl;

import com.elnovio.integration.runtime.Environment;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.elnovio.integration.runtime.Environment", service = Environment.class)
public class EnvironmentImpl implements Environment {

	private static final Logger log = LoggerFactory.getLogger(Environment.class);
	private BundleContext _bndctx = null;
	private ClassLoader gcl = null;
	
	public EnvironmentImpl() {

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

	public ClassLoader getRuntimeEnv() {
		if (gcl != null)
			return gcl;
		gcl = getGWCL();
		log.debug("using gw cl");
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
		ClassLoader current = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(cl);
			result = task.call();
			log.debug("callInEnv cl: {}", cl);
			log.info("callInEnv( {} ) -> {}", task, result);
		} catch (Exception e) {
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
}
