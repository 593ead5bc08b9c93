/*
 * Type under which the file-driven work agent is published as a component.
 */
package com.elnovio.integration.inbound.files;

import com.elnovio.integration.inbound.WorkAgent;

public interface FileAdapter extends WorkAgent {

}
