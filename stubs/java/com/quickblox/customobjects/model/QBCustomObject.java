// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.customobjects.model;

import java.util.HashMap;

/** A record of a custom object class; id, owner (user id) and creation time (ms) are set by the server. */
public class QBCustomObject {
    private final String className;
    private final HashMap<String, Object> fields = new HashMap<>();
    private String customObjectId;
    private Integer userId;
    private long createdAt;

    public QBCustomObject(String className) { this.className = className; }

    public String getClassName() { return className; }
    public void put(String field, Object value) { fields.put(field, value); }
    public HashMap<String, Object> getFields() { return fields; }
    public String getCustomObjectId() { return customObjectId; }
    public void setCustomObjectId(String id) { customObjectId = id; }
    public Integer getUserId() { return userId; }
    public void setUserId(Integer userId) { this.userId = userId; }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
}
