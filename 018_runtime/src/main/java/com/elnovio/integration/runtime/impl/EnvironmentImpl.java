package com.elnovio.integration.runtime.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;

import com.elnovio.integration.runtime.Environment;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.elnovio.integration.runtime.Environment", provide = Environment.class)
public class EnvironmentImpl
  implements Environment
{
  private static final Logger log = LoggerFactory.getLogger(Environment.class);
  private static Environment.ServerType cachedEnv = null;
  private BundleContext _bndctx = null;
  private ClassLoader gcl = null;

  private final String JBS_CTX_61 = "org.jboss.iiop.naming.ORBInitialContextFactory";
  private final String JBS_CTX_71 = "org.jboss.as.naming.InitialContextFactory";
  private final String WAS_CTX = "com.ibm.websphere.naming.WsnInitialContextFactory";
  private final String WLS_CTX = "weblogic.jndi.WLInitialContextFactory";

  private boolean checkEnv(Environment.ServerType env)
  {
    boolean env_matches = false;

    switch (env)
    {
    case WebSphere:
      env_matches = isNamingFactory("com.ibm.websphere.naming.WsnInitialContextFactory");
      break;
    case WebLogic:
      env_matches = isNamingFactory("weblogic.jndi.WLInitialContextFactory");
      break;
    case JBoss6:
      env_matches = isNamingFactory("org.jboss.iiop.naming.ORBInitialContextFactory");
      break;
    case JBoss7:
      env_matches = isNamingFactory("org.jboss.as.naming.InitialContextFactory");
    }

    return env_matches;
  }

  public Context getRawAppServerContext(Hashtable props)
    throws NamingException
  {
    Environment.ServerType env = getServerType();

    switch (env)
    {
    case WebSphere:
      props.put("java.naming.factory.initial", "com.ibm.websphere.naming.WsnInitialContextFactory");
      break;
    case WebLogic:
      props.put("java.naming.factory.initial", "weblogic.jndi.WLInitialContextFactory");
    }

    return new InitialContext(props);
  }

  @Activate
  void activate(BundleContext bndctx)
  {
    Environment.ServerType svr = getServerType();

    this._bndctx = bndctx;
    log.info("runtime type {} ({})", svr, this._bndctx.getBundle().getBundleId());
  }

  @Deactivate
  void deactivate() {
    log.debug("env stopping"); } 
  public Environment.ServerType getServerType() { return getEnvironment();
  }

  Environment.ServerType getEnvironment()
  {
    if (cachedEnv != null)
    {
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

  public ClassLoader getRuntimeEnv()
  {
    if (this.gcl != null) {
      return this.gcl;
    }
    this.gcl = getGWCL();
    if (this.gcl == null)
      return Environment.class.getClassLoader();
    return this.gcl;
  }

  public ClassLoader getAppEnv()
  {
    return Environment.class.getClassLoader().getParent();
  }

  // Resolves the Gosu class loader via reflection so there is no compile-time dependency on the Gosu runtime.
  private ClassLoader getGWCL()
  {
    try
    {
      Class clz = Class.forName("gw.lang.reflect.TypeSystem");

      Method giclm = clz.getMethod("getGosuClassLoader", (Class[])null);
      Object gicl = giclm.invoke(null, (Object[])null);
      Method gclm = gicl.getClass().getMethod("getActualLoader", (Class[])null);
      ClassLoader gcl = (ClassLoader)gclm.invoke(gicl, (Object[])null);
      log.debug("Env[GW CL]: {}", gcl);

      return gcl;
    }
    catch (Exception e) {
      log.error("Unable to find Elnovio context", e);
    }
    return null;
  }

  private boolean isJBoss6()
  {
    return checkEnv(Environment.ServerType.JBoss6);
  }

  private boolean isJBoss7()
  {
    return checkEnv(Environment.ServerType.JBoss7);
  }

  private boolean isWebLogic()
  {
    return checkEnv(Environment.ServerType.WebLogic);
  }

  private boolean isWebSphere()
  {
    return checkEnv(Environment.ServerType.WebSphere);
  }

  private boolean isNamingFactory(String cls)
  {
    boolean isFactory = false;
    try {
      Class implClass = Class.forName(cls);
      isFactory = InitialContextFactory.class.isAssignableFrom(implClass);
    } catch (ClassNotFoundException ignore) {
    }
    return isFactory;
  }
}
