/*
 * Abstracts the hosting server: its type, a JNDI context from supplied properties, and runtime and
 * application class loaders, with methods to run a Callable under either.
 */
package com.elnovio.integration.runtime;

import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.naming.Context;
import javax.naming.NamingException;

public interface Environment {

    ServerType getServerType();

    Context getRawAppServerContext(Hashtable<?, ?> props) throws NamingException;

    ClassLoader getRuntimeEnv();

    ClassLoader getAppEnv();

    <T> T callInAppEnv(Callable<T> callable);

    <T> T callInRuntimeEnv(Callable<T> callable);

    enum ServerType {
        JBoss6, JBoss7, Unmanaged, WebLogic, WebSphere;
    }
}
