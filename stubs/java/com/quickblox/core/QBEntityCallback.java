// Stand-in for the QuickBlox Android SDK and its backend: in-memory, in-process (see README).
package com.quickblox.core;

import android.os.Bundle;
import java.util.List;

public interface QBEntityCallback<T> {
    void onSuccess(T result, Bundle params);
    void onSuccess();
    void onError(List<String> errors);
}
