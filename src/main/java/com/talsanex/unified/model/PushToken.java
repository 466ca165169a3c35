/*
 * Push token plus a flag saying whether it has been synced with the server; the flag is the only
 * field that can change after construction.
 */
package com.talsanex.unified.model;

public class PushToken {

    String token;
    boolean syncedWithServer;

    public String getToken() {
        return token;
    }

    public boolean isSyncedWithServer() {
        return syncedWithServer;
    }


    public void setSyncedWithServer(boolean syncedWithServer) {
        this.syncedWithServer = syncedWithServer;
    }

    public PushToken() {
    }

    /**
     * A new token starts unsynced and stays so until setSyncedWithServer(true) is called.
     */
    public PushToken(String token) {
        this.token = token;
        this.syncedWithServer = false;
    }
}
