package gw.api.integration.inbound.work;

/**
 * When created instance of this class is stored in given {@link WorkDataSet}
 * and can be used for future calls of {@link WorkSetProcessor#process(WorkContext, WorkData)}
 */
public interface WorkContext {
}
