package com.adventnet.wms.servercommon.components.net.util;

import java.util.LinkedList;

/**
 * FIFO that keeps at most limit elements; adding beyond the limit drops the oldest.
 */
public class LimitedQueue<E> extends LinkedList<E> {

    private static final long serialVersionUID = 1L;
    private final int limit;

    public LimitedQueue(int limit) {
        this.limit = Math.max(1, limit);
    }

    @Override
    public synchronized boolean add(E e) {
        super.add(e);
        while (size() > limit) {
            super.removeFirst();
        }
        return true;
    }
}
