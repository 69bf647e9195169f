// Stand-in for the app's own backend, which cannot be had. A small HTTP server on 127.0.0.1 that
// answers every *.php endpoint the app calls (the start-up checks, login, registration, OTPs, the
// member's data, history, phone book, transfers and settings, plus register.php and list_lang.php)
// from its own in-memory state, seeded from backend-seed.json on the class path. The SMS gateway is
// a stand-in too: each OTP is printed to stdout and can be read with lastOtp().
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class BackendServer {
    /** Endpoints that answer with the {"status", "massage", "data"} envelope (status 9 while closed). */
    private static final Set<String> ENVELOPE = new HashSet<String>(Arrays.asList(
            "check_login.php", "check_login_pin.php", "get_mem.php", "save_phonebook.php",
            "update_device.php", "check_money.php", "transfer.php", "check_otp.php", "re_otp.php",
            "check_phone_forget.php", "check_otp_forget.php", "change_pass_new.php", "check_phone.php",
            "change_phone.php", "check_email.php", "change_email.php", "check_pass.php",
            "change_pass.php", "change_pin.php", "register.php"));
    private static final int PAGE = 50;

    /** One transfer; both members' history rows are derived from it. */
    private static class Transfer {
        long time;
        Member from, to;
        String currency;
        double amount;
    }

    /** Failed password/PIN counts of one device (txt_udid). */
    private static class Device {
        int fails, rounds;
        long blockedUntil;
    }

    private final Object lock = new Object();
    private final JSONObject seed;
    private final List<Member> members = new ArrayList<Member>();
    private final List<Transfer> transfers = new ArrayList<Transfer>();
    private final Map<String, Device> devices = new HashMap<String, Device>();
    // OTPs by "country|phone": pending codes, phones that passed the check, last code sent.
    private final Map<String, String> otps = new HashMap<String, String>();
    private final Map<String, String> forgetOtps = new HashMap<String, String>();
    private final Set<String> verified = new HashSet<String>();
    private final Set<String> forgetVerified = new HashSet<String>();
    private final Map<String, String> sentOtps = new HashMap<String, String>();
    private final Random random = new Random();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    private boolean open;
    private String note;
    private int blockSeconds = 30;
    private int contactSeq;
    private HttpServer server;

    private BackendServer(JSONObject seed) throws Exception {
        this.seed = seed;
        JSONObject service = seed.getJSONObject("service");
        open = service.getBoolean("open");
        note = service.getString("note");
        JSONArray ms = seed.getJSONArray("members");
        for (int i = 0; i < ms.length(); i++) {
            JSONObject o = ms.getJSONObject(i);
            Member m = new Member();
            m.id = o.getString("m_id");
            m.country = o.getString("country");
            m.phone = o.getString("phone");
            m.password = o.getString("password");
            m.pin = o.getString("pin");
            m.email = o.getString("email");
            m.lang = o.getString("lang");
            m.code = o.getString("code");
            m.open = o.getString("open");
            m.cop = o.getDouble("cop");
            m.thb = o.getDouble("thb");
            m.cny = o.getDouble("cny");
            m.usd = o.getDouble("usd");
            JSONArray pb = o.getJSONArray("pb");
            for (int j = 0; j < pb.length(); j++) {
                Member.Contact c = new Member.Contact();
                c.id = String.valueOf(++contactSeq);
                c.name = pb.getJSONObject(j).getString("b_name");
                c.code = pb.getJSONObject(j).getString("from_code");
                m.phoneBook.add(c);
            }
            members.add(m);
        }
        // Seeded transfers only give history: the seeded balances already include them.
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        JSONArray ts = seed.getJSONArray("transfers");
        for (int i = 0; i < ts.length(); i++) {
            JSONObject o = ts.getJSONObject(i);
            Transfer t = new Transfer();
            t.time = in.parse(o.getString("date")).getTime();
            t.from = member(o.getString("from"));
            t.to = member(o.getString("to"));
            t.currency = o.getString("currency");
            t.amount = o.getDouble("money");
            transfers.add(t);
        }
    }

    /** Starts a server on 127.0.0.1 with the seed from the class path; port 0 picks a free one. */
    public static BackendServer start(int port) throws Exception {
        InputStream in = BackendServer.class.getResourceAsStream("/backend-seed.json");
        if (in == null) {
            throw new IOException("backend-seed.json is not on the class path");
        }
        final BackendServer backend = new BackendServer(new JSONObject(new String(readAll(in), "UTF-8")));
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        backend.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                backend.serve(exchange);
            }
        });
        backend.server.start();
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(backend.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- test hooks

    /** The last OTP "sent by SMS" to (country, phone), or null. */
    public String lastOtp(String country, String phone) {
        synchronized (lock) {
            return sentOtps.get(key(country, phone));
        }
    }

    public void setService(boolean open, String note) {
        synchronized (lock) {
            this.open = open;
            this.note = note;
        }
    }

    public void setLoginWeb(String code, boolean on, String text) {
        synchronized (lock) {
            Member m = member(code);
            m.loginWeb = on;
            m.loginText = text;
        }
    }

    public void setLocked(String code, boolean locked) {
        synchronized (lock) {
            member(code).locked = locked;
        }
    }

    public void setBlockSeconds(int seconds) {
        synchronized (lock) {
            blockSeconds = seconds;
        }
    }

    /** The member with this code (case-insensitive), or null. */
    public Member member(String code) {
        synchronized (lock) {
            String c = code == null ? "" : code.trim().toLowerCase(Locale.US);
            for (Member m : members) {
                if (m.code.equals(c)) return m;
            }
            return null;
        }
    }

    /** The member registered with this calling code and phone (leading zeros ignored), or null. */
    public Member memberByPhone(String country, String phone) {
        synchronized (lock) {
            String c = country == null ? "" : country.trim();
            String p = digits(phone);
            if (c.length() == 0 || p.length() == 0) return null;
            for (Member m : members) {
                if (m.country.equals(c) && digits(m.phone).equals(p)) return m;
            }
            return null;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/pic/") && path.endsWith(".png")) {
                type = "image/png";
                body = png(path);
            } else {
                Map<String, String> p = new HashMap<String, String>();
                parse(exchange.getRequestURI().getRawQuery(), p);
                parse(new String(readAll(exchange.getRequestBody()), "UTF-8"), p);
                String out;
                synchronized (lock) {
                    out = answer(path.substring(1), p);
                }
                if (out == null) {
                    code = 404;
                    out = "not found";
                    type = "text/plain";
                }
                body = out.getBytes("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            type = "text/plain";
            body = String.valueOf(e).getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The reply text for one endpoint, or null when there is no such endpoint. */
    private String answer(String name, Map<String, String> p) throws Exception {
        String lang = language(p.get("lang")).getString("key");
        if (name.equals("lang_app.php")) return langApp(p);
        if (name.equals("country.php")) return countries(lang).toString();
        if (name.equals("list_lang.php")) return languages().toString();
        if (name.equals("checkOpen.php")) {
            return new JSONObject().put("con_service", open ? 1 : 0).put("con_note", note).toString();
        }
        if (name.equals("checkBlock.php")) {
            return new JSONObject().put("timec", secondsLeft(device(get(p, "txt_udid")))).toString();
        }
        if (name.equals("list_payment.php")) return history(p, lang, false).toString();
        if (name.equals("list_payment_max.php")) return history(p, lang, true).toString();
        if (!ENVELOPE.contains(name)) return null;
        if (!open) return status("9").put("data", note).toString();
        JSONObject r;
        if (name.equals("check_login.php")) r = login(p, lang, false);
        else if (name.equals("check_login_pin.php")) r = login(p, lang, true);
        else if (name.equals("get_mem.php")) r = getMem(p, lang);
        else if (name.equals("save_phonebook.php")) r = savePhoneBook(p, lang);
        else if (name.equals("update_device.php")) r = updateDevice(p, lang);
        else if (name.equals("check_money.php")) r = checkMoney(p, lang);
        else if (name.equals("transfer.php")) r = transfer(p, lang);
        else if (name.equals("check_phone.php")) r = checkPhone(p, lang);
        else if (name.equals("re_otp.php")) r = reOtp(p, lang);
        else if (name.equals("check_otp.php")) r = checkOtp(p, lang, otps, verified);
        else if (name.equals("register.php")) r = register(p, lang);
        else if (name.equals("check_phone_forget.php")) r = checkPhoneForget(p, lang);
        else if (name.equals("check_otp_forget.php")) r = checkOtp(p, lang, forgetOtps, forgetVerified);
        else if (name.equals("change_pass_new.php")) r = changePassNew(p, lang);
        else if (name.equals("change_phone.php")) r = changePhone(p, lang);
        else if (name.equals("check_email.php")) r = checkEmail(p, lang);
        else if (name.equals("change_email.php")) r = changeEmail(p, lang);
        else if (name.equals("check_pass.php")) r = checkPass(p, lang);
        else if (name.equals("change_pass.php")) r = changePass(p, lang);
        else r = changePin(p, lang);
        return r.toString();
    }

    // ---------------------------------------------------------------- start-up chain

    /** The language object for `lang` ("en" when unknown); records it as m_lang when mid is an m_id. */
    private String langApp(Map<String, String> p) throws JSONException {
        JSONObject language = language(p.get("lang"));
        String mid = get(p, "mid");
        for (Member m : members) {
            if (m.id.equals(mid) && language.getString("key").equals(get(p, "lang"))) {
                m.lang = get(p, "lang");
            }
        }
        return language.getJSONObject("texts").toString();
    }

    private JSONArray countries(String lang) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray cs = seed.getJSONArray("countries");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            JSONObject names = c.getJSONObject("names");
            out.put(new JSONObject()
                    .put("id", c.getString("id"))
                    .put("name", names.has(lang) ? names.getString(lang) : names.getString("en"))
                    .put("pic", baseUrl() + "pic/" + c.getString("id") + ".png"));
        }
        return out;
    }

    private JSONArray languages() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray ls = seed.getJSONArray("languages");
        for (int i = 0; i < ls.length(); i++) {
            String key = ls.getJSONObject(i).getString("key");
            out.put(new JSONObject().put("key", key).put("title", ls.getJSONObject(i).getString("title"))
                    .put("pic", baseUrl() + "pic/lang_" + key + ".png").put("files", key));
        }
        return out;
    }

    // ---------------------------------------------------------------- login and blocks

    private JSONObject login(Map<String, String> p, String lang, boolean byPin) throws JSONException {
        Device d = device(get(p, "txt_udid"));
        if (secondsLeft(d) > 0) return status("4").put("timec", secondsLeft(d));
        Member m = memberByPhone(get(p, "txt_country"), get(p, "txt_phone"));
        if (m != null && m.locked) return status("3");
        boolean good = m != null && (byPin ? m.pin.equals(get(p, "txt_pin"))
                : m.password.equals(get(p, "txt_password")));
        if (!good) {
            // The 3rd failure blocks the device; the 3rd failure of the next round locks the account.
            if (++d.fails < 3) return fail(lang, byPin ? "pin_fail" : "login_fail");
            d.fails = 0;
            if (++d.rounds >= 2 && m != null) {
                d.rounds = 0;
                m.locked = true;
                return status("3");
            }
            d.blockedUntil = System.currentTimeMillis() + blockSeconds * 1000L;
            return status("4").put("timec", secondsLeft(d));
        }
        d.fails = 0;
        d.rounds = 0;
        m.uid = get(p, "txt_uid");
        m.dname = get(p, "txt_dname");
        return memberReply(m);
    }

    private Device device(String udid) {
        Device d = devices.get(udid);
        if (d == null) {
            d = new Device();
            devices.put(udid, d);
        }
        return d;
    }

    private static int secondsLeft(Device d) {
        long left = d.blockedUntil - System.currentTimeMillis();
        return left > 0 ? (int) ((left + 999) / 1000) : 0;
    }

    // ---------------------------------------------------------------- home, history, phone book

    private JSONObject getMem(Map<String, String> p, String lang) throws JSONException {
        Member m = member(get(p, "txt_code"));
        if (m == null || m.locked) return fail(lang, "no_user").put("status", "3");
        return memberReply(m);
    }

    /** Newest first, 50 rows a page: page pp, or with max every page from 0 to pp. */
    private JSONArray history(Map<String, String> p, String lang, boolean max) throws JSONException {
        JSONArray out = new JSONArray();
        Member m = member(get(p, "txt_code"));
        if (m == null) return out;
        int pp;
        try {
            pp = Integer.parseInt(get(p, "pp"));
        } catch (NumberFormatException e) {
            pp = 0;
        }
        List<Transfer> mine = new ArrayList<Transfer>();
        for (int i = transfers.size() - 1; i >= 0; i--) {
            Transfer t = transfers.get(i);
            if (t.from == m || t.to == m) mine.add(t);
        }
        java.util.Collections.sort(mine, new java.util.Comparator<Transfer>() {
            @Override
            public int compare(Transfer a, Transfer b) {
                return a.time < b.time ? 1 : (a.time > b.time ? -1 : 0);
            }
        });
        int from = max ? 0 : pp * PAGE;
        int to = Math.min(mine.size(), (pp + 1) * PAGE);
        for (int i = Math.max(from, 0); i < to; i++) {
            Transfer t = mine.get(i);
            boolean sent = t.from == m;
            Member other = sent ? t.to : t.from;
            Member.Contact c = m.contact(other.code);
            Date when = new Date(t.time);
            out.put(new JSONObject()
                    .put("p_date", dateFormat.format(when))
                    .put("p_time", timeFormat.format(when))
                    .put("p_type", message(lang, sent ? "history_out" : "history_in"))
                    .put("p_currency", t.currency.toUpperCase(Locale.US))
                    .put("p_total", (sent ? "-" : "") + Member.plain(t.amount))
                    .put("p_text", other.code)
                    .put("p_fb_name", c == null ? "" : c.name)
                    .put("p_fb_id", c == null ? "" : c.id));
        }
        return out;
    }

    /** Adds or renames the entry for txt_code_set (found by txt_id or by code); an empty name removes it. */
    private JSONObject savePhoneBook(Map<String, String> p, String lang) throws JSONException {
        Member m = member(get(p, "txt_code"));
        Member other = member(get(p, "txt_code_set"));
        if (m == null || other == null) return fail(lang, "no_user");
        Member.Contact c = null;
        for (Member.Contact e : m.phoneBook) {
            if (e.id.equals(get(p, "txt_id"))) c = e;
        }
        if (c == null) c = m.contact(other.code);
        String name = get(p, "txt_name").trim();
        if (name.length() == 0) {
            if (c != null) m.phoneBook.remove(c);
        } else {
            if (c == null) {
                c = new Member.Contact();
                c.id = String.valueOf(++contactSeq);
                m.phoneBook.add(c);
            }
            c.name = name;
            c.code = other.code;
        }
        return memberReply(m).put("massage", message(lang, "done"));
    }

    private JSONObject updateDevice(Map<String, String> p, String lang) throws JSONException {
        Member m = member(get(p, "txt_code"));
        if (m == null) return fail(lang, "no_user");
        m.loginWeb = false;
        return status("1").put("massage", message(lang, "done"));
    }

    // ---------------------------------------------------------------- pay

    private JSONObject checkMoney(Map<String, String> p, String lang) throws JSONException {
        Member m = member(get(p, "txt_code"));
        if (m == null || m.locked) return fail(lang, "no_user");
        String error = moneyError(m, get(p, "txt_currency"), get(p, "txt_money"));
        return error != null ? fail(lang, error) : status("1").put("massage", "");
    }

    private JSONObject transfer(Map<String, String> p, String lang) throws JSONException {
        Member from = member(get(p, "txt_code_from"));
        Member to = member(get(p, "txt_code_to2"));
        String to1 = get(p, "txt_code_to1").trim().toLowerCase(Locale.US);
        if (from == null || from.locked) return fail(lang, "no_user");
        if (!from.pin.equals(get(p, "txt_pin"))) return fail(lang, "pin_fail");
        if (to == null || to.locked || (to1.length() > 0 && !to1.equals(to.code))) return fail(lang, "no_user");
        if (to == from) return fail(lang, "pay_self");
        String currency = get(p, "txt_currency").trim().toLowerCase(Locale.US);
        String error = moneyError(from, currency, get(p, "txt_money"));
        if (error != null) return fail(lang, error);
        Transfer t = new Transfer();
        t.time = System.currentTimeMillis();
        t.from = from;
        t.to = to;
        t.currency = currency;
        t.amount = Member.round(Double.parseDouble(get(p, "txt_money").replace(",", "")));
        from.add(currency, -t.amount);
        to.add(currency, t.amount);
        transfers.add(t);
        return memberReply(from)
                .put("massage", message(lang, "done"))
                .put("code_from", from.code)
                .put("code_to", to.code)
                .put("tdate", new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(t.time)))
                .put("money", String.format(Locale.US, "%,.2f", t.amount))
                .put("currency", currency);
    }

    /** The message key of what is wrong with paying `money` in `currency`, or null. */
    private static String moneyError(Member m, String currency, String money) {
        String cur = currency.trim().toLowerCase(Locale.US);
        if (!m.isOpen(cur)) return "currency_closed";
        double amount;
        try {
            amount = Member.round(Double.parseDouble(money.replace(",", "").trim()));
        } catch (NumberFormatException e) {
            return "amount_rule";
        }
        return amount > 0 && amount <= m.balance(cur) ? null : "amount_rule";
    }

    // ---------------------------------------------------------------- OTP, registration, forgot password

    /** Registration and change phone, step 1: the number must be free; sends an OTP. */
    private JSONObject checkPhone(Map<String, String> p, String lang) throws JSONException {
        if (get(p, "txt_country").trim().length() == 0 || digits(get(p, "txt_phone")).length() == 0) {
            return fail(lang, "not_member");
        }
        if (memberByPhone(get(p, "txt_country"), get(p, "txt_phone")) != null) return fail(lang, "phone_used");
        sendOtp(otps, get(p, "txt_country"), get(p, "txt_phone"));
        return status("1").put("massage", message(lang, "otp_sent"));
    }

    private JSONObject reOtp(Map<String, String> p, String lang) throws JSONException {
        if (get(p, "txt_country").trim().length() == 0 || digits(get(p, "txt_phone")).length() == 0) {
            return fail(lang, "otp_fail");
        }
        sendOtp(otps, get(p, "txt_country"), get(p, "txt_phone"));
        return status("1").put("massage", message(lang, "otp_sent"));
    }

    private JSONObject checkOtp(Map<String, String> p, String lang, Map<String, String> pending, Set<String> passed)
            throws JSONException {
        String key = key(get(p, "txt_country"), get(p, "txt_phone"));
        String otp = pending.get(key);
        if (otp == null || !otp.equals(get(p, "txt_otp").trim())) return fail(lang, "otp_fail");
        pending.remove(key);
        passed.add(key);
        return status("1").put("massage", "");
    }

    private JSONObject register(Map<String, String> p, String lang) throws JSONException {
        String key = key(get(p, "txt_country"), get(p, "txt_phone"));
        if (!verified.contains(key)) return fail(lang, "otp_first");
        if (memberByPhone(get(p, "txt_country"), get(p, "txt_phone")) != null) return fail(lang, "phone_used");
        String password = get(p, "txt_password");
        if (password.length() == 0 || !password.equals(get(p, "txt_con_password"))) return fail(lang, "password_rule");
        if (!get(p, "txt_pin").matches("\\d{4}")) return fail(lang, "pin_rule");
        Member m = new Member();
        int id = 0;
        for (Member e : members) {
            id = Math.max(id, Integer.parseInt(e.id));
        }
        m.id = String.valueOf(++id);
        int n = (id * 10001) % 100000;
        while (member(String.format(Locale.US, "mem%05d", n)) != null) {
            n = (n + 1) % 100000;
        }
        m.code = String.format(Locale.US, "mem%05d", n);
        m.country = get(p, "txt_country").trim();
        m.phone = get(p, "txt_phone").trim();
        m.password = password;
        m.pin = get(p, "txt_pin");
        m.email = "";
        m.lang = lang;
        m.open = "0100";
        members.add(m);
        verified.remove(key);
        return status("1").put("massage", message(lang, "register_done"));
    }

    private JSONObject checkPhoneForget(Map<String, String> p, String lang) throws JSONException {
        if (memberByPhone(get(p, "txt_country"), get(p, "txt_phone")) == null) return fail(lang, "not_member");
        sendOtp(forgetOtps, get(p, "txt_country"), get(p, "txt_phone"));
        return status("1").put("massage", message(lang, "otp_sent"));
    }

    private JSONObject changePassNew(Map<String, String> p, String lang) throws JSONException {
        String key = key(get(p, "txt_country"), get(p, "txt_phone"));
        Member m = memberByPhone(get(p, "txt_country"), get(p, "txt_phone"));
        if (!forgetVerified.contains(key)) return fail(lang, "otp_first");
        if (m == null) return fail(lang, "not_member");
        String password = get(p, "txt_password");
        if (password.length() == 0 || !password.equals(get(p, "txt_con_password"))) return fail(lang, "password_rule");
        m.password = password;
        forgetVerified.remove(key);
        return status("1").put("massage", message(lang, "done"));
    }

    private void sendOtp(Map<String, String> pending, String country, String phone) {
        String otp;
        do {
            otp = String.format(Locale.US, "%04d", random.nextInt(10000));
        } while (otp.equals(pending.get(key(country, phone))));
        pending.put(key(country, phone), otp);
        sentOtps.put(key(country, phone), otp);
        System.out.println("[backend stand-in] SMS to +" + country.trim() + " " + phone.trim() + ": OTP " + otp);
    }

    // ---------------------------------------------------------------- settings

    private JSONObject changePhone(Map<String, String> p, String lang) throws JSONException {
        Member m = member(get(p, "txt_code"));
        if (m == null) return fail(lang, "no_user");
        if (!m.pin.equals(get(p, "txt_pin"))) return fail(lang, "pin_fail");
        String key = key(get(p, "txt_country"), get(p, "txt_phone"));
        if (!verified.contains(key)) return fail(lang, "otp_first");
        Member owner = memberByPhone(get(p, "txt_country"), get(p, "txt_phone"));
        if (owner != null && owner != m) return fail(lang, "phone_used");
        m.country = get(p, "txt_country").trim();
        m.phone = get(p, "txt_phone").trim();
        verified.remove(key);
        return memberReply(m).put("massage", message(lang, "done"));
    }

    private JSONObject checkEmail(Map<String, String> p, String lang) throws JSONException {
        return emailFree(get(p, "txt_email"), null) ? status("1").put("massage", "") : fail(lang, "email_rule");
    }

    private JSONObject changeEmail(Map<String, String> p, String lang) throws JSONException {
        Member m = member(get(p, "txt_code"));
        if (m == null) return fail(lang, "no_user");
        if (!m.pin.equals(get(p, "txt_pin"))) return fail(lang, "pin_fail");
        if (!emailFree(get(p, "txt_email"), m)) return fail(lang, "email_rule");
        m.email = get(p, "txt_email").trim();
        return memberReply(m).put("massage", message(lang, "done"));
    }

    /** Whether the email looks valid and no member other than `self` uses it. */
    private boolean emailFree(String email, Member self) {
        String e = email.trim();
        if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return false;
        for (Member m : members) {
            if (m != self && e.equalsIgnoreCase(m.email)) return false;
        }
        return true;
    }

    private JSONObject checkPass(Map<String, String> p, String lang) throws JSONException {
        Member m = member(get(p, "txt_code"));
        if (m == null) return fail(lang, "no_user");
        return m.password.equals(get(p, "txt_pass")) ? status("1").put("massage", "") : fail(lang, "password_fail");
    }

    private JSONObject changePass(Map<String, String> p, String lang) throws JSONException {
        Member m = member(get(p, "txt_code"));
        if (m == null) return fail(lang, "no_user");
        if (!m.password.equals(get(p, "txt_pass"))) return fail(lang, "password_fail");
        if (!m.pin.equals(get(p, "txt_pin"))) return fail(lang, "pin_fail");
        String password = get(p, "txt_pass_new");
        if (password.length() == 0 || !password.equals(get(p, "txt_pass_cnew"))) return fail(lang, "password_rule");
        m.password = password;
        return memberReply(m).put("massage", message(lang, "done"));
    }

    private JSONObject changePin(Map<String, String> p, String lang) throws JSONException {
        Member m = member(get(p, "txt_code"));
        if (m == null) return fail(lang, "no_user");
        if (!m.pin.equals(get(p, "txt_pin"))) return fail(lang, "pin_fail");
        if (!get(p, "txt_pin_new").matches("\\d{4}")) return fail(lang, "pin_rule");
        m.pin = get(p, "txt_pin_new");
        return memberReply(m).put("massage", message(lang, "done"));
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private JSONObject fail(String lang, String messageKey) throws JSONException {
        return status("2").put("massage", message(lang, messageKey));
    }

    /** Status 1 with the member object and the top-level device and web-login fields. */
    private static JSONObject memberReply(Member m) throws JSONException {
        return status("1")
                .put("data", m.toJson())
                .put("m_login_web", m.loginWeb ? "1" : "0")
                .put("m_uid", m.uid)
                .put("m_dname", m.dname);
    }

    /** The seed language with this key, or "en". */
    private JSONObject language(String key) throws JSONException {
        JSONArray ls = seed.getJSONArray("languages");
        JSONObject en = null;
        for (int i = 0; i < ls.length(); i++) {
            JSONObject l = ls.getJSONObject(i);
            if (l.getString("key").equals(key)) return l;
            if (l.getString("key").equals("en")) en = l;
        }
        return en;
    }

    private String message(String lang, String key) throws JSONException {
        return language(lang).getJSONObject("messages").getString(key);
    }

    private static String get(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? "" : v;
    }

    private static String digits(String phone) {
        String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return d.replaceFirst("^0+", "");
    }

    private static String key(String country, String phone) {
        return (country == null ? "" : country.trim()) + "|" + digits(phone);
    }

    private static void parse(String text, Map<String, String> into) throws IOException {
        if (text == null || text.length() == 0) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** A 48x32 placeholder PNG in one colour taken from the file name. */
    private static byte[] png(String name) throws IOException {
        int w = 48, h = 32, hash = name.hashCode();
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * (1 + w * 3) + 1 + x * 3;
                raw[i] = (byte) (0x40 | (hash >> 16));
                raw[i + 1] = (byte) (0x40 | (hash >> 8));
                raw[i + 2] = (byte) (0x40 | hash);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            z.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(header);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[]{8, 2, 0, 0, 0});
        chunk(data, "IHDR", header.toByteArray());
        chunk(data, "IDAT", z.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] content) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        out.writeInt(content.length);
        out.write(t);
        out.write(content);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(content);
        out.writeInt((int) crc.getValue());
    }
}
