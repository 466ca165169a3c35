// Stand-in for Google Play services' AbstractDataBuffer (not served for android.support); a DataBuffer over a list.
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** After release the buffer is empty. */
public abstract class AbstractDataBuffer<T> implements DataBuffer<T> {

    private final List<T> items;
    private boolean closed;

    protected AbstractDataBuffer(List<T> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T get(int position) {
        return items.get(position);
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayList<>(items).iterator();
    }

    @Override
    public void release() {
        items.clear();
        closed = true;
    }

    @Override
    public void close() {
        release();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
