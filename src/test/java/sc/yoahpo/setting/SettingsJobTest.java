/*
 * Covers the settings tab's other rows for a logged-in member. The forgot-PIN and contact screens
 * share link rows and a back area, so one helper checks the intent each row starts and that back
 * removes the screen. Choosing Thai recreates the main activity. The tests then check that the
 * choice is stored locally and on the server, and that it lasts through logout, login and a
 * relaunch. Logout must also clear the stored session values. The languages and texts helpers join
 * displayed texts with "|" so a whole list is compared in one assertion.
 */
package sc.yoahpo.setting;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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

/** From the settings tab: forgot PIN and contact us, change language, log out, app version. */
public class SettingsJobTest extends AppTest {

    @Test
    public void forgotPinAndContactRowsOpenTheirLinksAndBackReturnsToTheMenu() {
        Activity main = settings(logIn(launch(), "0811111111", "pass1111"));
        // The version row joins the translated label, one space and the version number resource.
        assertEquals(lang("app_version") + " " + app.getString(R.string.txt_app_version_num), text(main, R.id.tvAppVersion));

        tap(main, R.id.tvMenuForgetPin);
        assertEquals("Forgot PIN", text(main, R.id.tvTitleForgetPin));
        // The contact screen below uses the same rows and back area, so the same helper checks it.
        assertLinksThenBack(main);

        tap(main, R.id.tvMenuContact);
        assertEquals("Contact support", text(main, R.id.tvTitleLock));
        assertLinksThenBack(main);
    }

    @Test
    public void chosenLanguageReloadsTheTextsAndOutlivesLogoutLoginAndRelaunch() {
        Activity main = settings(logIn(launch(), "0811111111", "pass1111"));
        tap(main, R.id.tvMenuSelectLang);
        // The language screen hides the menu while it shows.
        assertEquals(View.GONE, view(main, R.id.svMenuSetting).getVisibility());
        assertEquals("English*|ไทย", languages(main));

        // Picking Thai recreates MainActivity; old is a final copy of the instance so the callback
        // can compare against it.
        tapRow(main, R.id.rcyLang, R.id.tvLang, "ไทย");
        final Activity old = main;
        waitUntil("the recreated main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current(MainActivity.class) != old;
            }
        });
        // The recreated instance replaces main, since the old one's views no longer show.
        main = current(MainActivity.class);
        assertEquals("English|ไทย*", languages(main));
        assertEquals("เปลี่ยนภาษา", text(main, R.id.tvTitleLang));
        tap(main, R.id.lnAreaBackLang);
        assertEquals(View.VISIBLE, view(main, R.id.svMenuSetting).getVisibility());
        assertEquals("หน้าแรก|โอนเงิน|ตั้งค่า", texts(main, R.id.tvTabMenuHome, R.id.tvTabMenuPay, R.id.tvTabMenuSetting));
        assertEquals("เปลี่ยนเบอร์โทร|เปลี่ยนรหัสผ่าน|เปลี่ยน PIN|ลืม PIN|ติดต่อเรา|เปลี่ยนภาษา|ออกจากระบบ|เวอร์ชันแอป 1.0",
                texts(main, R.id.tvMenuNewPhone, R.id.tvMenuNewPass, R.id.tvMenuNewPin, R.id.tvMenuForgetPin,
                        R.id.tvMenuContact, R.id.tvMenuSelectLang, R.id.tvMenuLogout, R.id.tvAppVersion));
        // The choice is stored both in local preferences and on the member's server record.
        assertEquals("th", new AllCommand().getStringShare(app, Utils.SHARE_KEY_LANG, ""));
        assertEquals("th", server.member("mem10001").lang);

        // Log out: the login form, with the session cleared.
        tap(main, R.id.tvMenuLogout);
        // Logout must open the login screen and finish main; destroyFinished() runs before the
        // login views are checked.
        LoginActivity login = (LoginActivity) opened(main);
        assertTrue(main.isFinishing());
        destroyFinished();
        assertTrue(view(login, R.id.tvLogin).isShown());
        assertEquals("เข้าสู่ระบบ", text(login, R.id.tvLogin));
        AllCommand prefs = new AllCommand();
        // The defaults are "x" and true, so these pass only when the values are stored as empty or
        // false, not when a key is missing.
        assertEquals("", prefs.getStringShare(app, Utils.SHARE_JSON_DATA_LOGIN, "x"));
        assertEquals("", prefs.getStringShare(app, Utils.SHARE_PHONE_NUMBER, "x"));
        assertEquals("", prefs.getStringShare(app, Utils.SHARE_COUNTRY, "x"));
        assertFalse(prefs.getBooleanShare(app, Utils.SHARE_REGISTER_SUCCESS, true));
        assertFalse(prefs.getBooleanShare(app, Utils.SHARE_IS_LOCK, true));
        main = logIn(login, "0811111111", "pass1111");
        assertEquals("หน้าแรก", text(main, R.id.tvTabMenuHome));

        // The next launch starts in Thai (the member is registered again: the PIN screen).
        leave();
        LoginActivity again = launch();
        // After relaunch the remembered member gets the PIN prompt, and its text must already be
        // Thai.
        shown(again, R.id.tvInputCheckPin);
        assertEquals("ใส่ PIN", text(again, R.id.tvInputCheckPin));
    }

    /** Each row of the contact screen opens its link; back removes the screen and shows the menu. */
    private void assertLinksThenBack(Activity main) {
        // The menu stays hidden while the sub-screen is open.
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
        // A null lookup shows the screen's views were removed, not merely hidden.
        assertNull(main.findViewById(R.id.lnLinkLine));
    }

    private void assertStarted(Activity from, String action, String data) {
        // getNextStartedActivity removes the oldest unchecked intent, so each call checks the next
        // tap's intent; a tap that started nothing gives null and the test fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    private Activity settings(Activity main) {
        tap(main, R.id.lnTabMenuSetting);
        // The label check expects English, so this helper is usable only before the language is
        // switched.
        assertEquals("Change language", text(main, R.id.tvMenuSelectLang));
        return main;
    }

    /** The rows of the language list once loaded, the checked one marked with "*". */
    private String languages(Activity main) {
        final RecyclerView list = view(main, R.id.rcyLang);
        waitUntil("the language list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Rows are read only after the adapter reports at least one item.
                return list.getAdapter().getItemCount() > 0;
            }
        });
        StringBuilder out = new StringBuilder();
        for (View row : rows(main, R.id.rcyLang, R.id.tvLang)) {
            // Rows join with "|" and the checked row gets "*", so English checked gives
            // "English*|ไทย".
            out.append(out.length() > 0 ? "|" : "").append(text(row, R.id.tvLang))
                    .append(row.findViewById(R.id.imgCheckLang).getVisibility() == View.VISIBLE ? "*" : "");
        }
        return out.toString();
    }

    /**
     * Joins the texts of the given ids in order, so three tab ids give "a|b|c".
     */
    private String texts(Activity activity, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            out.append(out.length() > 0 ? "|" : "").append(text(activity, id));
        }
        return out.toString();
    }
}
