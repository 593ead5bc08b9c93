/*
 * Gives JMS work agents their own service type; it extends WorkAgent without adding any methods.
 */
package com.elnovio.integration.inbound.jms;

import com.elnovio.integration.inbound.WorkAgent;

public interface JMSAdapter extends WorkAgent {
}
