// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.core;

/** Application credentials: only stored, the stand-in backend accepts any. */
public class QBSettings {
    private static final QBSettings INSTANCE = new QBSettings();
    private String appId, authKey, authSecret;

    public static QBSettings getInstance() { return INSTANCE; }

    public synchronized void fastConfigInit(String appId, String authKey, String authSecret) {
        this.appId = appId;
        this.authKey = authKey;
        this.authSecret = authSecret;
    }
}
