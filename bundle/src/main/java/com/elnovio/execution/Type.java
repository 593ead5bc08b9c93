package com.elnovio.execution;

/**
 * The kind of threads a {@link ThreadPool} runs: managed by a J2EE server or not.
 */
public enum Type {
  /**
   * ScheduledThreadPool always reports UNMANAGED.
   */
  J2EE_MANAGED, UNMANAGED
}
