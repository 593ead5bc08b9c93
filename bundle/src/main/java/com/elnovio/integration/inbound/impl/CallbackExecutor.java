/*
 * Wraps a ThreadPool in Guava's listening decorator, so tasks that are submitted or scheduled
 * return ListenableFutures, while id and type queries go to the wrapped pool. Instances are
 * created only through wrapExecutor.
 */
package com.elnovio.integration.inbound.impl;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.elnovio.execution.ThreadPool;
import com.elnovio.execution.Type;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Runs work on a {@link ThreadPool} and hands back futures that callbacks can be added to.
 */
final class CallbackExecutor {

  private final ThreadPool _tp;
  private final ListeningScheduledExecutorService _executor;

  private CallbackExecutor(final ThreadPool tp) {
    _tp = tp;
    // The decorator delegates to tp, so shutting tp down also ends the work started here.
    _executor = MoreExecutors.listeningDecorator(tp);
  }

  static CallbackExecutor wrapExecutor(final ThreadPool tp) {
    return new CallbackExecutor(tp);
  }

  ListenableFuture<?> submit(final Runnable task) {
    return _executor.submit(task);
  }

  ListenableFuture<?> scheduleAtFixedRate(final Runnable task, final long initialDelay, final long period,
      final TimeUnit unit) {
    // A fixed-rate future never completes normally; it ends only when the task throws or the
    // future is cancelled.
    return _executor.scheduleAtFixedRate(task, initialDelay, period, unit);
  }

  UUID getID() {
    return _tp.getID();
  }

  Type type() {
    return _tp.type();
  }
}
