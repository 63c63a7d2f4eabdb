// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.auth.model;

public class QBSession {
    private final Integer userId;

    public QBSession(Integer userId) { this.userId = userId; }

    /** The signed-in user's id. */
    public Integer getUserId() { return userId; }
}
