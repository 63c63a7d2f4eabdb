// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.auth;

import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.server.StandInBackend;
import com.quickblox.users.model.QBUser;

public final class QBAuth {
    /** Checks login and password; the user's session becomes the current one. */
    public static QBSession createSession(QBUser user) throws QBResponseException {
        return StandInBackend.createSession(user);
    }

    public static void createSession(QBUser user, QBEntityCallback<QBSession> callback) {
        StandInBackend.deliver(callback, () -> StandInBackend.createSession(user));
    }
}
