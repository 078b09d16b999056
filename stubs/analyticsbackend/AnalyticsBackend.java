// Stands in for the analytics backend: a small local HTTP server (JDK com.sun.net.httpserver) that the SDK reaches through AiolosConfig.serverUrl.
package analyticsbackend;

import android.text.TextUtils;

import com.jalnoren.aiolos.crypto.Cipher;
import com.jalnoren.aiolos.crypto.Md5Util;
import com.jalnoren.aiolos.util.CipherKeyProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves ActionData/DeviceInit, Register, Token, LoginAction, UpdateTag (signed, bodies and answers
 * encrypted when the client encrypts), the event collect path ".../event" and the switch request
 * (any other path). Every request is kept; answers are built from what was received.
 */
public class AnalyticsBackend {

    /** One received request. */
    public static class Received {
        /** "DeviceInit", "Register", "Token", "LoginAction", "UpdateTag", "event" or "switch". */
        public String name;
        public String path;
        public Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** The decrypted/decoded body text ("" when none could be read). */
        public String body = "";
        /** The decrypted ClientHeaderInfo (ActionData calls). */
        public String clientHeader = "";
        /** Whether the ActionData signature checked out. */
        public boolean signed;
        /** The plain answer text (before any encryption). */
        public volatile String answer;
    }

    private static AnalyticsBackend instance;
    private final HttpServer server;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private volatile boolean pageTracking;
    private volatile boolean appCollect;
    private volatile boolean refuse;
    private volatile boolean down;
    private volatile int status;

    private AnalyticsBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "analytics-backend");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the backend once per JVM and points "aiolos.serverUrl" at it. */
    public static synchronized AnalyticsBackend get() {
        if (instance == null) {
            try {
                instance = new AnalyticsBackend();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("aiolos.serverUrl", instance.url());
        return instance;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Requests whose path contains pathPart or whose name equals it, oldest first. */
    public List<Received> requests(String pathPart) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.path.contains(pathPart) || r.name.equals(pathPart)) {
                list.add(r);
            }
        }
        return list;
    }

    public void clear() {
        received.clear();
    }

    /** What the switch request answers: page tracking and installed-app collection. */
    public void setSwitch(boolean pageTracking, boolean appCollect) {
        this.pageTracking = pageTracking;
        this.appCollect = appCollect;
    }

    /** While set, event payloads get status "0" and ActionData calls resultCode "1" (turned down). */
    public void setRefuse(boolean refuse) {
        this.refuse = refuse;
    }

    /** While set, requests are kept but the connection is dropped unanswered (an IO failure). */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** While nonzero, requests are kept and answered with this HTTP status and no body. */
    public void setStatus(int status) {
        this.status = status;
    }

    private void handle(HttpExchange ex) throws IOException {
        Received r = new Received();
        r.path = ex.getRequestURI().getPath();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            r.headers.put(e.getKey(), e.getValue().get(0));
        }
        String raw = read(ex.getRequestBody());
        int action = r.path.indexOf("ActionData/");
        r.name = action >= 0 ? r.path.substring(action + 11) : r.path.endsWith("/event") ? "event" : "switch";
        received.add(r);
        if (down) {
            ex.close();
            return;
        }
        if (status != 0) {
            r.answer = "";
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        int code = 200;
        String out;
        try {
            if (action >= 0) {
                String header = nz(r.headers.get("ClientHeaderInfo"));
                boolean encrypted = !(TextUtils.isEmpty(header) ? raw : header).trim().startsWith("{");
                r.clientHeader = encrypted ? decrypt(header) : header;
                r.body = encrypted && !raw.isEmpty() ? decrypt(raw) : raw;
                r.signed = checkSignature(ex.getRequestURI().getRawQuery(), header, raw);
                if (!r.signed) {
                    code = 401;
                    out = r.answer = "bad signature";
                } else {
                    r.answer = answerAction(r).toString();
                    out = encrypted ? Cipher.encrypt(r.answer, CipherKeyProvider.getKey()) : r.answer;
                }
            } else {
                String data = form(raw).get("data");
                JSONObject answer = new JSONObject();
                if ("event".equals(r.name)) {
                    r.body = decodePayload(data);
                    answer.put("status", !refuse && r.body.startsWith("{") ? "1" : "0");
                } else {
                    r.body = text(data);
                    answer.put("status", pageTracking && !refuse ? "1" : "0");
                    answer.put("app_collect", appCollect && !refuse ? "1" : "0");
                }
                out = r.answer = answer.toString();
            }
        } catch (Exception e) {
            code = 500;
            out = r.answer = String.valueOf(e);
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Answers an ActionData call from the data that came with it. */
    private JSONObject answerAction(Received r) throws Exception {
        JSONObject answer = new JSONObject().put("resultCode", refuse ? "1" : "0");
        JSONObject body = r.body.startsWith("{") ? new JSONObject(r.body) : new JSONObject();
        JSONArray rows = body.optJSONArray("list");
        JSONObject data = new JSONObject();
        String now = String.valueOf(System.currentTimeMillis());
        switch (r.name) {
            case "DeviceInit":
                JSONObject init = new JSONObject().put("deviceRegister", now);
                if (rows != null && rows.length() > 0) {
                    init.put("sessionID", rows.getJSONObject(0).optString("sessionID"));
                }
                data.put("initdata", init);
                data.put("promoteUrl", body.has("promoteHuawei") ? url() + "/promote/" + now : "");
                break;
            case "Register":
                long seconds = 0;
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    seconds += row.optLong("seconds");
                    data.put("lastSessionID", row.optString("sessionID"));
                    data.put("lastActiveDate", row.optString("createDate"));
                }
                data.put("activeSeconds", String.valueOf(seconds));
                data.put("registerTime", now);
                break;
            case "UpdateTag":
                for (Iterator<String> it = body.keys(); it.hasNext(); ) {
                    Object value = body.get(it.next());
                    if (value instanceof JSONObject) {
                        data.put("userTag", value.toString());
                    }
                }
                break;
            case "LoginAction":
                JSONObject header = r.clientHeader.startsWith("{") ? new JSONObject(r.clientHeader) : new JSONObject();
                data.put("loginAccountId", header.optString("accountId"));
                data.put("loginTime", now);
                break;
            default:
                break;
        }
        return answer.put("data", data);
    }

    /** Recomputes the signature the way the client makes it (see RequestSigner). */
    private static boolean checkSignature(String rawQuery, String header, String body) {
        Map<String, String> params = form(rawQuery);
        String given = params.remove("SignatureMD5");
        if (given == null || !md5(header).equalsIgnoreCase(nz(params.get("HeaderMD5")))) {
            return false;
        }
        if (!body.isEmpty() && !md5(body).equalsIgnoreCase(nz(params.get("ContentMD5")))) {
            return false;
        }
        TreeMap<String, String> sorted = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        sorted.putAll(params);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (!TextUtils.isEmpty(e.getValue())) {
                sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return given.equalsIgnoreCase(md5(sb.toString().toLowerCase(Locale.ENGLISH) + CipherKeyProvider.getSignKey()));
    }

    /** The event payload: the encrypted JSON; "" when it cannot be read. */
    private static String decodePayload(String data) {
        try {
            String json = decrypt(data);
            return json.trim().startsWith("{") ? new JSONObject(json).toString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String decrypt(String s) {
        try {
            return nz(Cipher.decrypt(s, CipherKeyProvider.getKey()));
        } catch (Exception e) {
            return "";
        }
    }

    /** Base64 text back to the text it encodes. */
    private static String text(String base64) {
        return base64 == null ? "" : new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static String md5(String s) {
        return Md5Util.encode(s, 32);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new TreeMap<>();
        if (s == null) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
