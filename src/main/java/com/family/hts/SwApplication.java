/*
 * Keeps the running Application in a static field from onCreate on, so instance() returns null
 * before then.
 */
package com.family.hts;

import android.app.Application;

public class SwApplication extends Application {
    private static SwApplication instance;

    public static SwApplication instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
