/*
 * Gives static access to one shared cached thread pool, for fire-and-forget tasks or tasks that
 * return a Future.
 */
package com.melverex.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class UTMBackgroundExecutor {
	
	private static ExecutorService executor = Executors.newCachedThreadPool();
	
	public static void execute(Runnable runnable) {
		executor.execute(runnable);
	}
	
	public static Future<?> submit(Runnable runnable) {
		return executor.submit(runnable);
	}
	
	public static Future<?> submit(Callable<?> callable) {
		return executor.submit(callable);
	}
	
	/**
	 * Replaces the pool for all later calls; tasks already given to the old pool stay there.
	 */
	public static void setExecutor(ExecutorService executor) {
		UTMBackgroundExecutor.executor = executor;
	}

}
