/*
 * Implements the inbound WorkAgent contract of setup, teardown, start, stop, transactional,
 * factory and setHandler, and each of these throws UnsupportedOperationException whenever it is
 * called. No fields are kept, so nothing is shared between calls.
 */
package com.elnovio.integration.inbound.db;

import gw.api.integration.inbound.Factory;
import gw.api.integration.inbound.WorkAgent;
import gw.api.integration.inbound.work.Handler;

import java.util.Map;

public class DatabaseAdapter implements WorkAgent {

	public DatabaseAdapter() {
	}

	@Override
	public void setup(Map<String, Object> properties) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void teardown() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void start() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stop() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Throws before returning, so callers get neither true nor false here.
	 */
	@Override
	public boolean transactional() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Factory factory() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setHandler(Handler handler) {
		throw new UnsupportedOperationException();
	}
}
