/*
 * Runs as an OSGi component, one instance per factory configuration, that receives the Environment
 * and JNDIContext services through its bind and unbind methods and its settings through setup.
 * start builds a JMSMessageProcessor from these three and starts it, stop and teardown pass
 * through to it, and factory returns that same processor as the work processor to every caller.
 */
package com.elnovio.integration.inbound.jms.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;

import com.google.common.base.Preconditions;
import com.elnovio.integration.inbound.Factory;
import com.elnovio.integration.inbound.jms.Config;
import com.elnovio.integration.inbound.jms.JMSAdapter;
import com.elnovio.integration.inbound.work.WorkSetProcessor;
import com.elnovio.integration.jndi.JNDIContext;
import com.elnovio.integration.runtime.Environment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * JMS Agent
 */
@Component ( name="com.elnovio.integration.inbound.jms.JMSAdapter",
            provide=JMSAdapter.class,
            designateFactory=Config.class,
            configurationPolicy=ConfigurationPolicy.optional )
public class JMSWorkAgent implements JMSAdapter {

    // Atomic references let an unbind clear the service only if that same service is still held.
    private final AtomicReference<Environment> _env = new AtomicReference<Environment>();
    private final AtomicReference<JNDIContext> _jndi = new AtomicReference<JNDIContext>();
    private Config _config;
    private JMSMessageProcessor _mp;

    @Reference
    public void setEnvironment( final Environment env ) {
        _env.set( env );
    }

    public void unsetEnvironment( final Environment env ) {
        // compareAndSet leaves a newer service bound if the replacement arrived before this
        // unbind.
        _env.compareAndSet( env, null );
    }

    @Reference
    public void setJNDIContext( final JNDIContext ctx ) {
        _jndi.set( ctx );
    }

    public void unsetJNDIContext( final JNDIContext ctx ) {
        _jndi.compareAndSet( ctx, null );
    }

    /* (non-Javadoc)
    * @see com.elnovio.integration.inbound.WorkAgent#setup(java.util.Map)
    */
    public void setup( Map<String, Object> properties ) {
        // start passes _config to the processor, so setup has to run first.
        _config = parseConfig( properties );
    }

    /* (non-Javadoc)
    * @see com.elnovio.integration.inbound.WorkAgent#teardown()
    */
    public void teardown() {
        if ( _mp != null ) {
            _mp.teardown();
        }
    }

    /* (non-Javadoc)
    * @see com.elnovio.integration.inbound.WorkAgent#start()
    */
    public void start() {
        // A new processor is built on every start; an unbound service fails the null checks, and
        // if construction throws, _mp keeps its earlier value.
        _mp = new JMSMessageProcessor( _env.get(), _jndi.get(), _config );
        if ( _mp != null ) {
            _mp.start();
        }
    }

    /* (non-Javadoc)
     * @see com.elnovio.integration.inbound.WorkAgent#stop()
    */
    public void stop() {
        if ( _mp != null ) {
            _mp.stop();
        }
    }

    public boolean transactional() {
        return true;
    }

    public Factory factory() {
        return new Factory() {
            @Override
            public WorkSetProcessor createWorkProcessor() {
                // _mp is read when this is called, so the result is null before the first start.
                return _mp;
            }
        };
    }

    private static Config parseConfig( Map<String, Object> props) {
        // Properties are mapped onto the Config methods by name; the three checks below make those
        // values required, while the others may be null and fall back to the processor's defaults.
        Config config = Configurable.createConfigurable(Config.class, props);
        Preconditions.checkNotNull( config, "config" );
        Preconditions.checkNotNull( config.connectionfactoryjndi(), "connectionfactoryjndi" );
        Preconditions.checkNotNull( config.destinationjndi(), "destinationjndi" );
        Preconditions.checkNotNull( config.messagelistener(), "messagelistener" );
        return config;
    }
}
