/*
 * Returns the downloader to use: the static mock when set, otherwise a new Picasso-backed
 * ImageDownloader.
 */
package com.talsanex.unified.util.ui;

public class ImageDownloaderBuilder {
    private static ImageDownloaderInterface mock;

    public static ImageDownloaderInterface getMock() {
        return mock;
    }

    public static ImageDownloaderInterface create() {
        if (getMock() != null) {
            return getMock();
        }
        return new ImageDownloader();
    }
}
