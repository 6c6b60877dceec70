/*
 * Makes threads named from the pattern and a running count, so the threads can be told apart in
 * traces.
 */
package com.elbedor.android.lib.common.helpers.concurrency;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Names each thread String.format(pattern, n), n counting from 1. */
public class NamedThreadFactory implements ThreadFactory {

	private final String pattern;
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		// The pattern "worker-%d" gives worker-1, worker-2 and so on; the atomic counter keeps the
		// numbers distinct across calling threads.
		return new Thread(runnable, String.format(pattern, count.incrementAndGet()));
	}
}
