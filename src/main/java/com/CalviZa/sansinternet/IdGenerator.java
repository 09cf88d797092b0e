/*
 * Counts up from 1 and starts over in each process, so ids repeat after a restart.
 */
package com.CalviZa.sansinternet;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes unique within the process, so PendingIntents that differ only in their extras
 * stay apart.
 */
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	static int next() {
		return lastId.incrementAndGet();
	}
}
