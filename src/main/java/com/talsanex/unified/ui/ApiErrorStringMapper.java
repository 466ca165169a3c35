package com.talsanex.unified.ui;

import com.talsanex.unified.util.ResourceUtil;

/**
 * Maps a server error code to the app's own text for it, the string resource "error_<code>".
 */
public class ApiErrorStringMapper {
    /**
     * Returns 0 when there is no such string; the server's message is shown then.
     */
    public static int mapMessageResIdFromErrorCode(int code) {
        return ResourceUtil.getStringIdentifier("error_" + code);
    }
}
