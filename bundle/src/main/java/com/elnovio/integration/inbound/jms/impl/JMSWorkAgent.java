/*
 * Publishes a JMS adapter as a configuration-required OSGi factory component, so each
 * configuration gets its own agent and its own listener. The framework injects the environment,
 * JNDI and utility services through the reference setters, setup turns the property map into a
 * Config view, and setHandler must be called before start. start builds a fresh
 * JMSMessageProcessor, which looks up JNDI and connects during construction, then starts it; stop
 * and teardown delegate to that processor. factory gives the work framework the current processor,
 * or a placeholder that finds no work before the first start.
 */
package com.elnovio.integration.inbound.jms.impl;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.elnovio.execution.Type;
import com.elnovio.integration.inbound.jms.ConfigParameter;
import com.elnovio.integration.inbound.jms.JMSAdapter;
import com.elnovio.integration.inbound.util.OSGiUtils;
import com.elnovio.integration.jndi.JNDIContext;
import com.elnovio.integration.runtime.Environment;

import gw.api.integration.inbound.Factory;
import gw.api.integration.inbound.work.Handler;
import gw.api.integration.inbound.work.Inbound;
import gw.api.integration.inbound.work.WorkContext;
import gw.api.integration.inbound.work.WorkData;
import gw.api.integration.inbound.work.WorkSetProcessor;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.Designate;

@Component ( name="com.elnovio.integration.inbound.jms.JMSAdapter", service = JMSAdapter.class,
             configurationPolicy = ConfigurationPolicy.REQUIRE )
@Designate ( factory = true, ocd = Config.class )
public class JMSWorkAgent implements JMSAdapter {
	// Service references are held atomically. Each unset clears its slot only if the slot still
	// holds the service being removed, so unsetting an old service after a replacement keeps the
	// new one.
	private final AtomicReference<Environment> _env = new AtomicReference<> ( ) ;
	private final AtomicReference<JNDIContext> _jndi = new AtomicReference<> ( ) ;
	private final AtomicReference<OSGiUtils> _ou = new AtomicReference<> ( ) ;
	private volatile Config _config ;
	private volatile JMSMessageProcessor _mp ;
	private Handler _h ;
	public JMSWorkAgent ( ) {
		super() ;
	}
	@Reference public void setEnvironment ( Environment env ) {
		_env.set ( env ) ;
	}
	public void unsetEnvironment ( Environment env ) {
		_env.compareAndSet ( env, null ) ;
	}
	@Reference public void setJNDIContext ( JNDIContext ctx ) {
		_jndi.set ( ctx ) ;
	}
	public void unsetJNDIContext ( JNDIContext ctx ) {
		_jndi.compareAndSet ( ctx, null ) ;
	}
	@Reference public void setOSGiUtils(OSGiUtils ou ) {
		_ou.set(ou);
	}
	public void unsetOSGiUtils(OSGiUtils ou) {
		_ou.compareAndSet(ou, null);
	}
	public void setup ( Map<String, Object> properties ) {
		// The Config view keeps the map and reads it on every call rather than copying the values.
		_config = parseConfig ( properties ) ;
	}
	public void teardown ( ) {
		if (_mp != null) {
			_mp.teardown();
		}
	}
	public void start ( ) {
		// A missing handler fails here, before any JNDI lookup or connection attempt.
		Preconditions.checkNotNull ( _h, "Handler not set" ) ;
		// A new processor is constructed on every start, and a null environment or JNDI service
		// makes its constructor fail.
		_mp = new JMSMessageProcessor ( _env.get ( ), _jndi.get ( ), _config, _h ) ;
		if (_mp != null) {
			_mp.start ( ) ;
		}
	}
	public void stop ( ) {
		if (_mp != null) {
			_mp.stop ( ) ;
		}
	}
	// Reported as transactional; the processor commits or rolls back its session when each data
	// set is closed.
	public boolean transactional ( ) {
		return true ;
	}
	public Factory factory () {
		// Before the first start, the placeholder's inbound returns null work and its process
		// ignores the data.
		return () -> _mp != null ? _mp
			                     : new WorkSetProcessor() {
											public Inbound getInbound () {
												return ()-> null ;
											}

											public void process ( WorkContext context, WorkData data ) {
												; // do nothing
											}
		  
		} ;
	}
	private static Config parseConfig(final Map<String, Object> props) {
		return new Config() {

			@Override
			public String user() {
				return ConfigParameter.USER.prop.getString(props);
			}
			@Override
			public String password() {
				return ConfigParameter.PASSWORD.prop.getString(props);
			}
			@Override
			public String connectionfactoryjndi() {
				return ConfigParameter.CONNECTIONFACTORYJNDI.prop.getNotEmptyString(props);
			}
			@Override
			public String destinationjndi() {
				return ConfigParameter.DESTINATIONJNDI.prop.getNotEmptyString(props);
			}

			@Override
			public String durablesubscription() {
				return ConfigParameter.DURABLESUBSCRIPTION.prop.getString(props);
			}

			@Override
			public String messageselector() {
				return ConfigParameter.MESSAGESELECTOR.prop.getString(props);
			}

			@Override
			public boolean nolocal() {
				return ConfigParameter.NOLOCAL.prop.getBoolean(props);
			}

			@Override
			public String messagelistener() {
				return ConfigParameter.MESSAGELISTENER.prop.getString(props);
			}

			@Override
			public int messagereceivetimeout() {
				// Configured in seconds and held in milliseconds, so 5 becomes 5000.
				return ConfigParameter.MESSAGERECEIVETIMEOUT.prop.getInt(props) * 1000;
			}

			@Override
			public int pollinginterval() {
				// The polling interval comes from the shared inbound parameter set, not the JMS
				// one, and is also converted to milliseconds.
				return com.elnovio.integration.inbound.util.ConfigParameter.POLLINGINTERVAL.prop.getInt(props) * 1000;
			}

			@Override
			public int batchlimit() {
				return ConfigParameter.BATCHLIMIT.prop.getInt(props);
			}

			@Override
			public String[] JNDIproperties() {
				// The list is flattened into the alternating key and value array that the
				// processor pairs up.
				return ConfigParameter.JNDIPROPERTIES.prop.getStringList(props).toArray(new String[0]);
			}

			@Override public Type threadpooltype() {
				// Thread pool type and server mode come from the execution parameters, and
				// together they decide whether the processor accepts an unmanaged pool.
				return com.elnovio.execution.ConfigParameter.THREADPOOLTYPE.prop.getThreadpoolType(props);
			}

			@Override
			public String servermode() {
				return com.elnovio.execution.ConfigParameter.SERVERMODE.prop.getNotEmptyString(props);
			}

		};
	}
	public void setHandler ( Handler handler ) {
		// stop does not clear the handler, so the handler set here is used by every later start.
		_h = handler ;
	}
	@Override
	public String toString () {
		return MoreObjects.toStringHelper(this).omitNullValues()
				          .add("config", _config)
				          .add("handler", _h)
				          .toString() ;
	}

}
