/*
 * Starts the OneSignal SDK once, when the application process is created.
 */
package sk.zenlalor.zenlalor;

import android.app.Application;

import com.onesignal.OneSignal;

public class ZenlalorApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal.startInit(this).init();
    }
}
