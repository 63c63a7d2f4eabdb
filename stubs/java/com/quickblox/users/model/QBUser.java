// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.users.model;

import com.quickblox.core.helper.StringifyArrayList;

public class QBUser {
    private Integer id;
    /**
     * This stub's QBUser has only id, login, password, old password, phone and tags, whereas the
     * SDK's QBUser also carries email, full name and other profile fields.
     */
    private String login, password, oldPassword, phone;
    private StringifyArrayList<String> tags;

    public QBUser() { }
    public QBUser(String login, String password) { this.login = login; this.password = password; }

    public Integer getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getLogin() { return login; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getOldPassword() { return oldPassword; }
    public void setOldPassword(String oldPassword) { this.oldPassword = oldPassword; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public StringifyArrayList<String> getTags() { return tags; }
    public void setTags(StringifyArrayList<String> tags) { this.tags = tags; }
}
