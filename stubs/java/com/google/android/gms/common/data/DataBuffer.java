// Stand-in for Google Play services' DataBuffer (not served for android.support); a releasable list of service results.
package com.google.android.gms.common.data;

public interface DataBuffer<T> extends Iterable<T> {
    int getCount();

    T get(int position);

    void release();

    void close();

    boolean isClosed();
}
