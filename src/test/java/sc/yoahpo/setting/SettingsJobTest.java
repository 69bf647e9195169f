package sc.yoahpo.setting;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.concurrent.Callable;

import sc.yoahpo.AppTest;
import sc.yoahpo.R;
import sc.yoahpo.Utils.Utils;
import sc.yoahpo.activity.MainActivity;
import sc.yoahpo.login.LoginActivity;
import sc.yoahpo.manager.AllCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 to 14 from the settings tab: forgot PIN and contact us, change language, log out, app version. */
public class SettingsJobTest extends AppTest {

    @Test
    public void forgotPinAndContactRowsOpenTheirLinksAndBackReturnsToTheMenu() {
        Activity main = settings(logIn(launch()));
        assertEquals(lang("app_version") + " " + app.getString(R.string.txt_app_version_num), text(main, R.id.tvAppVersion));

        tap(main, R.id.tvMenuForgetPin);
        assertEquals("Forgot PIN", text(main, R.id.tvTitleForgetPin));
        assertLinksThenBack(main);

        tap(main, R.id.tvMenuContact);
        assertEquals("Contact support", text(main, R.id.tvTitleLock));
        assertLinksThenBack(main);
    }

    @Test
    public void chosenLanguageReloadsTheTextsAndOutlivesLogoutLoginAndRelaunch() {
        Activity main = settings(logIn(launch()));
        tap(main, R.id.tvMenuSelectLang);
        assertEquals(View.GONE, view(main, R.id.svMenuSetting).getVisibility());
        assertEquals("English*|ไทย", languages(main));

        tapRow(view(main, R.id.rcyLang), "ไทย");
        final Activity old = main;
        waitUntil("the recreated main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current(MainActivity.class) != old;
            }
        });
        main = current(MainActivity.class);
        assertEquals("English|ไทย*", languages(main));
        assertEquals("เปลี่ยนภาษา", text(main, R.id.tvTitleLang));
        tap(main, R.id.lnAreaBackLang);
        assertEquals(View.VISIBLE, view(main, R.id.svMenuSetting).getVisibility());
        assertEquals("หน้าแรก|โอนเงิน|ตั้งค่า", texts(main, R.id.tvTabMenuHome, R.id.tvTabMenuPay, R.id.tvTabMenuSetting));
        assertEquals("เปลี่ยนเบอร์โทร|เปลี่ยนรหัสผ่าน|เปลี่ยน PIN|ลืม PIN|ติดต่อเรา|เปลี่ยนภาษา|ออกจากระบบ|เวอร์ชันแอป 1.0",
                texts(main, R.id.tvMenuNewPhone, R.id.tvMenuNewPass, R.id.tvMenuNewPin, R.id.tvMenuForgetPin,
                        R.id.tvMenuContact, R.id.tvMenuSelectLang, R.id.tvMenuLogout, R.id.tvAppVersion));
        assertEquals("th", new AllCommand().getStringShare(app, Utils.SHARE_KEY_LANG, ""));
        assertEquals("th", server.member("mem10001").lang);

        // Log out: the login form, with the session cleared.
        tap(main, R.id.tvMenuLogout);
        LoginActivity login = (LoginActivity) next(started(main));
        assertTrue(main.isFinishing());
        destroyFinished();
        assertTrue(view(login, R.id.tvLogin).isShown());
        assertEquals("เข้าสู่ระบบ", text(login, R.id.tvLogin));
        AllCommand prefs = new AllCommand();
        assertEquals("", prefs.getStringShare(app, Utils.SHARE_JSON_DATA_LOGIN, "x"));
        assertEquals("", prefs.getStringShare(app, Utils.SHARE_PHONE_NUMBER, "x"));
        assertEquals("", prefs.getStringShare(app, Utils.SHARE_COUNTRY, "x"));
        assertFalse(prefs.getBooleanShare(app, Utils.SHARE_REGISTER_SUCCESS, true));
        assertFalse(prefs.getBooleanShare(app, Utils.SHARE_IS_LOCK, true));

        // The app opened this form itself, with its production URL: the host points it at the stand-in again.
        prefs.saveStringShare(app, Utils.SHARE_SAVE_URL, server.baseUrl());
        main = logIn(login);
        assertEquals("หน้าแรก", text(main, R.id.tvTabMenuHome));

        // The next launch starts in Thai (the member is registered again: the PIN screen).
        leave();
        final LoginActivity again = launch();
        waitUntil("the PIN screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View pin = again.findViewById(R.id.tvInputCheckPin);
                return pin != null && pin.isShown();
            }
        });
        assertEquals("ใส่ PIN", text(again, R.id.tvInputCheckPin));
    }

    /** Each row of the contact screen opens its link; back removes the screen and shows the menu. */
    private void assertLinksThenBack(Activity main) {
        assertEquals(View.GONE, view(main, R.id.svMenuSetting).getVisibility());
        tap(main, R.id.lnLinkLine);
        assertStarted(main, Intent.ACTION_VIEW, "http://line.me/ti/p/~@examplecontact");
        tap(main, R.id.lnLinkWeChat);
        assertStarted(main, Intent.ACTION_VIEW, "https://www.wechat.com/");
        tap(main, R.id.lnLinkEmail);
        assertStarted(main, Intent.ACTION_SENDTO, "mailto:support@contact.example?subject=&body=");
        tap(main, R.id.lnAreaBackLock);
        assertEquals(View.VISIBLE, view(main, R.id.svMenuSetting).getVisibility());
        assertEquals(View.GONE, view(main, R.id.frameSetting).getVisibility());
        assertNull(main.findViewById(R.id.lnLinkLine));
    }

    private void assertStarted(Activity from, String action, String data) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    /** Logs the seeded member in on the login form and returns the main screen. */
    private Activity logIn(final LoginActivity login) {
        waitUntil("the login form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View form = login.findViewById(R.id.tvLogin);
                return form != null && form.isShown();
            }
        });
        type(login, R.id.edUserName, "0811111111");
        type(login, R.id.edPassWord, "pass1111");
        tap(login, R.id.tvLogin);
        Activity main = next(started(login));
        assertTrue(main instanceof MainActivity);
        return main;
    }

    private Activity settings(Activity main) {
        tap(main, R.id.lnTabMenuSetting);
        assertEquals("Change language", text(main, R.id.tvMenuSelectLang));
        return main;
    }

    /** Waits until the activity asks for another one. */
    private Activity started(final Activity from) {
        waitUntil("a screen from " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        return from;
    }

    /** The rows of the language list once loaded, the checked one marked with "*". */
    private String languages(Activity main) {
        final RecyclerView list = view(main, R.id.rcyLang);
        waitUntil("the language list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 0;
            }
        });
        layout(list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append(i > 0 ? "|" : "").append(((TextView) row.findViewById(R.id.tvLang)).getText())
                    .append(row.findViewById(R.id.imgCheckLang).getVisibility() == View.VISIBLE ? "*" : "");
        }
        return out.toString();
    }

    private void tapRow(RecyclerView list, String title) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tvLang)).getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
    }

    private String texts(Activity activity, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            out.append(out.length() > 0 ? "|" : "").append(text(activity, id));
        }
        return out.toString();
    }
}
