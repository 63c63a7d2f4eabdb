// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.users;

import android.os.Bundle;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.server.StandInBackend;
import com.quickblox.users.model.QBUser;
import java.util.*;

public final class QBUsers {
    public static QBUser signIn(QBUser user) throws QBResponseException { return StandInBackend.signIn(user); }

    public static void getUser(int id, QBEntityCallback<QBUser> cb) {
        StandInBackend.deliver(cb, () -> StandInBackend.getUser(id));
    }

    public static void signUp(QBUser user, QBEntityCallback<QBUser> cb) {
        StandInBackend.deliver(cb, () -> StandInBackend.signUp(user));
    }

    public static void updateUser(QBUser user, QBEntityCallback<QBUser> cb) {
        StandInBackend.deliver(cb, () -> StandInBackend.updateUser(user));
    }

    public static void getUsersByPhoneNumbers(Collection<String> phones, QBPagedRequestBuilder paging,
            QBEntityCallback<ArrayList<QBUser>> cb) {
        StandInBackend.deliver(cb, () -> StandInBackend.findUsers(true, phones, paging));
    }

    /**
     * Here and in getUsersByLogins, params is ignored, so the bundle gets no paging details,
     * unlike the QuickBlox SDK, which puts them there.
     */
    public static ArrayList<QBUser> getUsersByPhoneNumbers(Collection<String> phones, QBPagedRequestBuilder paging,
            Bundle params) throws QBResponseException {
        return StandInBackend.findUsers(true, phones, paging);
    }

    public static ArrayList<QBUser> getUsersByLogins(Collection<String> logins, QBPagedRequestBuilder paging,
            Bundle params) throws QBResponseException {
        return StandInBackend.findUsers(false, logins, paging);
    }
}
