package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ad server (the DAPI endpoint serving the "auth" and "adEngine" plugins), a JDK
 * HttpServer on 127.0.0.1 at a free port; the ads SDK is pointed at it with ApiCall.setDefaultURL.
 * <p>
 * POST (any path): the form {@code v=1.2&p={"c":[{"m":"plugin.method","al":{..}}],"t":{..}}}.
 * auth.registerDevice makes an anonymous user for the password; auth.issueToken checks the user and
 * password and issues a session token for an hour. adEngine calls need a live token (else
 * auth.sessionExpired): selectAds serves the ad slots put with {@link #putSlot} (each line item with
 * a fresh impression id, and for incentivized slots a fresh reward claim) and an errors entry for
 * the others; report keeps the events; set/getAttributes keep per-user attributes;
 * completeActivity redeems a served reward claim once.
 * GET (any path): counted in {@link #hits}, answered with an empty page.
 */
public class AdServer {

    private final HttpServer mServer;
    private final Map<String, String> mPasswords = new HashMap<String, String>();
    private final Map<String, Long> mTokens = new HashMap<String, Long>();
    private final Map<String, JSONObject> mSlots = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> mClaims = new HashMap<String, JSONObject>();
    private final Map<String, Map<String, Object>> mAttributes = new HashMap<String, Map<String, Object>>();
    private final List<JSONObject> mEvents = new ArrayList<JSONObject>();
    private final List<JSONObject> mCalls = new ArrayList<JSONObject>();
    private final List<String> mHits = new ArrayList<String>();
    private int mUsers;
    private int mImpressions;
    private int mRefuseReports;

    private static AdServer sShared;

    /**
     * @return the stand-in the ads tests of this process talk to, started on first use (the SDK's
     *         auth keeps the anonymous user it registered there for the process's lifetime)
     */
    public static synchronized AdServer shared() throws IOException {
        if (sShared == null) {
            sShared = new AdServer();
        }
        return sShared;
    }

    public AdServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** @return the base URL, "http://127.0.0.1:port/" */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** Serves this ad slot (JSON as the adSlots entries of selectAds, without "name"). */
    public synchronized void putSlot(String name, JSONObject slot) {
        mSlots.put(name, slot);
    }

    public synchronized void removeSlot(String name) {
        mSlots.remove(name);
    }

    /** Ends every session: the next adEngine call gets auth.sessionExpired. */
    public synchronized void expireSessions() {
        mTokens.clear();
    }

    /** The next n report calls get an error instead of being kept. */
    public synchronized void refuseReports(int n) {
        mRefuseReports = n;
    }

    /** @return the args of the calls to this method ("plugin.method") so far */
    public synchronized List<JSONObject> calls(String method) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject call : mCalls) {
            if (method.equals(call.optString("m"))) {
                found.add(call.optJSONObject("al"));
            }
        }
        return found;
    }

    /** @return the events reported so far */
    public synchronized List<JSONObject> events() {
        return new ArrayList<JSONObject>(mEvents);
    }

    /** @return the paths (with query) of the GETs so far */
    public synchronized List<String> hits() {
        return new ArrayList<String>(mHits);
    }

    /** @return the attributes kept for the user of this zid */
    public synchronized Map<String, Object> attributes(String zid) {
        Map<String, Object> attributes = mAttributes.get(zid);
        return attributes == null ? Collections.<String, Object>emptyMap() : new HashMap<String, Object>(attributes);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        String type = "application/json";
        int status = 200;
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                reply = post(readForm(exchange.getRequestBody()).get("p")).toString();
            } else {
                synchronized (this) {
                    mHits.add(exchange.getRequestURI().toString());
                }
                type = "text/html";
                reply = "";
            }
        } catch (JSONException e) {
            status = 400;
            reply = "{\"error\":{\"type\":\"core.badRequest\",\"message\":\"" + e.getMessage().replace('"', '\'') + "\"}}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private synchronized JSONObject post(String payload) throws JSONException {
        if (payload == null) {
            throw new JSONException("no p field");
        }
        JSONObject request = new JSONObject(payload);
        JSONObject call = request.getJSONArray("c").getJSONObject(0);
        JSONObject token = request.optJSONObject("t");
        String method = call.getString("m");
        JSONObject args = call.optJSONObject("al");
        if (args == null) {
            args = new JSONObject();
        }
        mCalls.add(new JSONObject().put("m", method).put("al", args));

        JSONObject result = new JSONObject();
        if (method.equals("auth.registerDevice")) {
            String userId = "anon-" + (++mUsers);
            mPasswords.put(userId, args.getString("password"));
            result.put("data", new JSONObject().put("userId", userId));
        } else if (method.equals("auth.issueToken")) {
            String userId = args.getString("userId");
            String password = mPasswords.get(userId);
            if (password == null || !password.equals(args.optString("password"))) {
                return error(result, "auth.invalidCredentials", "Unknown user or wrong password");
            }
            String session = UUID.randomUUID().toString();
            long expires = System.currentTimeMillis() / 1000 + 3600;
            mTokens.put(session, expires);
            result.put("data", new JSONObject().put("zid", zid(userId)).put("token", session).put("expires", expires));
        } else if (method.startsWith("adEngine")) {
            String zid = token == null ? null : token.optString("u", null);
            Long expires = token == null ? null : mTokens.get(token.optString("s"));
            if (zid == null || expires == null || expires < System.currentTimeMillis() / 1000) {
                return error(result, "auth.sessionExpired", "The session has expired");
            }
            String name = method.substring(method.indexOf('.') + 1);
            if (name.equals("selectAds")) {
                result.put("data", selectAds(args.getJSONArray("adSlotNames")));
            } else if (name.equals("report")) {
                if (mRefuseReports > 0) {
                    mRefuseReports--;
                    return error(result, "adEngine.unavailable", "Reports are refused for now");
                }
                JSONArray events = args.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    mEvents.add(events.getJSONObject(i));
                }
                result.put("data", new JSONObject());
            } else if (name.equals("setAttributes")) {
                Map<String, Object> kept = userAttributes(zid);
                JSONObject attributes = args.getJSONObject("attributes");
                for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    kept.put(key, attributes.get(key));
                }
                result.put("data", new JSONObject());
            } else if (name.equals("getAttributes")) {
                Map<String, Object> kept = userAttributes(zid);
                JSONArray names = args.getJSONArray("attributes");
                JSONObject attributes = new JSONObject();
                for (int i = 0; i < names.length(); i++) {
                    Object value = kept.get(names.getString(i));
                    if (value != null) {
                        attributes.put(names.getString(i), String.valueOf(value));
                    }
                }
                result.put("data", new JSONObject().put("attributes", attributes));
            } else if (name.equals("completeActivity")) {
                JSONObject reward = mClaims.remove(args.getJSONObject("activityPayload").optString("w2eRewardClaim"));
                if (reward == null) {
                    return error(result, "adEngine.invalidClaim", "Unknown or already redeemed reward claim");
                }
                result.put("data", new JSONObject().put("reward", reward));
            } else {
                return error(result, "core.unknownMethod", "Unknown method " + method);
            }
        } else {
            return error(result, "core.unknownMethod", "Unknown method " + method);
        }
        return new JSONObject().put("calls", new JSONArray().put(result));
    }

    private JSONObject selectAds(JSONArray names) throws JSONException {
        JSONArray slots = new JSONArray();
        JSONArray errors = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            JSONObject slot = mSlots.get(name);
            if (slot == null) {
                errors.put(new JSONObject().put("adSlotName", name).put("backoffSeconds", 0)
                        .put("description", "No ad for slot " + name).put("unfulfilledCause", "1"));
                continue;
            }
            JSONObject served = new JSONObject(slot.toString()).put("name", name);
            JSONArray items = served.optJSONArray("lineItems");
            for (int j = 0; items != null && j < items.length(); j++) {
                items.getJSONObject(j).put("impressionId", "imp-" + (++mImpressions));
            }
            JSONArray rewards = served.optJSONArray("w2eRewards");
            if (rewards != null && rewards.length() > 0) {
                String claim = UUID.randomUUID().toString();
                mClaims.put(claim, rewards.getJSONObject(0));
                served.put("w2eRewardClaim", claim);
            }
            slots.put(served);
        }
        return new JSONObject().put("adSlots", slots).put("errors", errors);
    }

    private Map<String, Object> userAttributes(String zid) {
        Map<String, Object> attributes = mAttributes.get(zid);
        if (attributes == null) {
            attributes = new HashMap<String, Object>();
            mAttributes.put(zid, attributes);
        }
        return attributes;
    }

    private static String zid(String userId) {
        return "zid-" + userId;
    }

    private static JSONObject error(JSONObject result, String type, String message) throws JSONException {
        result.put("error", new JSONObject().put("type", type).put("message", message));
        return new JSONObject().put("calls", new JSONArray().put(result));
    }
}
