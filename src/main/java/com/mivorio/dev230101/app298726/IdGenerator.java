package com.mivorio.dev230101.app298726;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct ids for the life of the process, such as PendingIntent request codes.
 */
final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	static int nextId() {
		return lastId.incrementAndGet();
	}
}
