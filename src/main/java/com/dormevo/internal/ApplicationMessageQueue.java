/*
 * Wraps a tape ObjectQueue so every operation is serialized on this instance's monitor, letting
 * several threads share one queue. close only acts on file-backed queues.
 */
package com.dormevo.internal;

import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.ObjectQueue;

import java.util.ArrayList;
import java.util.List;

public final class ApplicationMessageQueue<T> {
    private final ObjectQueue<T> delegate;
    public ApplicationMessageQueue(ObjectQueue<T> delegate) {
        this.delegate = delegate;
    }
    public final synchronized T peek() {
        return delegate.peek();
    }
    public final synchronized int size() {
        return delegate.size();
    }
    public final synchronized void add(T t) {
        delegate.add(t);
    }
    public final synchronized List<T> asList() {
        final List<T> allMessages = new ArrayList<T>();
        // Takes a snapshot through the listener. Tape invokes onAdd for every existing entry as
        // soon as a listener is set. The listener is removed straight away, and the method is
        // synchronized, so no later add is collected.
        delegate.setListener(new ObjectQueue.Listener<T>() {
            @Override
            public final void onAdd(ObjectQueue<T> queue, T entry) {
                allMessages.add(entry);
            }
            @Override
            public final void onRemove(ObjectQueue<T> queue) {

            }
        });
        delegate.setListener(null);
        return allMessages;
    }
    /**
     * Package-private, so only code in this package, such as MessageBatcher.clearBatch, can drop
     * entries.
     */
    final synchronized void remove() {
        delegate.remove();
    }
    /**
     * Closes the file behind a file-backed queue; an in-memory queue has none.
     */
    public final synchronized void close() {
        if (delegate instanceof FileObjectQueue) {
            ((FileObjectQueue<T>) delegate).close();
        }
    }
}
