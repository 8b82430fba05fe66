/*
 * Checks TransactionQueue against a consumer that records each transaction it is handed and the
 * thread it ran on. Transactions go out in order, one at a time, and the next one is handed on
 * only after onConsumed(). addFirst puts a transaction back at the head. A consumer that completes
 * inside the hand-off must not cause recursion, clear and destroy must empty the queue, and a
 * transaction with its own timeout is dropped when unanswered.
 */
package com.microchip.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the UART screens' transfers rest on. */
@RunWith(RobolectricTestRunner.class)
public class TransactionQueueTest {
	/**
	 * A bare transaction; the one-argument constructor gives -999, which the timeout test shows is
	 * treated as having no timeout of its own.
	 */
	static class T implements TransactionQueue.Transaction {
		final String name;
		final long timeout;

		T(String name, long timeout) {
			this.name = name;
			this.timeout = timeout;
		}

		T(String name) {
			this(name, -999);
		}

		@Override
		public long getTimeout() {
			return timeout;
		}
	}

	private final BlockingQueue<T> delivered = new LinkedBlockingQueue<>();
	private volatile Thread deliveryThread;
	/**
	 * Records the delivering thread, so a test can check that delivery is off the caller's thread.
	 */
	private final TransactionQueue<T> queue = new TransactionQueue<>(t -> {
		deliveryThread = Thread.currentThread();
		delivered.add(t);
	});

	private T next() throws InterruptedException {
		// Waits up to 2 s and returns null if nothing was delivered.
		return delivered.poll(2, TimeUnit.SECONDS);
	}

	@Test
	public void handsOnInOrderOneAtATimeOffTheCallersThread() throws Exception {
		T a = new T("a"), b = new T("b"), c = new T("c");
		queue.add(a);
		queue.add(b);
		queue.add(c);
		// add() alone delivers nothing; process() starts delivery.
		assertNull(delivered.poll(50, TimeUnit.MILLISECONDS));
		queue.process();
		assertSame(a, next());
		assertNotSame(Thread.currentThread(), deliveryThread);
		// the head in flight is still counted, and nothing else goes out until it is consumed
		assertEquals(3, queue.size());
		// A second process() while a is in flight must not send b.
		queue.process();
		assertNull(delivered.poll(50, TimeUnit.MILLISECONDS));
		queue.onConsumed();
		assertSame(b, next());
		queue.onConsumed();
		assertSame(c, next());
		assertEquals(1, queue.size());
		queue.onConsumed();
		assertEquals(0, queue.size());
		// consuming an empty queue does nothing
		queue.onConsumed();
		assertNull(delivered.poll(50, TimeUnit.MILLISECONDS));
	}

	@Test
	public void aTransactionPutBackFirstIsHandedOnAgain() throws Exception {
		T a = new T("a"), b = new T("b");
		queue.add(a);
		queue.add(b);
		queue.process();
		assertSame(a, next());
		// addFirst while a is in flight puts a copy of a ahead of b. onConsumed then removes the
		// in-flight head and hands on a again, leaving a and b counted.
		queue.addFirst(a);
		queue.onConsumed();
		assertSame(a, next());
		assertEquals(2, queue.size());
		queue.onConsumed();
		assertSame(b, next());
	}

	@Test
	public void aConsumerThatCompletesAtOnceDoesNotRecurse() throws Exception {
		// 20000 transactions completed inside the hand-off would overflow the stack if each
		// onConsumed called the next delivery directly.
		final int n = 20000;
		final AtomicInteger count = new AtomicInteger();
		final CountDownLatch done = new CountDownLatch(1);
		final TransactionQueue<T>[] q = new TransactionQueue[1];
		// like a write whose callback comes back inside the write call (Robolectric's GATT)
		q[0] = new TransactionQueue<>(t -> {
			q[0].onConsumed();
			if (count.incrementAndGet() == n) done.countDown();
		});
		for (int i = 0; i < n; i++) q[0].add(new T("x"));
		q[0].process();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(0, q[0].size());
	}

	@Test
	public void clearDropsEverythingAndDestroyStopsTheQueue() throws Exception {
		queue.add(new T("a"));
		queue.add(new T("b"));
		queue.process();
		next();
		// clear() also drops the in-flight head, so c goes out without an onConsumed.
		queue.clear();
		assertEquals(0, queue.size());
		// a new transfer starts at once, though the cleared head was never consumed
		T c = new T("c");
		queue.add(c);
		queue.process();
		assertSame(c, next());

		// After destroy(), add and process deliver nothing within 100 ms.
		queue.destroy();
		assertEquals(0, queue.size());
		queue.add(new T("d"));
		queue.process();
		assertNull(delivered.poll(100, TimeUnit.MILLISECONDS));
	}

	@Test
	public void anUnansweredTransactionWithATimeoutIsDropped() throws Exception {
		T slow = new T("slow", 50), b = new T("b"), c = new T("c");
		queue.add(slow);
		queue.add(b);
		queue.add(c);
		queue.process();
		assertSame(slow, next());
		// b arrives without any onConsumed, because slow's 50 ms timeout dropped it; b, which has
		// no timeout, then holds c back for the 200 ms checked.
		assertSame(b, next());
		assertEquals(2, queue.size());
		// without a timeout of its own, a transaction waits for its answer
		assertNull(delivered.poll(200, TimeUnit.MILLISECONDS));
		assertEquals(2, queue.size());
	}
}
