// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.content.model;

public class QBFile {
    private final String uid;

    public QBFile(String uid) { this.uid = uid; }

    public String getUid() { return uid; }
}
