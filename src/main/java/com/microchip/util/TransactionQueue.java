package com.microchip.util;

import java.util.LinkedList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A queue of transactions handed one at a time to a consumer.
 *
 * The head stays queued while it is in flight, so size() counts it. process() hands the head to
 * the consumer when nothing is in flight; onConsumed() removes the head and hands on the next
 * one. A transaction put back with addFirst() before onConsumed() is therefore handed on again
 * (after RETRY_DELAY_MS). A transaction whose getTimeout() is positive is dropped, and the next
 * one handed on, when onConsumed() has not come within that many milliseconds.
 *
 * The consumer is called on the queue's own thread, never inside add(), process() or
 * onConsumed(): a consumer that completes synchronously and calls onConsumed() from its own
 * callback does not recurse once per transaction.
 */
public class TransactionQueue<T extends TransactionQueue.Transaction> {

	public interface Transaction {
		/** Milliseconds before an unconsumed transaction is dropped; zero or less waits forever. */
		long getTimeout();
	}

	public interface Consumer<T> {
		void onTransact(T t);
	}

	static final long RETRY_DELAY_MS = 5;

	private final Consumer<T> mConsumer;
	private final LinkedList<T> mQueue = new LinkedList<>();
	private final ScheduledExecutorService mWorker;
	/** The head has been handed to the consumer and not consumed yet. */
	private boolean mInFlight = false;
	/** Counts hand-ons and clears, so stale deliveries and timeouts can tell they are stale. */
	private long mRound = 0;
	private ScheduledFuture<?> mTimeout;

	public TransactionQueue(Consumer<T> consumer) {
		mConsumer = consumer;
		ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1, r -> {
			Thread t = new Thread(r, "TransactionQueue");
			t.setDaemon(true);
			return t;
		});
		worker.setRemoveOnCancelPolicy(true);
		mWorker = worker;
	}

	public synchronized void add(T t) {
		mQueue.add(t);
	}

	public synchronized void addFirst(T t) {
		mQueue.addFirst(t);
	}

	public synchronized int size() {
		return mQueue.size();
	}

	/** Hands the head to the consumer unless one is already in flight. */
	public synchronized void process() {
		if (!mInFlight && !mQueue.isEmpty()) {
			handOn(0);
		}
	}

	/** The head is done: removes it and hands on the next one. No-op on an empty queue. */
	public synchronized void onConsumed() {
		if (mQueue.isEmpty()) {
			mInFlight = false;
			return;
		}
		T done = mQueue.removeFirst();
		mInFlight = false;
		cancelTimeout();
		if (!mQueue.isEmpty()) {
			handOn(mQueue.peekFirst() == done ? RETRY_DELAY_MS : 0);
		}
	}

	public synchronized void clear() {
		mQueue.clear();
		mInFlight = false;
		mRound++;
		cancelTimeout();
	}

	/** Clears the queue and stops its thread; the queue hands nothing on afterwards. */
	public synchronized void destroy() {
		clear();
		mWorker.shutdownNow();
	}

	private void handOn(long delay) {
		final long round = ++mRound;
		final T t = mQueue.peekFirst();
		mInFlight = true;
		try {
			mWorker.schedule(() -> deliver(round, t), delay, TimeUnit.MILLISECONDS);
			long timeout = t.getTimeout();
			if (timeout > 0) {
				mTimeout = mWorker.schedule(() -> expire(round), delay + timeout, TimeUnit.MILLISECONDS);
			}
		} catch (RejectedExecutionException e) {
			// destroyed
			mInFlight = false;
		}
	}

	private void deliver(long round, T t) {
		synchronized (this) {
			if (round != mRound) return;
		}
		mConsumer.onTransact(t);
	}

	private synchronized void expire(long round) {
		if (round == mRound && mInFlight) {
			Log.d("TransactionQueue: transaction timed out, dropped");
			mTimeout = null;
			onConsumed();
		}
	}

	private void cancelTimeout() {
		if (mTimeout != null) {
			mTimeout.cancel(false);
			mTimeout = null;
		}
	}
}
