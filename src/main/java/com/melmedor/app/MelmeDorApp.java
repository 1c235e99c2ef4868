package com.melmedor.app;

import android.app.Application;

public class MelmeDorApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Channels are created at every process start, so alarms can read their settings.
        Notifier.channels(this);
    }
}
