/*
 * Hosts DataSyncAdapter for the sync framework: the adapter is created once per process in
 * onCreate under a lock, and onBind hands out its binder.
 */
package com.selnelia.huayumessenger.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.selnelia.huayumessenger.syncadapter.DataSyncAdapter;

public class SyncService extends Service {

    /**
     * Static so every instance of the service shares one adapter.
     */
    private static DataSyncAdapter dataSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        synchronized (sSyncAdapterLock){
            if(dataSyncAdapter == null){
                // Application context keeps the adapter from holding on to this service.
                dataSyncAdapter = new DataSyncAdapter(getApplicationContext(), true);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Android calls onCreate before onBind, so the adapter already exists here.
        return dataSyncAdapter.getSyncAdapterBinder();
    }
}
