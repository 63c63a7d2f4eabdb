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

    public static ArrayList<QBCustomObject> getObjects(String className, QBRequestGetBuilder builder, Bundle params)
            throws QBResponseException {
        return StandInBackend.getObjects(className, builder);
    }

    public static void getObjects(String className, QBRequestGetBuilder builder,
            QBEntityCallback<ArrayList<QBCustomObject>> callback) {
        StandInBackend.deliver(callback, () -> StandInBackend.getObjects(className, builder));
    }

    public static void deleteObject(QBCustomObject object, QBEntityCallback<QBCustomObject> callback) {
        StandInBackend.deliver(callback, () -> StandInBackend.deleteObject(object.getClassName(), object.getCustomObjectId()));
    }

    public static void deleteObject(String className, String id) throws QBResponseException {
        StandInBackend.deleteObject(className, id);
    }
}
