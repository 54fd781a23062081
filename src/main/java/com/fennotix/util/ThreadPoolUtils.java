/*
 * Shared thread pool that runs background Runnables submitted through one static execute method.
 */
package com.fennotix.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolUtils {

	private static int CORE_POOL_SIZE = 5;
	private static int MAX_POOL_SIZE = 100;
	/**
	 * The unit is seconds, so threads above the core five may idle for 10000 s before they exit.
	 */
	private static int KEEP_ALIVE_TIME = 10000;
	
	/**
	 * Tasks beyond the 5 core threads wait in this 10-slot queue. The pool grows toward 100
	 * threads only once the queue is full; after that, the default policy throws
	 * RejectedExecutionException.
	 */
	private static BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(10);
	private static ThreadFactory threadFactory = new ThreadFactory(){
		private final AtomicInteger integer = new AtomicInteger();
		@Override
		public Thread newThread(Runnable r) {
			// Threads are numbered from 0 in creation order.
			return new Thread(r, "myThreadPool thread:"+

					integer.getAndIncrement());
		}};
	
	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, 
			MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, workQueue, threadFactory);
	
	public static void execute(Runnable runnable){
		executor.execute(runnable);
	}
}
