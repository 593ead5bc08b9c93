package com.elnovio.integration.runtime;

import java.util.concurrent.Callable;

public interface Environment {

    ClassLoader getRuntimeEnv();

    ClassLoader getAppEnv();

    <T> T callInAppEnv(Callable<T> callable);

    <T> T callInRuntimeEnv(Callable<T> callable);
}
