// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.messages;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.messages.model.QBEvent;
import com.quickblox.server.StandInBackend;

public final class QBMessages {
    /** The stand-in backend records the event (StandInBackend.events()). */
    public static QBEvent createEvent(QBEvent event) throws QBResponseException {
        return StandInBackend.createEvent(event);
    }
}
