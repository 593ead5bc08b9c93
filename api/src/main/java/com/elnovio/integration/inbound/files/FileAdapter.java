package com.elnovio.integration.inbound.files;

import gw.api.integration.inbound.WorkAgent;

/**
 * <p>The public interface to a FileAdapter.</p>
 *
 * <p>This can be used to create a File integration. See the
 * {@link FileWorkAgent} interface for details on file processing to be implemented. Use the
 * {@link com.elnovio.integration.inbound.util.IntegrationProperties}
 * API to define configuration parameters.</p>
 *
 * <p>Configuration parameters used by the FileWorkAgent are defined in the {@link ConfigParameter ConfigParameter}
 * API.</p>
 *
 * @see FileWorkAgent
 * @see com.elnovio.integration.inbound.util.IntegrationProperties
 * @see ConfigParameter
 */
public interface FileAdapter extends WorkAgent {
}
