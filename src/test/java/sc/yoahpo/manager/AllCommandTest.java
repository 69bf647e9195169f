/*
 * These tests check AllCommand helpers in isolation. They cover cutting JSON out of noisy server
 * replies, looking up text in the stored language JSON, turning the m_open string into
 * per-currency flags, formatting numbers and undoing that formatting, and a failed POST giving "".
 */
package sc.yoahpo.manager;

import android.app.Application;

import com.squareup.okhttp.FormEncodingBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Arrays;

import sc.yoahpo.Utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The rules the screens rest on: replies cut down to their JSON, the language lookup, m_open
 * flags, the number format and a failed request giving "".
 */
@RunWith(RobolectricTestRunner.class)
public class AllCommandTest {
    private final AllCommand allCommand = new AllCommand();

    @Test
    public void coverCutsTheJsonOutOfNoisyCleanAndEmptyReplies() throws Exception {
        // A byte-order mark, an HTML notice before the JSON and a trailing newline are all
        // dropped, leaving only the JSON object.
        String one = allCommand.coverStringFromServerObject("\uFEFF<br />Notice: x\n{\"status\":\"1\",\"data\":{\"a\":\"b\"}}\n");
        assertEquals("{\"status\":\"1\",\"data\":{\"a\":\"b\"}}", one);
        // Already-clean input comes back unchanged.
        assertEquals(one, allCommand.coverStringFromServerObject(one));
        assertEquals("1", new JSONObject(one).getString("status"));

        String two = allCommand.coverStringFromServerArray("noise [{\"id\":\"66\"},{\"id\":\"1\"}] noise");
        assertEquals("[{\"id\":\"66\"},{\"id\":\"1\"}]", two);
        assertEquals(two, allCommand.coverStringFromServerArray(two));
        assertEquals(2, new JSONArray(two).length());

        // An empty or JSON-less reply must still fail to parse, so callers take their retry path.
        for (String bad : new String[]{"", "<html>502</html>", null}) {
            try {
                new JSONObject(allCommand.coverStringFromServerObject(bad));
                fail("object parsed from " + bad);
            } catch (JSONException expected) {
            }
            try {
                new JSONArray(allCommand.coverStringFromServerArray(bad));
                fail("array parsed from " + bad);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void languageLookupGivesTextNestedJsonOrTheKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no language data stored, the lookup returns the key itself.
        allCommand.deleteShareData(app, Utils.SHARE_JSON_DATA_LANG);
        assertEquals("ok", allCommand.getLangFromJson("ok"));

        allCommand.saveStringShare(app, Utils.SHARE_JSON_DATA_LANG,
                "{\"ok\":\"OK\",\"service_message\":{\"12\":\"Account locked\"}}");
        assertEquals("OK", allCommand.getLangFromJson("ok"));
        // A nested object comes back as JSON text, which can be cut and parsed again.
        assertEquals("Account locked", new JSONObject(allCommand.coverStringFromServerObject(
                allCommand.getLangFromJson("service_message"))).getString("12"));
        assertEquals("try_again", allCommand.getLangFromJson("try_again"));
        assertEquals("", allCommand.getLangFromJson(""));
    }

    @Test
    public void mOpenGivesOneFlagPerCurrencyAfterAnUnusedFirst() {
        // The first flag is always false, then there is one flag per character, where '1' means
        // open. The list is padded with false to five, so "1101" gives false, true, true, false,
        // true and "" gives five falses.
        assertEquals(Arrays.asList(false, true, true, false, true), allCommand.onCheckOpenYod("1101"));
        assertEquals(Arrays.asList(false, false, false, false, false), allCommand.onCheckOpenYod(""));
    }

    @Test
    public void formatAndItsInverseRoundTripAGroupedNumber() {
        // Two decimals and comma grouping are applied, a formatted input is returned unchanged,
        // and text that is not a number passes through as it is.
        String shown = allCommand.getFormatNum("1234567.5");
        assertEquals("1,234,567.50", shown);
        assertEquals(shown, allCommand.getFormatNum(shown));
        assertEquals("-1,234.50", allCommand.getFormatNum("-1234.5"));
        assertEquals(1234567.5, Double.parseDouble(allCommand.replaceFormatData(shown)), 0);
        assertEquals("abc", allCommand.getFormatNum("abc"));
    }

    @Test
    public void postToAClosedPortGivesEmptyText() throws Exception {
        // Port 0 picks a free port, which is closed at once so the connection is refused; the POST
        // must then return "" rather than throw.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        assertEquals("", allCommand.POST_OK_HTTP_SendData("http://127.0.0.1:" + port + "/check_login.php",
                new FormEncodingBuilder().add("txt_phone", "0812345678").build()));
    }
}
