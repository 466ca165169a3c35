/*
 * Receives the outcome of an image load: success or error.
 */
package com.talsanex.unified.util.ui;

public interface ImageLoadingResult {
    void onSuccess();

    void onError(Exception e);
}
