// Stand-in for Google Play services' Freezable (not served for android.support); an item that can be copied out of a buffer.
package com.google.android.gms.common.data;

public interface Freezable<T> {
    /** A copy that stays valid after its buffer is released. */
    T freeze();

    boolean isDataValid();
}
