package com.meldelix.sdk.snwrappers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;
import com.meldelix.sdk.misocial.MiSocial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * Stand-in for the Facebook SDK wrapper (a sign-in service, not rebuilt), in process. Login opens
 * the sign-in screen for a result; the result, handed back through authorizeCallback, signs in the
 * account a test gave with setAccount (user id, token, friends, permissions the user declines).
 * With no account, or a cancelled screen, the sign-in is refused. Calls that need a session are
 * refused without one. Requests sent go to the recipients' inboxes in this process.
 */
public class FacebookWrapper {
    private static final String TAG = "FacebookWrapper";

    /** Request code of the sign-in screen. */
    public static final int LOGIN_REQUEST_CODE = 64206;
    static final String LOGIN_ACTION = "com.facebook.LOGIN";
    static final int ERROR_NOT_SIGNED_IN = 401;
    static final long TOKEN_LIFETIME_MILLIS = 60L * 60 * 1000;

    /** Notified when the session's token is renewed. */
    public interface FaceBookTokenUpdateListener {
        void onTokenUpdated(String token, long expiry);
    }

    private static FacebookWrapper sInstance;
    private static String sUserId;
    private static String sToken;
    private static List<Friend> sAppFriends = new ArrayList<Friend>();
    private static List<Friend> sOtherFriends = new ArrayList<Friend>();
    private static Set<String> sDeclined = new HashSet<String>();
    /** Network user id to the app requests sent to it: {id, from, message}. */
    private static final Map<String, ArrayList<Map<String, String>>> sInboxes = new HashMap<String, ArrayList<Map<String, String>>>();
    private static int sNextId = 1;

    private String mUserId;
    private String mToken;
    private long mExpires;
    private final Set<String> mGranted = new HashSet<String>();
    private final Set<String> mDeclined = new HashSet<String>();
    private String[] mAskedPermissions;
    private SocialResponseListener<Integer> mPendingLogin;
    private final List<FaceBookTokenUpdateListener> mTokenListeners = new ArrayList<FaceBookTokenUpdateListener>();

    private FacebookWrapper() {
    }

    /**
     * The account the sign-in screen answers with (a test's own call); a null user id refuses every
     * sign-in. Given again for the signed-in user, it renews the session's token.
     */
    public static synchronized void setAccount(String userId, String token, List<Friend> appFriends, List<Friend> otherFriends,
            String... declinedPermissions) {
        sUserId = userId;
        sToken = token;
        sAppFriends = new ArrayList<Friend>(appFriends);
        sOtherFriends = new ArrayList<Friend>(otherFriends);
        sDeclined = new HashSet<String>(Arrays.asList(declinedPermissions));
        if (sInstance != null && sInstance.hasValidSession() && sInstance.mUserId.equals(userId) && !sInstance.mToken.equals(token)) {
            sInstance.openSession();
            for (FaceBookTokenUpdateListener listener : sInstance.mTokenListeners) {
                listener.onTokenUpdated(sInstance.mToken, sInstance.mExpires);
            }
        }
    }

    public static synchronized FacebookWrapper getInstance(Context context, String appId) {
        if (sInstance == null) {
            sInstance = new FacebookWrapper();
        }
        return sInstance;
    }

    public void login(Activity activity, String[] permissions, boolean allowLoginUI, SocialResponseListener<Integer> listener) {
        mPendingLogin = listener;
        mAskedPermissions = (permissions != null) ? permissions : new String[] { "public_profile" };
        activity.startActivityForResult(new Intent(LOGIN_ACTION), LOGIN_REQUEST_CODE);
    }

    /** The sign-in screen's result completes a pending login. */
    public void authorizeCallback(Activity activity, int requestCode, int resultCode, Intent data) {
        SocialResponseListener<Integer> listener = mPendingLogin;
        if (requestCode != LOGIN_REQUEST_CODE || listener == null) {
            return;
        }
        mPendingLogin = null;
        synchronized (FacebookWrapper.class) {
            if (resultCode != Activity.RESULT_OK || sUserId == null) {
                listener.onError(ERROR_NOT_SIGNED_IN, "Sign-in refused");
                return;
            }
            openSession();
            grant(Arrays.asList(mAskedPermissions));
        }
        listener.onRequestComplete(requestCode);
    }

    private void openSession() {
        mUserId = sUserId;
        mToken = sToken;
        mExpires = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;
    }

    private JSONArray grant(List<String> permissions) {
        for (String permission : permissions) {
            (sDeclined.contains(permission) ? mDeclined : mGranted).add(permission);
        }
        return new JSONArray(mGranted);
    }

    public void logout(SocialResponseListener<Integer> listener) {
        mUserId = null;
        mToken = null;
        mGranted.clear();
        mDeclined.clear();
        listener.onRequestComplete(0);
    }

    public String getUserId() {
        return mUserId;
    }

    public String getAccessToken() {
        return mToken;
    }

    public long getAccessTokenExpTime() {
        return mExpires;
    }

    public boolean hasValidSession() {
        return mToken != null && mExpires > System.currentTimeMillis();
    }

    public void addTokenUpdateListener(FaceBookTokenUpdateListener listener) {
        if (!mTokenListeners.contains(listener)) {
            mTokenListeners.add(listener);
        }
    }

    /** True when the user declined one of the comma-separated permissions. */
    public boolean checkDeclinedPermissions(String permissions) {
        for (String permission : permissions.split(",")) {
            if (mDeclined.contains(permission.trim())) {
                return true;
            }
        }
        return false;
    }

    private static FacebookWrapper signedIn(SocialResponseListener<?> listener) {
        if (sInstance == null || !sInstance.hasValidSession()) {
            listener.onError(ERROR_NOT_SIGNED_IN, "Not signed in to Facebook");
            return null;
        }
        return sInstance;
    }

    public static void requestNewReadPermissions(Activity activity, ArrayList<String> permissions, SocialResponseListener<JSONArray> listener) {
        FacebookWrapper wrapper = signedIn(listener);
        if (wrapper != null) {
            listener.onRequestComplete(wrapper.grant(permissions));
        }
    }

    /**
     * Publish permissions are granted like read ones and the audience is ignored; Facebook asks
     * for publish permissions in a request of their own and applies the audience to posts.
     */
    public static void requestNewPublishPermissions(Activity activity, ArrayList<String> permissions, MiSocial.DefaultAudience audience,
            SocialResponseListener<JSONArray> listener) {
        requestNewReadPermissions(activity, permissions, listener);
    }

    /**
     * Answers true for any object without posting a like.
     */
    public static void like(Activity activity, String objectId, Bundle params, SocialResponseListener<Boolean> listener) {
        if (signedIn(listener) != null) {
            listener.onRequestComplete(Boolean.TRUE);
        }
    }

    /**
     * Only logs; no Messenger dialog opens, unlike Facebook's.
     */
    public static void showMessengerDialog(Activity activity, String objectId) {
        Log.i(TAG, "Messenger dialog for " + objectId);
    }

    public void getFriends(Activity activity, int limit, int offset, SocialResponseListener<ArrayList<Friend>> listener) {
        ArrayList<Friend> all = new ArrayList<Friend>(sAppFriends);
        all.addAll(sOtherFriends);
        page(all, limit, offset, listener);
    }

    public void getAppFriends(Activity activity, boolean appUsing, int limit, int offset, SocialResponseListener<ArrayList<Friend>> listener) {
        page(appUsing ? sAppFriends : sOtherFriends, limit, offset, listener);
    }

    private void page(List<Friend> friends, int limit, int offset, SocialResponseListener<ArrayList<Friend>> listener) {
        if (signedIn(listener) != null) {
            int from = Math.min(offset, friends.size());
            listener.onRequestComplete(new ArrayList<Friend>(friends.subList(from, Math.min(from + limit, friends.size()))));
        }
    }

    /** Posts on the user's own feed; answers the post's id. */
    public void presentFeedDialog(Activity activity, String name, String caption, String description, String imageUrl, JSONArray actions,
            String link, Bundle params, SocialResponseListener<String> listener) {
        presentFeedDialog(activity, mUserId, name, caption, description, imageUrl, actions, link, params, listener);
    }

    /** Posts on a friend's feed; answers the post's id. */
    public void presentFeedDialog(Activity activity, String friendSnUid, String name, String caption, String description, String imageUrl,
            JSONArray actions, String link, Bundle params, SocialResponseListener<String> listener) {
        if (signedIn(listener) != null) {
            listener.onRequestComplete(friendSnUid + "_" + nextId());
        }
    }

    public void presentRequestDialogToFriends(Activity activity, ArrayList<Friend> friends, String title, String message, Bundle params,
            SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener) {
        if (signedIn(listener) == null) {
            return;
        }
        String requestId = "request" + nextId();
        synchronized (sInboxes) {
            for (Friend friend : friends) {
                Map<String, String> request = new HashMap<String, String>();
                request.put("id", requestId);
                request.put("from", mUserId);
                request.put("message", message);
                sInboxes.computeIfAbsent(friend.mSNUID, k -> new ArrayList<Map<String, String>>()).add(request);
            }
        }
        HashMap<String, ArrayList<Friend>> sent = new HashMap<String, ArrayList<Friend>>();
        sent.put(requestId, friends);
        listener.onRequestComplete(sent);
    }

    /** The user picks from the suggested friends: here, all of them. */
    public void presentRequestDialogWithSuggestedFriends(Activity activity, ArrayList<Friend> friends, String title, String message,
            Bundle params, SocialResponseListener<HashMap<String, ArrayList<Friend>>> listener) {
        presentRequestDialogToFriends(activity, friends, title, message, params, listener);
    }

    /** The app requests sent to the signed-in user. */
    public void getFBAppRequests(SocialResponseListener<ArrayList<Map<String, String>>> listener) {
        if (signedIn(listener) != null) {
            synchronized (sInboxes) {
                listener.onRequestComplete(new ArrayList<Map<String, String>>(sInboxes.getOrDefault(mUserId, new ArrayList<Map<String, String>>())));
            }
        }
    }

    public void deleteAppRequest(String requestId) {
        synchronized (sInboxes) {
            List<Map<String, String>> inbox = sInboxes.get(mUserId);
            if (inbox != null) {
                inbox.removeIf(request -> request.get("id").equals(requestId));
            }
        }
    }

    private static synchronized int nextId() {
        return sNextId++;
    }
}
