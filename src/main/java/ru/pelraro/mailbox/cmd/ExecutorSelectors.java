/*
 * Supplies CodeExecutors of three kinds. One posts to the Android main looper, one runs the task
 * on the caller's thread, and the third is a fixed-size thread pool that takes waiting tasks by
 * priority. MAIN_THREAD and IMMEDIATE ignore the priority argument. Only the pools use it: they
 * wrap each task in a QueuedTask carrying its priority and an arrival number, so the queue can
 * order it.
 */
package ru.pelraro.mailbox.cmd;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The executors commands and observers run on.
 */
public final class ExecutorSelectors {
	private static final CodeExecutor MAIN_THREAD = new CodeExecutor() {
		@Override
		public void execute(Runnable task, Priority priority) {
			// Posts run on the main thread in the order they were made; priority is ignored.
			new Handler(Looper.getMainLooper()).post(task);
		}
	};
	private static final CodeExecutor IMMEDIATE = new CodeExecutor() {
		@Override
		public void execute(Runnable task, Priority priority) {
			// The task finishes before execute returns, so an exception thrown by the task reaches
			// the caller.
			task.run();
		}
	};

	private ExecutorSelectors() {
	}

	public static CodeExecutor mainThread() {
		return MAIN_THREAD;
	}

	/**
	 * Runs the task on the calling thread.
	 */
	public static CodeExecutor immediate() {
		return IMMEDIATE;
	}

	/**
	 * A pool of daemon threads named after the executor, taking queued tasks by priority.
	 */
	public static CodeExecutor threads(String name, int count) {
		return new PriorityExecutor(name, count);
	}

	private static class PriorityExecutor implements CodeExecutor {
		private final AtomicLong mSequence = new AtomicLong();
		private final ThreadPoolExecutor mPool;

		PriorityExecutor(final String name, int count) {
			// Core and maximum size are both count, so the pool never has more than count threads.
			// The PriorityBlockingQueue is unbounded, so extra tasks wait rather than being
			// rejected. A count of zero or less makes ThreadPoolExecutor throw
			// IllegalArgumentException.
			mPool = new ThreadPoolExecutor(count, count, 30L, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
				private final AtomicInteger mNumber = new AtomicInteger();

				@Override
				public Thread newThread(@NonNull Runnable runnable) {
					Thread thread = new Thread(runnable, name + "-" + mNumber.incrementAndGet());
					// Daemon threads do not keep the JVM alive when other threads end.
					thread.setDaemon(true);
					return thread;
				}
			});
			// With core timeout on, idle threads end after 30 seconds and are started again when
			// new tasks come.
			mPool.allowCoreThreadTimeOut(true);
		}

		@Override
		public void execute(Runnable task, Priority priority) {
			// The sequence number breaks ties between equal priorities, so same-priority tasks run
			// in the order they were submitted.
			mPool.execute(new QueuedTask(task, priority, mSequence.getAndIncrement()));
		}
	}

	private static class QueuedTask implements Runnable, Comparable<QueuedTask> {
		private final Runnable mTask;
		private final Priority mPriority;
		private final long mSequence;

		QueuedTask(Runnable task, Priority priority, long sequence) {
			mTask = task;
			mPriority = priority;
			mSequence = sequence;
		}

		@Override
		public void run() {
			mTask.run();
		}

		@Override
		public int compareTo(@NonNull QueuedTask other) {
			// Comparing other to this reverses the enum order, and the queue takes the smallest
			// element first. So the Priority constant with the larger ordinal comes out first, and
			// among equal priorities the lower sequence number wins.
			int byPriority = other.mPriority.compareTo(mPriority);
			return byPriority != 0 ? byPriority : Long.compare(mSequence, other.mSequence);
		}
	}
}
