// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.messages.model;

import com.quickblox.core.helper.StringifyArrayList;

public class QBEvent {
    private QBNotificationType notificationType;
    private QBEnvironment environment;
    private String message;
    private StringifyArrayList<Integer> userIds;

    public QBNotificationType getNotificationType() { return notificationType; }
    public void setNotificationType(QBNotificationType type) { notificationType = type; }
    public QBEnvironment getEnvironment() { return environment; }
    public void setEnvironment(QBEnvironment environment) { this.environment = environment; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public StringifyArrayList<Integer> getUserIds() { return userIds; }
    public void setUserIds(StringifyArrayList<Integer> userIds) { this.userIds = userIds; }
}
