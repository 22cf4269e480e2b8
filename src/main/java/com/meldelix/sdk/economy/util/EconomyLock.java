/*
 * Hands out one process-wide ReentrantLock, the same instance to every caller.
 */
package com.meldelix.sdk.economy.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EconomyLock {
    private final static Lock lock = new ReentrantLock();
    public static Lock getLock(){return lock;}
}
