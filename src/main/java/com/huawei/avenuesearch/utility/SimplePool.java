/*
 * Pools reusable objects behind a lock on the idle deque, while the factory decides creation,
 * validity and disposal. request takes idle objects until one passes isValid, closing each one
 * that fails, and creates a new object once the deque is empty. The returned PoolObj pushes its
 * object back when closed, so it belongs in try-with-resources. push and poll both work at the
 * head, so the most recently returned object is reused first. Objects in use are not held by the
 * pool, so close disposes only of idle ones.
 */
package com.huawei.avenuesearch.utility;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps idle objects for reuse. request hands out an idle object that is still valid, or a new one
 * from the factory; closing the PoolObj hands it back.
 */
public class SimplePool<T> {
    private final PoolFactory<T> factory;
    private final Deque<T> idle = new ArrayDeque<>();

    public SimplePool(PoolFactory<T> factory) {
        this.factory = factory;
    }

    public interface PoolFactory<T> {
        T create();
        boolean isValid(T t);
        void close(T t);
    }

    public static class PoolObj<T> implements AutoCloseable {
        private final SimplePool<T> pool;
        private final T obj;

        PoolObj(SimplePool<T> pool, T obj) {
            this.pool = pool;
            this.obj = obj;
        }

        public T get() {
            return obj;
        }

        @Override
        public void close() {
            synchronized (pool.idle) {
                pool.idle.push(obj);
            }
        }
    }

    public PoolObj<T> request() {
        while (true) {
            T t;
            // The lock covers only the poll, so the factory calls run outside it.
            synchronized (idle) {
                t = idle.poll();
            }
            if (t == null)
                return new PoolObj<>(this, factory.create());
            if (factory.isValid(t))
                return new PoolObj<>(this, t);
            factory.close(t);
        }
    }

    public void close() {
        synchronized (idle) {
            while (!idle.isEmpty())
                factory.close(idle.poll());
        }
    }
}
