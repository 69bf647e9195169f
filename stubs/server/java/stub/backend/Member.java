// Stand-in for the app's own backend, which cannot be had: one member of BackendServer's in-memory
// state. The fields are public so tests can read (and set) the state directly.
package stub.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class Member {
    /** Currency codes in the order of the m_open flags: coupon, THB, CNY, USD. */
    static final String[] CURRENCIES = {"cop", "thb", "cny", "usd"};

    /** m_id, calling code, phone as registered, password, 4-digit PIN, email, m_lang, m_qrcode, m_open. */
    public String id, country, phone, password, pin, email, lang, code, open;
    /** Balances m_count_cop / thb / cny / usd. */
    public double cop, thb, cny, usd;
    /** Push token (m_uid) and device name (m_dname) of the last login. */
    public String uid = "", dname = "";
    /** m_login_web flag and the m_login text. */
    public boolean loginWeb;
    public String loginText = "";
    /** A locked account answers status 3. */
    public boolean locked;
    public final List<Contact> phoneBook = new ArrayList<Contact>();

    /** One phone-book entry: id (p_fb_id), name (b_name) and the contact's code (from_code). */
    public static class Contact {
        public String id, name, code;
    }

    /** The balance in a currency code, 0 for an unknown code. */
    public double balance(String currency) {
        if ("cop".equals(currency)) return cop;
        if ("thb".equals(currency)) return thb;
        if ("cny".equals(currency)) return cny;
        if ("usd".equals(currency)) return usd;
        return 0;
    }

    void add(String currency, double amount) {
        if ("cop".equals(currency)) cop = round(cop + amount);
        if ("thb".equals(currency)) thb = round(thb + amount);
        if ("cny".equals(currency)) cny = round(cny + amount);
        if ("usd".equals(currency)) usd = round(usd + amount);
    }

    /** Whether m_open enables the currency code. */
    boolean isOpen(String currency) {
        for (int i = 0; i < CURRENCIES.length; i++) {
            if (CURRENCIES[i].equals(currency)) {
                return open != null && open.length() > i && open.charAt(i) == '1';
            }
        }
        return false;
    }

    Contact contact(String contactCode) {
        for (Contact c : phoneBook) {
            if (c.code.equals(contactCode)) return c;
        }
        return null;
    }

    /** The member object the client stores as its login JSON (every key always present). */
    JSONObject toJson() throws JSONException {
        JSONArray pb = new JSONArray();
        for (Contact c : phoneBook) {
            pb.put(new JSONObject().put("b_name", c.name).put("from_code", c.code));
        }
        return new JSONObject()
                .put("m_id", id)
                .put("m_qrcode", code)
                .put("m_country", country)
                .put("m_phone", phone)
                .put("m_email", email)
                .put("m_lang", lang)
                .put("m_open", open)
                .put("m_count_cop", plain(cop))
                .put("m_count_thb", plain(thb))
                .put("m_count_cny", plain(cny))
                .put("m_count_usd", plain(usd))
                .put("m_login", loginText)
                .put("pb", pb);
    }

    static double round(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** A plain number text with at most two decimals, e.g. "5000" or "12.5". */
    static String plain(double v) {
        BigDecimal d = BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        return d.signum() == 0 ? "0" : d.toPlainString();
    }
}
