package com.norvetro.indoor.map.flutter_plugin_indoor_map;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The indoor map service: clients bind it and join the map through its binder, {@link Stub}. */
public class MapService extends Service {
    private Stub mStub;

    @Override
    public void onCreate() {
        super.onCreate();
        mStub = new Stub(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mStub;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mStub.onDestroy();
    }
}
