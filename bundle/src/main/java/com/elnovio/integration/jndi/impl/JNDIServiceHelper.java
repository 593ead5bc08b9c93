/*
 * Resolves JNDI names against a given naming Context and can cache the results per thread. The
 * two-argument lookup checks its arguments and delegates to the three-argument form, which tries
 * the calling thread's cache map first, falls back to ctx.lookup and stores what it finds. On a
 * NamingException it either throws JNDIServiceException with a dump of the environment,
 * credentials masked, or returns null. The caching flag belongs to each instance, but the
 * ThreadLocal cache is static and so shared by all instances.
 */
package com.elnovio.integration.jndi.impl;

import com.google.common.base.Preconditions;
import com.elnovio.integration.jndi.JNDIServiceException;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

 public class JNDIServiceHelper {

    static private final Logger log = LoggerFactory.getLogger(JNDIServiceHelper.class);
    /**
     * Volatile so that a disableCaching call from one thread is seen by later lookups on other
     * threads.
     */
    private volatile boolean _usecache;
    // Per-thread cache of JNDI lookup results, keyed by JNDI name and environment.
    private static ThreadLocal<Map<String, Object>> lookupCache = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new ConcurrentHashMap<String, Object>();
        }
    };

    JNDIServiceHelper(boolean cache) {
        _usecache = cache;
    }

    public void clearCache() {
        // Replacing the static ThreadLocal, rather than emptying one map, drops the cached entries
        // of every thread and every instance at once; each thread gets a fresh map on its next
        // access.
        lookupCache = new ThreadLocal<Map<String, Object>>() {
            @Override
            protected Map<String, Object> initialValue() {
                return new ConcurrentHashMap<>();
            }
        };
    }

    public void disableCaching() {
        _usecache = false;
    }

    public <T> T lookup(Context ctx, String jndi) {

        Preconditions.checkNotNull(jndi);
        Preconditions.checkNotNull(ctx);

        return lookup(ctx, jndi, true);

    }

    public <T> T lookup(Context ctx, String jndi, boolean throwException) {

        // the same name may stand for another object in another environment
        String key = _usecache ? cacheKey(ctx, jndi) : jndi;
        if (_usecache) {

            Map<String, Object> cache = lookupCache.get();
            if (cache != null) {

                Object cached = cache.get(key);
                // A null value counts as a miss, so a cached entry is returned only when it is
                // non-null.
                if (cached != null) {
                    return (T) cached;
                }
            }
        }

        try {

            T target = (T) ctx.lookup(jndi);

            if (_usecache) {
                lookupCache.get().put(key, target);
            }

            return target;

        } catch (NamingException ne) {

            // Failures are logged at error level only when they are rethrown; quiet lookups log at
            // debug.
            if (throwException) {
                log.error("lookup", ne);
            } else {
                log.debug("lookup", ne);
            }

            if (throwException) {
                throw new JNDIServiceException("Unable to lookup JNDI: (" + jndi + ") { " + dumpEnv(ctx) + " }", ne);
            } else {
                return null;
            }
        }
    }

    static private String cacheKey(Context ctx, String jndi) {
        try {
            // Name "jdbc/ds" with environment {a=1} gives the key "jdbc/ds{a=1}". If the
            // environment can't be read, the bare name is used.
            return jndi + ctx.getEnvironment();
        } catch (NamingException e) {
            return jndi;
        }
    }

    static private String dumpEnv(Context ctx) {
        try {
            Hashtable<?, ?> env = ctx.getEnvironment();
            // Keep credentials out of exception messages
            if (env != null && env.containsKey(Context.SECURITY_CREDENTIALS)) {
                // Masks a copy, so the context's own environment table is left unchanged.
                Hashtable<Object, Object> masked = new Hashtable<Object, Object>(env);
                masked.put(Context.SECURITY_CREDENTIALS, "****");
                return "" + masked;
            }
            return "" + env;
        } catch (NamingException e) {
            // The caller concatenates this result, so the message then shows "null".
            return null;
        }
    }
}
