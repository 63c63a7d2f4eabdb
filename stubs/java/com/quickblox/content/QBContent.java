// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.content;

import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.server.StandInBackend;
import java.io.*;

public final class QBContent {
    /** Uploads the file's bytes; publicAccess and tags are accepted and not used. */
    public static QBFile uploadFileTask(File file, boolean publicAccess, String tags) throws QBResponseException {
        return StandInBackend.upload(file);
    }

    public static void downloadFile(String uid, QBEntityCallback<InputStream> callback) {
        StandInBackend.deliver(callback, () -> StandInBackend.download(uid));
    }
}
