// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.customobjects;

import android.os.Bundle;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.customobjects.model.QBCustomObject;
import com.quickblox.server.StandInBackend;
import java.util.*;

public final class QBCustomObjects {
    public static ArrayList<QBCustomObject> createObjects(List<QBCustomObject> objects) throws QBResponseException {
        return StandInBackend.createObjects(objects);
    }

    /**
     * params is ignored, so the bundle gets no paging details, unlike the QuickBlox SDK, which
     * puts them there.
     */
    public static ArrayList<QBCustomObject> getObjects(String className, QBRequestGetBuilder builder, Bundle params)
            throws QBResponseException {
        return StandInBackend.getObjects(className, builder);
    }

    public static void getObjects(String className, QBRequestGetBuilder builder,
            QBEntityCallback<ArrayList<QBCustomObject>> cb) {
        StandInBackend.deliver(cb, () -> StandInBackend.getObjects(className, builder));
    }

    public static void deleteObject(QBCustomObject o, QBEntityCallback<QBCustomObject> cb) {
        StandInBackend.deliver(cb, () -> StandInBackend.deleteObject(o.getClassName(), o.getCustomObjectId()));
    }

    public static void deleteObject(String className, String id) throws QBResponseException {
        StandInBackend.deleteObject(className, id);
    }
}
