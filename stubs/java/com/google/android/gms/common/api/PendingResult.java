// Stand-in for Google Play services' PendingResult (not served for android.support); the answer of a service call, waited for with await.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {

    /** Blocks until the result is there. */
    public abstract R await();

    /**
     * The stand-in services answer from local data without waiting, so the time limit is never
     * reached.
     */
    public R await(long time, TimeUnit unit) {
        return await();
    }
}
