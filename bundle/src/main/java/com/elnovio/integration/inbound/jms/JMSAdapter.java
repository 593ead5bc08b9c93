package com.elnovio.integration.inbound.jms;

import gw.api.integration.inbound.WorkAgent;

/**
 * JMS work agent interface.
 * 
 */
public interface JMSAdapter extends WorkAgent {

}
