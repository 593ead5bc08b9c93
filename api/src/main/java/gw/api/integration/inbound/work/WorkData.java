package gw.api.integration.inbound.work;

/**
 * An envelope that wraps the payload from an inbound source.
 */
public interface WorkData {
}
