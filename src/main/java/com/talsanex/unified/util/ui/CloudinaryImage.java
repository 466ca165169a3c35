package com.talsanex.unified.util.ui;

/**
 * Builds a Cloudinary URL by inserting transformation segments right after "upload/".
 */
public class CloudinaryImage {
    private String url;
    private boolean makeFit = false;
    private boolean makeRound = false;
    private boolean setSize = false;
    private int width = 0;
    private int height = 0;

    /**
     * Constructor hidden to ensure usage of create method
     * as an initialization. As this could be chainable.
     *
     * @param url image url
     */
    private CloudinaryImage(String url) {
        this.url = url;
    }

    /**
     * Entry point; the setters return this so calls can be chained.
     */
    public static CloudinaryImage create(String url) {
        return new CloudinaryImage(url);
    }

    /**
     * If resize is called and not makeFit.
     * It will produce a crop effect.
     *
     * @param newWidth     new width
     * @param newHeight    new height
     * @return cloudinary
     */
    public CloudinaryImage resize(int newWidth, int newHeight) {
        // A width or height of 0 or less leaves that side out of the URL.
        setSize = true;
        width = newWidth;
        height = newHeight;
        return this;
    }

    /**
     * Fits the image into the measure
     * @return cloudinary
     */
    public CloudinaryImage makeFit() {
        makeFit = true;
        return this;
    }

    public String toUrl() {
        final String UPLOAD = "upload/";
        int uploadPos = url.indexOf(UPLOAD);

        // A URL without "upload/", or one starting with it, is returned unchanged.
        if (uploadPos <= 0) {
            return url;
        }

        String start = url.substring(0, uploadPos + UPLOAD.length());
        String end = url.substring(uploadPos + UPLOAD.length());

        String round = (makeRound ? ",r_max" : "");
        String mode = (makeFit ? "c_fit" : "c_fill");

        if (width > 0 && height > 0) {
            // For example, 200x100 fill gives "upload/w_200,h_100,c_fill/w_200,h_100,c_crop/…". It
            // scales first, then crops to the exact size.
            start += "w_" + width + ",h_" + height + "," + mode + "/w_" + width + ",h_" + height + round + ",c_crop/";
        } else if (width > 0) {
            start += "w_" + width + "," + mode + "/w_" + width + round + ",c_crop/";
        } else if (height > 0) {
            start += "h_" + height + "," + mode + "/h_" + height + round + ",c_crop/";
        }

        int posExtension = end.lastIndexOf(".");
        // A name without a dot has no extension to replace.
        if (posExtension == -1) {
            return start + end;
        }
        String extension = end.substring(posExtension, end.length());

        return makeRound ? start + end.replace(extension, ".png") : start + end;
    }
}
