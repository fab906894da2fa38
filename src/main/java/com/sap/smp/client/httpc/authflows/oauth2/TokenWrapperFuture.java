/*
 * Completes once, through setResult or cancel, from any thread. Both methods are synchronized and
 * check the latch, so only the first call takes effect.
 */
package com.sap.smp.client.httpc.authflows.oauth2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The tokens of a flow that finishes later, on another thread. A cancelled flow has no tokens:
 * {@link #get()} then gives null.
 */
public class TokenWrapperFuture implements Future<OAuth2TokenWrapper> {

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile OAuth2TokenWrapper result;
    private volatile boolean cancelled;

    public TokenWrapperFuture() {
    }

    public synchronized void setResult(OAuth2TokenWrapper tokens) {
        if (done.getCount() > 0) {
            // The result is written before countDown, so a get released by the latch sees it.
            // After a cancel the result stays null.
            result = tokens;
            done.countDown();
        }
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (done.getCount() == 0)
            return false;
        cancelled = true;
        done.countDown();
        return true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public OAuth2TokenWrapper get() throws InterruptedException {
        done.await();
        return result;
    }

    @Override
    public OAuth2TokenWrapper get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        // If the wait ends before completion, a TimeoutException is thrown.
        if (!done.await(timeout, unit))
            throw new TimeoutException();
        return result;
    }
}
