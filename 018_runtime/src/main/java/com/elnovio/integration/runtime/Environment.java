package com.elnovio.integration.runtime;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

public abstract interface Environment
{
  public abstract ServerType getServerType();

  public abstract Context getRawAppServerContext(Hashtable<?, ?> props)
    throws NamingException;

  public abstract ClassLoader getRuntimeEnv();

  public abstract ClassLoader getAppEnv();

  public static enum ServerType
  {
    JBoss6, JBoss7, Unmanaged, WebLogic, WebSphere;
  }
}
