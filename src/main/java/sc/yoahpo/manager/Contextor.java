package sc.yoahpo.manager;

import android.content.Context;

/**
 * Keeps the application context for code that has none of its own (AllCommand, SmartLocation,
 * ThreadUpCredit). MainApplication sets it first thing in onCreate.
 */
public class Contextor {
    private static Contextor instance;

    public static Contextor getInstance() {
        if (instance == null) {
            instance = new Contextor();
        }
        return instance;
    }

    private Context mContext;

    private Contextor() {
    }

    // Only the application context is kept, never an Activity.
    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }
}
