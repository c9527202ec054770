package com.ys.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool that runs the device session threads.
 */
public class ThreadFactory {
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public static ExecutorService getThreadInstance() {
		return executor;
	}
}
