package com.jalvalia.exportxmlreport;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context, so classes without an activity (DeviceCommunication,
 * ThreadConnected) can read string resources.
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
