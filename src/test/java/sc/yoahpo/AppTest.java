package sc.yoahpo;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import cn.pedant.SweetAlert.SweetAlertDialog;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.activity.MainActivity;
import sc.yoahpo.login.LoginActivity;
import sc.yoahpo.login.LoginFragment;
import sc.yoahpo.manager.AllCommand;
import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
    private PausedExecutorService held;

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
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            if (controller.get() instanceof LoginActivity) {
                // Its onCreate writes the production URL: point it at the stand-in before the start-up delay, as launch() does.
                new AllCommand().saveStringShare(app, Utils.SHARE_SAVE_URL, server.baseUrl());
            }
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            controllers.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the activity asks for another one, and starts that one. */
    protected Activity opened(final Activity from) {
        waitUntil("a screen from " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return next(from);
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

    /** The device turns: the activity is recreated from its saved state, and the new one is returned. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T rotate(T activity) {
        ActivityController<?> controller = controller(activity);
        controller.recreate();
        // A new LoginActivity writes the production URL: point it at the stand-in, as next() does.
        new AllCommand().saveStringShare(app, Utils.SHARE_SAVE_URL, server.baseUrl());
        return (T) controller.get();
    }

    /** From now on the app's requests wait, as on a slow network, until release(). */
    protected void holdRequests() {
        held = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(held);
    }

    /** The held requests run, and later ones run at once again. */
    protected void release() {
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.runAll();
        idle();
    }

    /** Whether any saved preference of the app holds the text. */
    protected boolean saved(String text) {
        return app.getSharedPreferences("pay_share_data", 0).getAll().toString().contains(text);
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

    /** The text of the TextView with the given id inside a row. */
    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits until the view with the given id shows. */
    protected void shown(final Activity activity, final int id) {
        waitUntil(activity.getResources().getResourceEntryName(id), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = activity.findViewById(id);
                return view != null && view.isShown();
            }
        });
    }

    /** Lays the view out on a 1080 x 4000 screen, as drawing it would. */
    protected void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** The rows the list shows once laid out, those that hold a view with the given id. */
    protected List<View> rows(Activity activity, int listId, int id) {
        RecyclerView list = view(activity, listId);
        layout(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /** Taps the row of the list whose TextView with the given id shows the label. */
    protected void tapRow(Activity activity, int listId, int id, String label) {
        for (View row : rows(activity, listId, id)) {
            if (label.equals(text(row, id))) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Whether the list's adapter holds the given count of items, for waitUntil. */
    protected Callable<Boolean> itemCount(final RecyclerView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == count;
            }
        };
    }

    /** The page the pager shows. */
    protected int currentPage(Activity activity, int pagerId) {
        return ((ViewPager) view(activity, pagerId)).getCurrentItem();
    }

    /** Waits until the pager shows the given page. */
    protected void onPage(final Activity activity, final int pagerId, final int page) {
        waitUntil("page " + page, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return currentPage(activity, pagerId) == page;
            }
        });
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

    /** Waits for the login form to show in place of the start screen, without the PIN pad. */
    protected LoginActivity loginForm(LoginActivity login) {
        shown(login, R.id.tvLogin);
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.frameLogin) instanceof LoginFragment);
        assertNull(login.findViewById(R.id.tvNum1));
        return login;
    }

    /** Types phone and password on the login form, once it shows, and taps Log in. */
    protected void submitLogIn(LoginActivity login, String phone, String password) {
        loginForm(login);
        type(login, R.id.edUserName, phone);
        type(login, R.id.edPassWord, password);
        tap(login, R.id.tvLogin);
    }

    /** Logs in on the login form and returns the main screen it opens. */
    protected Activity logIn(LoginActivity login, String phone, String password) {
        submitLogIn(login, phone, password);
        Activity main = opened(login);
        assertTrue(main.getClass().getName(), main instanceof MainActivity);
        return main;
    }

    /** Taps the digits on the PIN pad. */
    protected void pin(Activity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            tap(activity, activity.getResources().getIdentifier("tvNum" + digit, "id", activity.getPackageName()));
        }
    }

    /** Types the phone number and asks for its check. */
    protected void sendPhone(Activity activity, String phone) {
        type(activity, R.id.edPhone, phone);
        tap(activity, R.id.tvCheckPhoneNumber);
    }

    /** Types the four digits of the code and asks for its check. */
    protected void otp(Activity activity, String code) {
        int[] fields = {R.id.edOTP1, R.id.edOTP2, R.id.edOTP3, R.id.edOTP4};
        for (int i = 0; i < 4; i++) {
            type(activity, fields[i], code.substring(i, i + 1));
        }
        tap(activity, R.id.tvCheckOTP);
    }

    /** Asks for a new code once and waits for the reply: the stand-in sends one other than the last. */
    protected void resendOtp(final Activity activity, String country, String phone) {
        String first = server.lastOtp(country, phone);
        tap(activity, R.id.tvCheckOTPNew);
        waitUntil("the resend", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(activity, R.id.tvCheckOTPNew).isEnabled();
            }
        });
        assertNotEquals(first, server.lastOtp(country, phone));
    }

    /** Member 2 (PIN 2222) pays member 1 in THB at the stand-in, as from their own phone. */
    protected void transfer(String money) throws Exception {
        JSONObject reply = new JSONObject(post("transfer.php", "txt_code_from", "mem20002", "txt_code_to1", "mem10001",
                "txt_code_to2", "mem10001", "txt_money", money, "txt_currency", "thb", "txt_pin", "2222", "lang", "en"));
        assertEquals("1", reply.getString("status"));
    }

    /** Posts a form to the stand-in and returns its reply. */
    protected String post(String endpoint, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + endpoint).openConnection();
        http.setDoOutput(true);
        OutputStream out = http.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        Scanner reply = new Scanner(http.getInputStream(), "UTF-8");
        try {
            return reply.useDelimiter("\\A").next();
        } finally {
            reply.close();
        }
    }

    /** The text of the QR code in the picture. */
    protected static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static boolean isLoading(Dialog dialog) {
        return dialog instanceof SweetAlertDialog && ((SweetAlertDialog) dialog).getAlerType() == SweetAlertDialog.PROGRESS_TYPE;
    }

    /** The text the language JSON of the stand-in gives for a key. */
    protected String lang(String key) {
        return new AllCommand().getLangFromJson(key);
    }
}
