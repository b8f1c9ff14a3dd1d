/*
 * Implements Future for one WCP request. A waiter blocks in get until setResponse or cancel marks
 * it done under the object's lock; the first outcome sticks and later ones are dropped.
 * setResponse also records the time taken in WCPStats and passes the response to the listener
 * outside the lock, so the listener does not hold up waiting threads. A future built with a
 * response is complete from the start.
 */
package com.adventnet.wms.servercommon.components.net.servlet;

import com.adventnet.wms.servercommon.components.net.callback.BroadcastResponceCBListener;
import com.adventnet.wms.servercommon.components.net.callback.WCPResponseCBListener;
import com.adventnet.wms.servercommon.components.net.stats.WCPStats;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The pending answer to one WCPRequest. setResponse completes it once (a reply from the peer, or
 * the 408 of the timeout tracker) and calls the listener: onError for codes of 400 and above,
 * onResponse otherwise.
 */
public class WCPFuture implements Future<WCPResponse> {

    private static final Logger LOGGER = Logger.getLogger(WCPFuture.class.getName());

    private final WCPRequest request;
    private final WCPResponseCBListener listener;
    private final String source;
    private final boolean isFrwdRequest;
    /**
     * Start of the timing when the request has no origin time.
     */
    private final long createdTime = System.currentTimeMillis();
    private WCPResponse response;
    private boolean done = false;
    private boolean cancelled = false;

    public WCPFuture(WCPRequest request, WCPResponse response, WCPResponseCBListener listener, String source) {
        this(request, response, listener, source, false);
    }

    /**
     * @param source the pool the request went out on, or the API source of a callback request
     */
    public WCPFuture(WCPRequest request, WCPResponse response, WCPResponseCBListener listener, String source, boolean isFrwdRequest) {
        this.request = request;
        this.listener = listener;
        this.source = source;
        this.isFrwdRequest = isFrwdRequest;
        // A response given up front makes the future done at once. A later setResponse is then
        // dropped, so the listener is never called.
        if (response != null) {
            this.response = response;
            this.done = true;
        }
    }

    public WCPRequest getRequest() {
        return request;
    }

    public boolean isFutureofFrwdReq() {
        return isFrwdRequest;
    }

    public void setResponse(WCPResponse res) {
        synchronized (this) {
            if (done) {
                LOGGER.log(Level.INFO, "[WCP][Response for a completed future dropped][{0}][{1}]", new Object[]{source, request.getReqId()});
                return;
            }
            this.response = res;
            this.done = true;
            notifyAll();
        }
        // Measured from the request's origin time when one is set, else from this future's
        // creation. Origin 1000 and an answer at 1300 record 300 ms.
        long start = (request.getOriginTime() != -1) ? request.getOriginTime() : createdTime;
        WCPStats.addWCPRequestTakenTime(source, request.getDestinationIp(), request.getURI(), res.getResponseCode(), System.currentTimeMillis() - start);
        // Runs after the lock is released, so threads waiting in get are not held by the listener.
        // A listener exception is logged and does not reach the caller of setResponse.
        if (listener != null) {
            try {
                if (isError(res.getResponseCode())) {
                    listener.onError(request, res);
                } else {
                    listener.onResponse(request, res);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "WCPERR--> Exception in response listener. source=" + source + " servlet=" + request.getURI(), e);
            }
        }
    }

    /**
     * A code that is null or not a number counts as success: "404" is an error, while "200" and
     * "abc" are not.
     */
    private static boolean isError(String code) {
        try {
            return Integer.parseInt(code.trim()) >= 400;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (this) {
            // Cancelling after an answer or after an earlier cancel changes nothing and returns
            // false. mayInterruptIfRunning is not used.
            if (done) {
                return false;
            }
            cancelled = true;
            done = true;
            notifyAll();
        }
        // A broadcast waits for every target, so it is told that this one will never answer.
        if (listener instanceof BroadcastResponceCBListener) {
            ((BroadcastResponceCBListener) listener).onCancel(request);
        }
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public synchronized WCPResponse get() throws InterruptedException {
        while (!done) {
            wait();
        }
        // A cancelled future ends with CancellationException instead of returning a null response.
        if (cancelled) {
            throw new CancellationException("WCPRequest cancelled. servlet=" + request.getURI());
        }
        return response;
    }

    @Override
    public synchronized WCPResponse get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        // Waits against a fixed deadline, so an early wake-up shortens the next wait instead of
        // restarting it. A 500 ms timeout woken after 200 ms waits another 300 ms.
        long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
        while (!done) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                throw new TimeoutException("No WCPResponse yet. servlet=" + request.getURI());
            }
            wait(remaining);
        }
        if (cancelled) {
            throw new CancellationException("WCPRequest cancelled. servlet=" + request.getURI());
        }
        return response;
    }
}
