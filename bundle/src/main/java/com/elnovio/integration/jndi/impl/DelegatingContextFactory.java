/*
 * Builds a JNDI Context proxy that forwards every call to the context returned by the
 * Environment's getRawAppServerContext. For each call, the thread's context class loader is
 * switched to the Environment's app loader. createContext hands the proxy the caller's current
 * context class loader. DelegatingContextHandler keeps the environment and properties and looks up
 * the target context again on each invocation. getCCL and setCCL read and write the loader inside
 * privileged actions, and the previous loader is restored in a finally block whether the call
 * succeeds or fails.
 */
package com.elnovio.integration.jndi.impl;

import com.elnovio.integration.jndi.JNDIContext;
import com.elnovio.integration.runtime.Environment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatingContextFactory {

	private static final Logger log = LoggerFactory.getLogger(JNDIContext.class);

    public static Context createContext(Environment env,  Hashtable<?, ?> hashtable) {
        return (Context)Proxy.newProxyInstance(getCCL(),
                new Class[] {Context.class},
                        new DelegatingContextHandler(env,hashtable));
    }
	
    static class DelegatingContextHandler implements InvocationHandler {

        final Environment _env;
        final Hashtable<?, ?> _props;

        DelegatingContextHandler(Environment env,  Hashtable<?, ?> props) {
            _env = env;
            // A null table is replaced by an empty one, so getRawAppServerContext never receives
            // null.
            _props = props != null ? props : new Hashtable<Object,Object>();
        }


        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable
        {
                return invokeInApp(proxy, method, args);
        }

        public Object invokeInApp(Object proxy, Method method, Object[] args)
                throws Throwable
        {
            // The caller's loader is captured before switching, so the finally block can put it
            // back even when the target method throws.
            ClassLoader cCl = getCCL();
            try {
                // setCCL ignores null, so if getAppEnv yields null the call runs under the
                // caller's own loader.
                setCCL(_env.getAppEnv());
                // The target context is obtained again for every method called on the proxy, so
                // the proxy itself holds no open context.
                return method.invoke(getContext(), args);
            } catch(Throwable e) {
                // Method.invoke wraps whatever the target throws; unwrapping lets a
                // NamingException reach the caller as itself, where a proxy would otherwise
                // surface it as an UndeclaredThrowableException.
                if (e instanceof InvocationTargetException) {
                    e = ((InvocationTargetException)e).getTargetException();
                }
                throw e;
            } finally {
                setCCL(cCl);
            }
        }

        private Object getContext() throws NamingException {
            return _env.getRawAppServerContext(_props);
        }

    }

    /**
     * Returns null if the privileged read throws, after logging the failure at debug level.
     */
    private static ClassLoader getCCL()
    {
            try
            {
                    return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
                            public ClassLoader run()
                            {
                                    Thread t = Thread.currentThread();
                                    return t.getContextClassLoader();
                            }
                    });
            }
            catch(Exception e)
            {
                log.debug("getCCL",e);
            }
            return null;
    }

    private static void setCCL(final ClassLoader tCL)
    {
            // Null means "leave the loader unchanged", so a null saved by getCCL never clears the
            // thread's loader on restore.
            if (tCL==null ) return;
            try
            {
                    AccessController.doPrivileged(new PrivilegedAction<Object>() {
                            public Object run()
                            {
                                    Thread t = Thread.currentThread();
                                    t.setContextClassLoader(tCL);
                                    return null;
                            }
                    });
            }
            catch(Exception e)
            {
                log.debug("setCCL",e);
            }
    }
}
