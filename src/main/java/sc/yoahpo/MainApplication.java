/*
 * Sets up app-wide state at process start by handing the application context to the Contextor
 * singleton before any activity runs.
 */
package sc.yoahpo;

import android.app.Application;

import sc.yoahpo.manager.Contextor;

public class MainApplication extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
        onShowLogCat("LiftCycle", "onCreate...");

        // The application context lives as long as the process, unlike an activity context.
        Contextor.getInstance().init(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        onShowLogCat("LiftCycle", "onTerminate...");
        super.onTerminate();
    }

    public void onShowLogCat(String key, String val){}
}
