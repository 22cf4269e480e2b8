/*
 * Keeps EconomyTransaction objects on a stack for reuse, guarded by one lock.
 * newEconomyTransaction pops the most recently recycled instance and resets it, or builds a new
 * one when the stack is empty. Callers give instances back with recycle.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.util.EconomyLock;

import java.util.Stack;
import java.util.concurrent.locks.Lock;

public class EconomyTransactionPool {

	private static final Lock poolLock;
	private static final Stack<EconomyTransaction> mTransactionPool;

	private  EconomyTransactionPool() {
	}

	public static   EconomyTransaction newEconomyTransaction() {
		poolLock.lock();

		EconomyTransaction transaction;
		try {
			if (mTransactionPool.isEmpty()) {
				transaction = new EconomyTransaction();
				// The finally block still releases the lock on this early return.
				return transaction;
			}

			transaction =  mTransactionPool.pop();
			transaction.reset();
		} finally {
			poolLock.unlock();
		}

		return transaction;
	}

	public static EconomyTransaction newEconomyTransaction(String transactionIdentifier) {
		poolLock.lock();

		EconomyTransaction transaction;
		try {
			if (mTransactionPool.isEmpty()) {
				transaction = new EconomyTransaction(transactionIdentifier);
				return transaction;
			}

			transaction =  mTransactionPool.pop();
			transaction.reset(transactionIdentifier);
		} finally {
			poolLock.unlock();
		}

		return transaction;
	}

	public static void recycle(EconomyTransaction transaction) {
		poolLock.lock();

		try {
			// contains compares by equals, so recycling the same instance twice does not put it on
			// the stack twice, which would let two callers receive one transaction.
			if (!mTransactionPool.contains(transaction)) {
				mTransactionPool.push(transaction);
			}
		} finally {
			poolLock.unlock();
		}

	}

	public static int size() {
		poolLock.lock();

		int size;
		try {
			size = mTransactionPool.size();
		} finally {
			poolLock.unlock();
		}

		return size;
	}

	static {
		poolLock = EconomyLock.getLock();
		mTransactionPool = new Stack<>();
	}
}
