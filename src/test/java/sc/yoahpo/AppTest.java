package sc.yoahpo;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.pedant.SweetAlert.SweetAlertDialog;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.login.LoginActivity;
import sc.yoahpo.manager.AllCommand;
import stub.backend.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host for the job tests: starts the backend stand-in, opens the app from the launcher,
 * starts each activity the app asks for, and waits on the main looper while requests run on their
 * own threads. Everything else is done by taps and typing on the app's real views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer server;
    protected Application app;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = BackendServer.start(0);
    }

    @After
    public void closeApp() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed
            }
        }
        server.stop();
    }

    /** Opens the app as the launcher does, pointing it at the stand-in before the start-up delay runs. */
    protected LoginActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected LoginActivity launch(Intent intent) {
        intent.setClass(app, LoginActivity.class);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).create();
        new AllCommand().saveStringShare(app, Utils.SHARE_SAVE_URL, server.baseUrl());
        controller.start().resume().visible();
        controllers.add(controller);
        advance(600);
        return controller.get();
    }

    /** Starts the activity that the given one asked for, as the system would, and returns it. */
    @SuppressWarnings("unchecked")
    protected Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            fail("no activity was started from " + from.getClass().getSimpleName());
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is due on the main looper. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main looper's clock. */
    protected void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The user leaves the app: every screen opened so far is destroyed, as the system does. */
    protected void leave() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed
            }
        }
        controllers.clear();
        idle();
    }

    /** The user moves on from the activity to another screen or app: it is paused and stopped. */
    protected void goAway(Activity activity) {
        controller(activity).pause().stop();
        idle();
    }

    /** The user comes back to an activity left with goAway: it restarts and resumes. */
    protected void comeBack(Activity activity) {
        controller(activity).restart().resume();
        idle();
    }

    /** The system destroys the activities that have finished, as it does soon after finish(). */
    protected void destroyFinished() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (controllers.get(i).get().isFinishing()) {
                try {
                    controllers.get(i).pause().stop().destroy();
                } catch (RuntimeException ignored) {
                    // already paused or stopped
                }
                controllers.remove(i);
            }
        }
        idle();
    }

    private ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new AssertionError("not opened by the test: " + activity.getClass().getSimpleName());
    }

    /** The activity of the given type opened last, as it is now: a recreate() by the app replaces the instance. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T current(Class<T> type) {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (type.isInstance(controllers.get(i).get())) {
                return (T) controllers.get(i).get();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " opened by the test");
    }

    /** Idles the main looper until the condition holds, while requests run on their threads. */
    protected void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(Activity activity, int id) {
        T view = (T) activity.findViewById(id);
        if (view == null) {
            fail("no view " + activity.getResources().getResourceEntryName(id) + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    protected void tap(Activity activity, int id) {
        view(activity, id).performClick();
        idle();
    }

    protected void type(Activity activity, int id, String text) {
        EditText editText = view(activity, id);
        editText.requestFocus();
        editText.setText(text);
        idle();
    }

    protected String text(Activity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    /** The latest dialog, once it shows. */
    protected Dialog dialog() {
        waitUntil("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && !isLoading(dialog);
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the latest alert (AllCommand's alerts carry it as their title). */
    protected String alertText() {
        SweetAlertDialog alert = (SweetAlertDialog) dialog();
        return alert.getContentText() != null ? alert.getContentText() : alert.getTitleText();
    }

    /** Presses the confirm button of the latest alert. */
    protected void confirmAlert() {
        dialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
    }

    private static boolean isLoading(Dialog dialog) {
        return dialog instanceof SweetAlertDialog && ((SweetAlertDialog) dialog).getAlerType() == SweetAlertDialog.PROGRESS_TYPE;
    }

    /** The text the language JSON of the stand-in gives for a key. */
    protected String lang(String key) {
        return new AllCommand().getLangFromJson(key);
    }
}
