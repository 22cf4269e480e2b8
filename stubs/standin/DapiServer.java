package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the social API ("DAPI") server, a JDK HttpServer on 127.0.0.1 at a free port; the
 * SDK is pointed at it with DAPIRequest.setUrlOverride.
 * <p>
 * POST (any path): the form {@code v=1.2&p={"c":[{"m":"module.method","al":{..}},..],"t":token}};
 * every call is answered in order as {@code {"calls":[{"data":..}|{"error":{"type","message",
 * "data"}}]}}. The token is a plain token the server issued (logins, {@link #addUser}) or a JSON
 * session naming its user under "u" and its app under "a". Accounts, friends, neighbors, profiles,
 * player ids, identities, email contacts and the mail sent them, COPPA birthdays, requests,
 * leaderboards, match opt-ins, conversations and push contacts, permissions (a game's under the
 * calling session's app) and messages are kept in memory;
 * external social network friends are put with {@link #putSnFriend}, experiments with
 * {@link #putExperiment} (a user's variant is fixed by its zid). A method told to fail with {@link #failNext} answers an error once.
 * Anonymous users sign in with an app id, user id and password (a new user id makes a new zid).
 * GET /location/get is the player location service: it answers the address the request came from.
 */
public class DapiServer {

    private final HttpServer mServer;

    /** Every call received, as {"m","al","t"}, in order. */
    public final List<JSONObject> calls = Collections.synchronizedList(new ArrayList<JSONObject>());

    /** HTTP requests received. */
    public final AtomicInteger requestCount = new AtomicInteger();

    private final Map<String, JSONObject> mFailures = new HashMap<String, JSONObject>();
    private final AtomicInteger mNextZid = new AtomicInteger(1000);

    /** Issued token to its session {"u": zid, "a": app id}. */
    private final Map<String, JSONObject> mTokens = new HashMap<String, JSONObject>();
    private final Map<String, String> mGwfTokens = new HashMap<String, String>();
    /** zid to account {zid, username, email (the primary), others {email: {primary}}, password, gwfId, verified}. */
    private final Map<String, JSONObject> mAccounts = new LinkedHashMap<String, JSONObject>();
    private final Graph mFriends = new Graph();
    private final Graph mNeighbors = new Graph();
    private final Map<String, JSONObject> mProfiles = new HashMap<String, JSONObject>();
    /** appId + "/" + playerId to {snid: zid}. */
    private final Map<String, JSONObject> mPlayerIds = new LinkedHashMap<String, JSONObject>();
    /** zid to {zid: snid} of the identities joined to it. */
    private final Map<String, JSONObject> mIdentities = new HashMap<String, JSONObject>();
    private final Map<String, String> mEmails = new HashMap<String, String>();
    /** Email address to the token of the last verification or password mail sent to it. */
    private final Map<String, String> mMailed = new HashMap<String, String>();
    /** zid or GWF token name to birthday. */
    public final Map<String, String> coppaBirthdays = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, List<JSONObject>> mSnFriends = new HashMap<String, List<JSONObject>>();
    private final Map<String, JSONObject> mLeaderboards = new HashMap<String, JSONObject>();
    private final Set<String> mOptedIn = new HashSet<String>();
    private final Map<String, JSONObject> mConversations = new LinkedHashMap<String, JSONObject>();
    private final AtomicInteger mNextId = new AtomicInteger(1);
    /** Experiment name to {variants, start}. */
    private final Map<String, JSONObject> mExperiments = new HashMap<String, JSONObject>();
    /** zid to its push contacts, app-level permissions, message-level permissions by app and inbox. */
    private final Map<String, JSONObject> mPush = new HashMap<String, JSONObject>();
    /** appId + "/" + anonymous user id to {zid, password}. */
    private final Map<String, JSONObject> mAnonymous = new HashMap<String, JSONObject>();

    public DapiServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.createContext("/location/get", this::location);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /**
     * Stops the server, letting an exchange in progress finish (for at most a second): with no
     * delay, a connection accepted while stopping could stay open and unanswered.
     */
    public void stop() {
        mServer.stop(1);
    }

    /**
     * The next call of method answers {"error":{"type","message"}}.
     */
    public synchronized void failNext(String method, String type, String message) {
        mFailures.put(method, new JSONObject(Map.of("type", type, "message", message)));
    }

    /**
     * Makes a user (with a profile name) and returns a token that acts as it in app appId.
     */
    public synchronized String addUser(String appId, String zid, String name) throws JSONException {
        mProfiles.put(zid, new JSONObject().put("zid", zid).put("firstName", name).put("name", name));
        return issueToken(zid, appId);
    }

    /**
     * Adds a friend on the external social network of user zid: {snUid, name, appUser[, zid]}.
     */
    public synchronized void putSnFriend(String zid, JSONObject friend) {
        mSnFriends.computeIfAbsent(zid, k -> new ArrayList<JSONObject>()).add(friend);
    }

    /**
     * Runs an experiment with variants 1..variants.
     */
    public synchronized void putExperiment(String name, int variants, String start) throws JSONException {
        mExperiments.put(name, new JSONObject().put("variants", variants).put("start", start));
    }

    private String issueToken(String zid, String appId) throws JSONException {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, new JSONObject().put("u", zid).putOpt("a", appId));
        return token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        requestCount.incrementAndGet();
        JSONObject answer = new JSONObject();
        try {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject payload = null;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals("p")) {
                    payload = new JSONObject(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            if (payload == null) {
                answer.put("error", error("core.badRequest", "no payload", null));
            } else {
                Object token = payload.opt("t");
                JSONArray results = new JSONArray();
                JSONArray callList = payload.getJSONArray("c");
                for (int i = 0; i < callList.length(); i++) {
                    JSONObject call = callList.getJSONObject(i);
                    JSONObject args = call.optJSONObject("al") != null ? call.optJSONObject("al") : new JSONObject();
                    calls.add(new JSONObject().put("m", call.getString("m")).put("al", args).putOpt("t", token));
                    results.put(answer(call.getString("m"), args, token));
                }
                answer.put("calls", results);
            }
        } catch (JSONException e) {
            answer = new JSONObject(Map.of("error", Map.of("type", "core.badRequest", "message", String.valueOf(e.getMessage()))));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The player location service (GET): answers where the request came from. */
    private void location(HttpExchange exchange) throws IOException {
        requestCount.incrementAndGet();
        byte[] body = new JSONObject(Map.of("ip", exchange.getRemoteAddress().getAddress().getHostAddress()))
                .toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String method, JSONObject args, Object token) throws JSONException {
        JSONObject failure = mFailures.remove(method);
        if (failure != null) {
            return new JSONObject().put("error", failure);
        }
        JSONObject session = (token instanceof JSONObject) ? (JSONObject) token : (token != null) ? mTokens.get(token.toString()) : null;
        try {
            return new JSONObject().put("data", dispatch(method, args, (session != null) ? session.optString("u", null) : null,
                    (session != null) ? session.optString("a") : ""));
        } catch (DapiError e) {
            return new JSONObject().put("error", error(e.mType, e.getMessage(), e.mData));
        }
    }

    private static JSONObject error(String type, String message, JSONObject data) throws JSONException {
        return new JSONObject().put("type", type).put("message", message).putOpt("data", data);
    }

    /** me: the user the call's token acts as (null for a public call); app: its session's app id. */
    private Object dispatch(String method, JSONObject al, String me, String app) throws JSONException, DapiError {
        switch (method) {
            case "account.create":
            case "account.createAndLogin": {
                if (findAccount("email", al.optString("email")) != null) {
                    throw new DapiError("account.emailTaken", "Email already in use: " + al.optString("email"), null);
                }
                String zid = String.valueOf(mNextZid.incrementAndGet());
                newAccount(zid, al.optString("email"), al.optString("username"), al.optString("password"));
                return login(zid, al);
            }
            case "account.getOrMigrateAndLogin":
                return login(checkPassword(al).getString("zid"), al);
            case "account.getGWFToken": {
                JSONObject account = checkPassword(al);
                String gwfToken = UUID.randomUUID().toString();
                mGwfTokens.put(gwfToken, account.getString("zid"));
                return new JSONObject().put("gwfId", account.get("gwfId")).put("gwfToken", gwfToken)
                        .put("gwfTokenName", "gwf").put("username", account.get("username"));
            }
            case "account.getOrMigrateFromGWFAndLogin": {
                String zid = mGwfTokens.get(al.optString("gwfToken"));
                if (zid == null) {
                    throw new DapiError("account.invalidGwfToken", "Unknown GWF token",
                            new JSONObject().put("gwfTokenName", al.optString("gwfTokenName")));
                }
                JSONObject login = login(zid, al);
                JSONObject account = mAccounts.get(zid);
                return new JSONObject().put("zid", zid).put("username", account.get("username"))
                        .put("verified", account.get("verified")).put("masterToken", issueToken(zid, al.optString("appId", null)))
                        .put("masterExpires", 7200).put("token", login.get("token")).put("expires", login.get("expires"));
            }
            case "account.get": {
                JSONArray zids = al.optJSONArray("zids");
                if (zids != null) {
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < zids.length(); i++) {
                        list.put(accountInfo(mAccounts.get(zids.getString(i))));
                    }
                    return list;
                }
                JSONObject account = al.has("zid") ? mAccounts.get(al.getString("zid"))
                        : al.has("email") ? findAccount("email", al.getString("email"))
                        : findAccount("username", al.optString("username"));
                if (account == null) {
                    throw new DapiError("account.notFound", "No such account", null);
                }
                return accountInfo(account);
            }
            case "account.isEmailAvailable":
                return findAccount("email", al.optString("email")) == null;
            case "account.isUsernameAvailable":
                return findAccount("username", al.optString("username")) == null;
            case "account.exists":
                return findAccount("email", al.optString("email")) != null;
            case "account.addEmail": {
                JSONObject account = account(me);
                String email = al.getString("email");
                if (al.optBoolean("primary")) {
                    account.getJSONObject("others").put(account.getString("email"), new JSONObject().put("primary", false));
                    account.put("email", email);
                } else {
                    account.getJSONObject("others").put(email, new JSONObject().put("primary", false));
                }
                return email;
            }
            case "account.removeEmail":
                if (account(me).getJSONObject("others").remove(al.getString("email")) == null) {
                    throw new DapiError("account.emailNotFound", "No other email " + al.getString("email"), null);
                }
                return al.getString("email");
            case "account.sendVerificationEmail":
            case "account.forgotPassword": {
                String email = method.endsWith("forgotPassword") ? al.optString("email") : al.optString("email", account(me).getString("email"));
                if (findAccount("email", email) == null) {
                    return false;
                }
                mMailed.put(email, UUID.randomUUID().toString());
                return true;
            }
            case "account.verifyEmail": {
                JSONObject account = findAccount("email", al.optString("email"));
                boolean verified = account != null && al.optString("token").equals(mMailed.get(al.optString("email")));
                if (verified) {
                    account.put("verified", true);
                }
                return verified;
            }
            case "account.changePassword": {
                boolean byMail = al.has("token");
                JSONObject account = byMail ? findAccount("email", al.optString("email")) : mAccounts.get(user(me));
                boolean changed = account != null && (byMail ? al.getString("token").equals(mMailed.get(al.optString("email")))
                        : account.optString("password").equals(al.optString("password")));
                if (changed) {
                    account.put("password", al.getString("newPassword"));
                }
                return changed;
            }
            case "account.delete":
                return mAccounts.remove(user(me)) != null;
            case "account.linkUsername": {
                JSONObject account = account(me);
                boolean linked = findAccount("username", al.optString("username")) == null
                        && (account.optString("username").isEmpty() || al.optBoolean("replace"));
                if (linked) {
                    account.put("username", al.getString("username"));
                }
                return linked;
            }
            case "account.canMigrateWithFB":
                return mAccounts.containsKey(user(me)) ? pick(mAccounts.get(me), new JSONArray().put("username").put("email")) : new JSONObject();
            case "account.getOrMigrateWithFB":
                if (!mAccounts.containsKey(user(me))) {
                    newAccount(me, al.optString("newEmail"), al.optString("newUsername"), al.optString("newPassword"));
                }
                return pick(mAccounts.get(me), new JSONArray().put("zid").put("username").put("email"));
            case "playerid.assign":
                mPlayerIds.computeIfAbsent(al.getString("appId") + "/" + al.getString("playerId"), k -> new JSONObject())
                        .put(al.getString("networkId"), user(me));
                return true;
            case "playerid.remove":
                return mPlayerIds.remove(al.getString("appId") + "/" + al.getString("playerId")) != null;
            case "playerid.get": {
                JSONObject playerIds = new JSONObject();
                for (Map.Entry<String, JSONObject> entry : mPlayerIds.entrySet()) {
                    if (entry.getValue().toString().contains("\"" + user(me) + "\"")) {
                        String[] key = entry.getKey().split("/", 2);
                        playerIds.put(key[0], key[1]);
                    }
                }
                return new JSONObject().put("list", new JSONArray().put(new JSONObject().put("playerIds", playerIds)));
            }
            case "playerId.getNetworkIds": {
                JSONArray list = new JSONArray();
                JSONArray wanted = al.getJSONArray("playerIds");
                for (int i = 0; i < wanted.length(); i++) {
                    JSONObject id = wanted.getJSONObject(i);
                    JSONObject networks = mPlayerIds.get(id.getString("appId") + "/" + id.getString("playerId"));
                    JSONArray networkIds = new JSONArray();
                    for (Iterator<String> it = networks != null ? networks.keys() : new JSONObject().keys(); it.hasNext();) {
                        String snId = it.next();
                        networkIds.put(new JSONObject().put("snId", snId).put("zid", networks.get(snId)));
                    }
                    list.put(new JSONObject().put("playerId", id.getString("playerId")).put("networkIds", networkIds));
                }
                return new JSONObject().put("list", list);
            }
            case "friends.add":
                return mFriends.request(user(me), al.getJSONArray("friendZids"));
            case "friends.confirm":
                return mFriends.confirm(user(me), al.getJSONArray("friendZids"), true);
            case "friends.deny":
                return mFriends.confirm(user(me), al.getJSONArray("friendZids"), false);
            case "friends.remove":
                return mFriends.remove(user(me), al.getJSONArray("friendZids"));
            case "friends.areFriends":
                return mFriends.linked(user(me), al.optString("friendZid"));
            case "friends.getList":
            case "friends.getActiveFriends":
            case "friends.getNonNeighborFriends":
            case "friends.getMutualFriends": {
                Set<String> zids = new LinkedHashSet<String>(mFriends.of(user(me)));
                if (al.optBoolean("filterNeighbors") || method.endsWith("NonNeighborFriends")) {
                    zids.removeAll(mNeighbors.of(me));
                }
                if (al.optBoolean("optInCheckOn")) {
                    zids.retainAll(mOptedIn);
                }
                if (method.endsWith("MutualFriends")) {
                    zids.retainAll(mFriends.of(al.optString("friendZid")));
                }
                return friendList(zids);
            }
            case "friends.getActiveFriendsOfFriends": {
                Map<String, Integer> mutual = new LinkedHashMap<String, Integer>();
                for (String friend : mFriends.of(user(me))) {
                    for (String zid : mFriends.of(friend)) {
                        mutual.merge(zid, 1, Integer::sum);
                    }
                }
                mutual.remove(me);
                mutual.values().removeIf(count -> count < al.optInt("mutualFriendsThreshold"));
                if (al.optBoolean("filterFriends")) {
                    mutual.keySet().removeAll(mFriends.of(me));
                }
                if (al.optBoolean("filterNeighbors")) {
                    mutual.keySet().removeAll(mNeighbors.of(me));
                }
                List<String> zids = new ArrayList<String>(mutual.keySet());
                return friendList(zids.subList(0, Math.min(al.optInt("limit"), zids.size())));
            }
            case "neighbors.add":
                return mNeighbors.request(user(me), al.getJSONArray("neighborZids"));
            case "neighbors.confirm":
                return mNeighbors.confirm(user(me), al.getJSONArray("neighborZids"), true);
            case "neighbors.deny":
                return mNeighbors.confirm(user(me), al.getJSONArray("neighborZids"), false);
            case "neighbors.remove":
                return mNeighbors.remove(user(me), al.getJSONArray("neighborZids"));
            case "neighbors.areNeighbors": {
                String other = al.optString("neighborZid");
                return mNeighbors.linked(user(me), other)
                        || al.optBoolean("includePending") && (mNeighbors.asking(me).contains(other) || mNeighbors.asking(other).contains(me));
            }
            case "neighbors.getMutualNeighbors": {
                Set<String> mutual = new LinkedHashSet<String>(mNeighbors.of(user(me)));
                mutual.retainAll(mNeighbors.of(al.optString("neighborZid")));
                return new JSONArray(mutual);
            }
            case "neighbors.get": {
                if (al.optString("state").equals("pendingInvite")) {
                    return new JSONArray(mNeighbors.asking(user(me)));
                } else if (al.optString("state").equals("sentInvite")) {
                    return new JSONArray(mNeighbors.sent(user(me)));
                } else if (al.optBoolean("withTimestamp")) {
                    JSONObject stamped = new JSONObject();
                    for (String zid : mNeighbors.of(user(me))) {
                        stamped.put(zid, String.valueOf(mNeighbors.since(user(me), zid)));
                    }
                    return stamped;
                }
                return new JSONArray(mNeighbors.of(user(me)));
            }
            case "externalSn.getFriendList":
            case "externalSn.getAppUsingFriendList":
            case "externalSn.getNonAppUsingFriendList": {
                JSONArray list = new JSONArray();
                for (JSONObject friend : mSnFriends.getOrDefault(user(me), new ArrayList<JSONObject>())) {
                    boolean appUser = friend.optBoolean("appUser");
                    if (method.endsWith("getFriendList") || appUser == method.endsWith("getAppUsingFriendList")) {
                        JSONObject entry = new JSONObject().put("zid", friend.optString("zid", ""));
                        JSONArray fields = al.getJSONArray("fields");
                        for (int i = 0; i < fields.length(); i++) {
                            entry.putOpt(fields.getString(i), friend.opt(fields.getString(i)));
                        }
                        list.put(entry);
                    }
                }
                return new JSONObject().put("list", list);
            }
            case "externalSn.getUserInfoList": {
                JSONObject users = new JSONObject();
                JSONArray zids = al.getJSONArray("zids");
                for (JSONObject friend : mSnFriends.getOrDefault(user(me), new ArrayList<JSONObject>())) {
                    for (int i = 0; i < zids.length(); i++) {
                        if (friend.optString("zid").equals(zids.getString(i))) {
                            users.put(zids.getString(i), pick(friend, al.getJSONArray("fields")).put("zid", zids.getString(i)));
                        }
                    }
                }
                return users;
            }
            case "auth.anonymousLogin": {
                String key = al.getString("appId") + "/" + al.getString("userId");
                JSONObject anonymous = mAnonymous.get(key);
                if (anonymous == null) {
                    anonymous = new JSONObject().put("zid", String.valueOf(mNextZid.incrementAndGet())).put("password", al.getString("password"));
                    mAnonymous.put(key, anonymous);
                } else if (!anonymous.getString("password").equals(al.optString("password"))) {
                    throw new DapiError("auth.invalidCredentials", "Wrong password for anonymous user", null);
                }
                return new JSONObject().put("zid", anonymous.get("zid")).put("token", issueToken(anonymous.getString("zid"), al.getString("appId")))
                        .put("expires", 3600);
            }
            case "zids.map": {
                JSONArray list = new JSONArray();
                JSONArray snUids = al.getJSONArray("snUids");
                for (List<JSONObject> friends : mSnFriends.values()) {
                    for (JSONObject friend : friends) {
                        for (int i = 0; i < snUids.length(); i++) {
                            if (friend.has("zid") && friend.optString("snUid").equals(snUids.optString(i))) {
                                list.put(new JSONObject().put("zid", friend.get("zid")).put("snUid", friend.get("snUid")));
                            }
                        }
                    }
                }
                return new JSONObject().put("list", list);
            }
            case "profile.set": {
                if (!user(me).equals(al.optString("zid", me))) {
                    throw new DapiError("core.permissionDenied", "Only the user's own profile can be set", null);
                }
                JSONObject profile = mProfiles.computeIfAbsent(user(me), k -> new JSONObject());
                JSONObject data = al.getJSONObject("fields");
                for (Iterator<String> it = data.keys(); it.hasNext();) {
                    String key = it.next();
                    profile.put(key, data.get(key));
                }
                return true;
            }
            case "profile.flag":
                return mProfiles.containsKey(al.optString("zid"));
            case "profile.get": {
                JSONObject profiles = new JSONObject();
                JSONArray zids = al.getJSONArray("zids");
                JSONArray fields = al.optJSONArray("fields");
                for (int i = 0; i < zids.length(); i++) {
                    JSONObject profile = mProfiles.get(zids.getString(i));
                    if (profile != null) {
                        profiles.put(zids.getString(i), fields == null ? profile : pick(profile, fields));
                    }
                }
                return profiles;
            }
            case "identities.associate":
            case "identities.appAssociate": {
                JSONObject mine = mIdentities.computeIfAbsent(user(me), k -> new JSONObject());
                JSONArray zids = al.has("zids") ? al.getJSONArray("zids") : new JSONArray().put(al.getString("zid"));
                for (int i = 0; i < zids.length(); i++) {
                    String snid = (al.optJSONObject("token") != null) ? al.getJSONObject("token").optString("snid", "24") : "24";
                    mine.put(zids.getString(i), snid);
                }
                return new JSONObject().put("mappings", mine);
            }
            case "identities.get": {
                JSONObject mappings = new JSONObject();
                JSONArray zids = al.optJSONArray("zids") != null ? al.getJSONArray("zids") : new JSONArray().put(user(me));
                for (int i = 0; i < zids.length(); i++) {
                    JSONObject identities = mIdentities.get(zids.getString(i));
                    mappings.put(zids.getString(i), identities != null ? identities : new JSONObject());
                }
                return new JSONObject().put("mappings", mappings);
            }
            case "email.addContact":
                mEmails.put(user(me), al.getString("email"));
                return new JSONObject().put("userEmail", al.getString("email")).put("status", true);
            case "email.getContact": {
                String email = mEmails.get(al.optString("zid", user(me)));
                return new JSONObject().putOpt("userEmail", email).put("status", email != null);
            }
            case "email.send": {
                String to = mEmails.get(al.getJSONObject("receiver").optString("zid"));
                if (to == null) {
                    throw new DapiError("email.noContact", "The receiver has no email contact", null);
                }
                return to;
            }
            case "email.removeContact":
                return new JSONObject().putOpt("userEmail", mEmails.remove(al.optString("zid", user(me)))).put("status", false);
            case "coppa.set":
            case "coppa.setGwf": {
                String who = method.equals("coppa.set") ? user(me) : mGwfTokens.get(al.optString("gwfToken"));
                if (who == null || al.optString("birthday").isEmpty()) {
                    throw new DapiError("coppa.invalid", "A known user and a birthday are needed", null);
                }
                coppaBirthdays.put(who, al.getString("birthday"));
                return true;
            }
            case "requests.send": {
                JSONObject sent = new JSONObject();
                JSONArray toZids = al.getJSONArray("toZids");
                for (int i = 0; i < toZids.length(); i++) {
                    sent.put(toZids.getString(i), "req" + mNextId.getAndIncrement());
                }
                return sent;
            }
            case "Leaderboard.create":
                if (mLeaderboards.containsKey(al.getString("name"))) {
                    throw new DapiError("leaderboard.exists", "Leaderboard exists: " + al.getString("name"), null);
                }
                mLeaderboards.put(al.getString("name"), new JSONObject().put("config", al).put("scores", new JSONObject()));
                return al;
            case "Leaderboard.getConfig":
                return leaderboard(al).get("config");
            case "Leaderboard.setScore": {
                JSONObject scores = leaderboard(al).getJSONObject("scores");
                scores.put(user(me), Math.max(scores.optInt(user(me), Integer.MIN_VALUE), al.getInt("value")));
                return ranked(scores, al.optInt("count", 10));
            }
            case "Leaderboard.getList":
                return ranked(leaderboard(al).getJSONObject("scores"), al.optInt("count", 10));
            case "Leaderboard.delete":
                return new JSONArray().put(mLeaderboards.remove(al.getString("name")) != null);
            case "Match.setOptedIn":
                if (al.optBoolean("optedIn")) {
                    mOptedIn.add(user(me));
                } else {
                    mOptedIn.remove(user(me));
                }
                return new JSONObject().put("zid", user(me)).put("optedIn", al.optBoolean("optedIn"));
            case "Match.isOptedIn":
                return mOptedIn.contains(al.optString("zid"));
            case "Match.recommendFriends": {
                JSONArray recommended = new JSONArray();
                for (String zid : mOptedIn) {
                    if (!zid.equals(al.optString("zid")) && recommended.length() < al.optInt("numFriends", 10)) {
                        recommended.put(new JSONObject().put("zid", zid));
                    }
                }
                return recommended;
            }
            case "conversation.create": {
                String id = "c" + mNextId.getAndIncrement();
                JSONObject conversation = new JSONObject(al.toString()).put("id", id)
                        .put("subs", new JSONArray().put(user(me))).put("messages", new JSONArray());
                mConversations.put(id, conversation);
                return conversation;
            }
            case "conversation.message": {
                JSONObject conversation = conversation(al.optString("id"));
                conversation.getJSONArray("messages").put(new JSONObject().put("messageID", "m" + mNextId.getAndIncrement())
                        .put("from", user(me)).put("text", al.getString("text")));
                return conversation;
            }
            case "conversation.get": {
                JSONObject found = new JSONObject();
                JSONArray ids = al.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) {
                    found.put(ids.getString(i), conversation(ids.getString(i)));
                }
                return found;
            }
            case "conversation.listAll": {
                JSONObject mine = new JSONObject();
                for (JSONObject conversation : mConversations.values()) {
                    if (conversation.getJSONArray("subs").toString().contains("\"" + user(me) + "\"")) {
                        mine.put(conversation.getString("id"), conversation);
                    }
                }
                return mine;
            }
            case "conversation.messages":
                return new JSONObject().put("messages", conversation(al.optString("id")).get("messages"));
            case "conversation.join":
            case "conversation.subscribe":
            case "conversation.unsubscribe":
            case "conversation.like":
            case "conversation.unlike":
            case "conversation.markRead": {
                JSONObject conversation = conversation(al.optString("id"));
                mark(conversation, method.endsWith("like") ? "likes" : method.endsWith("markRead") ? "readBy" : "subs", user(me),
                        !method.contains(".un"));
                return conversation;
            }
            case "conversation.editMessage":
            case "conversation.showMessage":
            case "conversation.hideMessage":
            case "conversation.likeMessage":
            case "conversation.unlikeMessage": {
                JSONObject conversation = conversation(al.optString("id"));
                JSONObject message = message(conversation, al.optString("messageID"));
                if (method.endsWith("likeMessage")) {
                    mark(message, "likes", user(me), !method.contains(".un"));
                } else if (method.endsWith("editMessage")) {
                    message.put("meta", al.get("meta"));
                } else {
                    message.put("hidden", method.endsWith("hideMessage"));
                }
                return conversation;
            }
            case "Experiment.exists":
                return mExperiments.containsKey(al.optString("experimentName"));
            case "Experiment.get":
            case "Experiment.logAndGet":
                return variant(al.optString("experimentName"), al.optString("zid"));
            case "Experiment.getMulti": {
                JSONObject variants = new JSONObject();
                JSONArray experiments = al.getJSONArray("experiments");
                for (int i = 0; i < experiments.length(); i++) {
                    String name = experiments.getJSONObject(i).getString("experimentName");
                    variants.put(name, variant(name, al.optString("zid")));
                }
                return variants;
            }
            case "Experiment.logGoal":
                variant(al.optString("experimentName"), al.optString("zid"));
                return true;
            case "Experiment.getDate":
                return "START".equals(al.optString("type")) ? experiment(al.optString("experimentName")).getString("start") : JSONObject.NULL;
            case "Experiment.getMetadata":
                return experiment(al.optString("experimentName")).toString();
            case "pushNotification.addToContactList":
                push(user(me)).getJSONArray("contacts").put(al.getJSONObject("contact").put("transport", al.optString("transport")));
                return JSONObject.NULL;
            case "pushNotification.removeFromContactList": {
                JSONArray contacts = push(user(me)).getJSONArray("contacts");
                for (int i = contacts.length() - 1; i >= 0; i--) {
                    if (contacts.getJSONObject(i).optString("token").equals(al.getJSONObject("contact").optString("token"))) {
                        contacts.remove(i);
                    }
                }
                return JSONObject.NULL;
            }
            case "pushNotification.getContactList":
                return new JSONObject().put("contacts", push(user(me)).getJSONArray("contacts"));
            case "pushNotification.setAppLevelPermission":
            case "pushNotification.setUserLevelPermission":
                push(user(me)).getJSONObject("master").put(al.getString("group").toLowerCase(), al.getString("permission"));
                return JSONObject.NULL;
            case "pushNotification.setMessageLevelPermission":
                game(me, app).put(al.getString("messageType"), al.getString("permission"));
                return new JSONObject().put("permission", new JSONObject().put(al.getString("messageType"), al.getString("permission")));
            case "pushNotification.getPermissionList": {
                JSONObject push = push(user(me));
                JSONObject set = game(me, app);
                JSONObject events = new JSONObject();
                for (Iterator<String> it = set.keys(); it.hasNext();) {
                    String type = it.next();
                    events.put(type, new JSONObject().put("channel", new JSONObject().put("android", set.get(type))));
                }
                JSONObject games = new JSONObject().put(app, new JSONObject().put("event", events));
                JSONObject permission = new JSONObject();
                for (String group : new String[] { "game", "promo" }) {
                    permission.put(group, new JSONObject().put("master", push.getJSONObject("master").optString(group, "on"))
                            .put("channel", new JSONObject().put("android", "on")).put("game", games));
                }
                return new JSONObject().put("permission", permission);
            }
            case "pushNotification.send": {
                String id = "push" + mNextId.getAndIncrement();
                push(al.getJSONObject("receiver").getString("zid")).getJSONArray("inbox").put(new JSONObject(al.toString()).put("messageId", id));
                return id;
            }
            case "pushNotification.get":
            case "pushNotification.remove": {
                JSONArray inbox = push(user(me)).getJSONArray("inbox");
                JSONArray found = new JSONArray();
                for (int i = inbox.length() - 1; i >= 0; i--) {
                    if (inbox.getJSONObject(i).optString("messageId").equals(al.optString("messageId"))) {
                        found.put(method.endsWith("get") ? inbox.get(i) : inbox.remove(i));
                    }
                }
                return method.endsWith("get") ? found : JSONObject.NULL;
            }
            default:
                if (method.startsWith("track.")) {
                    return method.equals("track.buildSendkey") ? "sk" + mNextId.getAndIncrement() : Boolean.TRUE;
                }
                throw new DapiError("core.unknownMethod", "Unknown method " + method, null);
        }
    }

    private JSONObject experiment(String name) throws DapiError {
        JSONObject experiment = mExperiments.get(name);
        if (experiment == null) {
            throw new DapiError("experiment.notFound", "No experiment " + name, null);
        }
        return experiment;
    }

    /** The variant of zid, 1..variants, the same on every call. */
    private int variant(String name, String zid) throws JSONException, DapiError {
        return 1 + Math.floorMod((name + "/" + zid).hashCode(), experiment(name).getInt("variants"));
    }

    private JSONObject push(String zid) {
        return mPush.computeIfAbsent(zid, k -> {
            try {
                return new JSONObject().put("contacts", new JSONArray()).put("master", new JSONObject())
                        .put("games", new JSONObject()).put("inbox", new JSONArray());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The message-level permissions me set in app: {message type: permission}. */
    private JSONObject game(String me, String app) throws JSONException, DapiError {
        JSONObject games = push(user(me)).getJSONObject("games");
        if (!games.has(app)) {
            games.put(app, new JSONObject());
        }
        return games.getJSONObject(app);
    }

    private String user(String me) throws DapiError {
        if (me == null) {
            throw new DapiError("auth.sessionExpired", "This method needs a user session", null);
        }
        return me;
    }

    /** Logs zid in to the app al names. */
    private JSONObject login(String zid, JSONObject al) throws JSONException {
        JSONObject account = mAccounts.get(zid);
        return new JSONObject().put("zid", zid).put("gwfId", account.get("gwfId")).put("valid", true)
                .put("expires", 3600).put("token", issueToken(zid, al.optString("appId", null)));
    }

    private void newAccount(String zid, String email, String username, String password) throws JSONException {
        mAccounts.put(zid, new JSONObject().put("zid", zid).put("email", email).put("username", username).put("password", password)
                .put("others", new JSONObject()).put("gwfId", "gwf" + zid).put("verified", false));
    }

    /** The account of the calling user. */
    private JSONObject account(String me) throws DapiError {
        JSONObject account = mAccounts.get(user(me));
        if (account == null) {
            throw new DapiError("account.notFound", "No such account", null);
        }
        return account;
    }

    private JSONObject findAccount(String key, String value) {
        for (JSONObject account : mAccounts.values()) {
            if (account.optString(key).equals(value)) {
                return account;
            }
        }
        return null;
    }

    private JSONObject checkPassword(JSONObject al) throws DapiError {
        JSONObject account = findAccount("email", al.optString("email"));
        if (account == null || !account.optString("password").equals(al.optString("password"))) {
            throw new DapiError("auth.invalidCredentials", "Wrong email or password", null);
        }
        return account;
    }

    private static JSONObject accountInfo(JSONObject account) throws JSONException {
        return new JSONObject().put("zid", account.get("zid")).put("username", account.get("username"))
                .put("gwfId", account.get("gwfId")).put("verified", account.get("verified"))
                .put("emails", new JSONObject(account.getJSONObject("others").toString())
                        .put(account.getString("email"), new JSONObject().put("primary", true)));
    }

    /** {"list": [{zid, name, firstName, lastName}]}, names from the profiles. */
    private JSONObject friendList(Collection<String> zids) throws JSONException {
        JSONArray list = new JSONArray();
        for (String zid : zids) {
            JSONObject profile = mProfiles.getOrDefault(zid, new JSONObject());
            list.put(new JSONObject().put("zid", zid).put("name", profile.optString("name"))
                    .put("firstName", profile.optString("firstName")).put("lastName", profile.optString("lastName")));
        }
        return new JSONObject().put("list", list);
    }

    private static JSONObject pick(JSONObject from, JSONArray fields) throws JSONException {
        JSONObject picked = new JSONObject();
        for (int i = 0; i < fields.length(); i++) {
            picked.putOpt(fields.getString(i), from.opt(fields.getString(i)));
        }
        return picked;
    }

    private JSONObject leaderboard(JSONObject al) throws JSONException, DapiError {
        JSONObject leaderboard = mLeaderboards.get(al.getString("name"));
        if (leaderboard == null) {
            throw new DapiError("leaderboard.notFound", "No leaderboard " + al.getString("name"), null);
        }
        return leaderboard;
    }

    /** Scores best first: [{zid, value, rank}]. */
    private static JSONArray ranked(JSONObject scores, int count) throws JSONException {
        List<String> zids = new ArrayList<String>();
        for (Iterator<String> it = scores.keys(); it.hasNext();) {
            zids.add(it.next());
        }
        zids.sort((a, b) -> Integer.compare(scores.optInt(b), scores.optInt(a)));
        JSONArray list = new JSONArray();
        for (int i = 0; i < Math.min(count, zids.size()); i++) {
            list.put(new JSONObject().put("zid", zids.get(i)).put("value", scores.getInt(zids.get(i))).put("rank", i + 1));
        }
        return list;
    }

    private JSONObject conversation(String id) throws DapiError {
        JSONObject conversation = mConversations.get(id);
        if (conversation == null) {
            throw new DapiError("conversation.notFound", "No conversation " + id, null);
        }
        return conversation;
    }

    private static JSONObject message(JSONObject conversation, String id) throws JSONException, DapiError {
        JSONArray messages = conversation.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).optString("messageID").equals(id)) {
                return messages.getJSONObject(i);
            }
        }
        throw new DapiError("conversation.messageNotFound", "No message " + id, null);
    }

    /** Puts zid in the array under key (on) or takes it out. */
    private static void mark(JSONObject target, String key, String zid, boolean on) throws JSONException {
        JSONArray zids = (target.optJSONArray(key) != null) ? target.getJSONArray(key) : new JSONArray();
        for (int i = zids.length() - 1; i >= 0; i--) {
            if (zids.getString(i).equals(zid)) {
                zids.remove(i);
            }
        }
        target.put(key, on ? zids.put(zid) : zids);
    }

    /**
     * Links between users that one asks for and the other confirms (friends, neighbors).
     */
    private static class Graph {
        /** zid to the zids linked to it, with the time of linking. */
        private final Map<String, Map<String, Long>> mLinks = new HashMap<String, Map<String, Long>>();
        /** zid to the zids asking it for a link. */
        private final Map<String, Set<String>> mAsking = new HashMap<String, Set<String>>();

        Set<String> of(String zid) {
            return mLinks.getOrDefault(zid, new LinkedHashMap<String, Long>()).keySet();
        }

        boolean linked(String a, String b) {
            return of(a).contains(b);
        }

        /** The zids asking zid for a link. */
        Set<String> asking(String zid) {
            return mAsking.getOrDefault(zid, new HashSet<String>());
        }

        /** The zids zid asked for a link. */
        Set<String> sent(String zid) {
            Set<String> sent = new LinkedHashSet<String>();
            for (Map.Entry<String, Set<String>> asked : mAsking.entrySet()) {
                if (asked.getValue().contains(zid)) {
                    sent.add(asked.getKey());
                }
            }
            return sent;
        }

        long since(String a, String b) {
            return mLinks.get(a).get(b);
        }

        /** Asks each zid; one that had already asked me is linked at once. */
        JSONObject request(String me, JSONArray zids) throws JSONException {
            JSONObject result = new JSONObject();
            for (int i = 0; i < zids.length(); i++) {
                String other = zids.getString(i);
                if (mAsking.getOrDefault(me, new HashSet<String>()).remove(other)) {
                    link(me, other);
                } else {
                    mAsking.computeIfAbsent(other, k -> new HashSet<String>()).add(me);
                }
                result.put(other, !other.equals(me));
            }
            return result;
        }

        /** Confirms (or denies) the requests the zids made; true for each that had asked. */
        JSONObject confirm(String me, JSONArray zids, boolean accept) throws JSONException {
            JSONObject result = new JSONObject();
            for (int i = 0; i < zids.length(); i++) {
                String other = zids.getString(i);
                boolean asked = mAsking.getOrDefault(me, new HashSet<String>()).remove(other);
                if (asked && accept) {
                    link(me, other);
                }
                result.put(other, asked);
            }
            return result;
        }

        JSONObject remove(String me, JSONArray zids) throws JSONException {
            JSONObject result = new JSONObject();
            for (int i = 0; i < zids.length(); i++) {
                String other = zids.getString(i);
                boolean was = of(me).contains(other);
                if (was) {
                    mLinks.get(me).remove(other);
                    mLinks.get(other).remove(me);
                }
                result.put(other, was);
            }
            return result;
        }

        private void link(String a, String b) {
            long now = System.currentTimeMillis() / 1000;
            mLinks.computeIfAbsent(a, k -> new LinkedHashMap<String, Long>()).put(b, now);
            mLinks.computeIfAbsent(b, k -> new LinkedHashMap<String, Long>()).put(a, now);
        }
    }

    private static class DapiError extends Exception {
        final String mType;
        final JSONObject mData;

        DapiError(String type, String message, JSONObject data) {
            super(message);
            mType = type;
            mData = data;
        }
    }
}
