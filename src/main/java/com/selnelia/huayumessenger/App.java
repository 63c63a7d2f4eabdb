package com.selnelia.huayumessenger;

import android.app.Application;

public class App extends Application {

    static {
        System.loadLibrary("huayu-jni");
    }

    /**
     * Implemented in the huayu-jni library. The result is hex-decoded before use.
     */
    public static native String getFlurryAk();
}
