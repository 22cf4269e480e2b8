package com.meldelix.sdk.snwrappers;

import android.app.Activity;
import android.content.Intent;

import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil.SocialResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Games sign-in helper (a sign-in service, not rebuilt), in process. Setup
 * opens the sign-in screen for a result; the result, handed back through onActivityResult, signs in
 * the account a test gave with setAccount (user id, token, connections). With no account, or a
 * cancelled screen, the sign-in fails. onStop disconnects; onStart connects again only when
 * connect-on-start is on. Connections are refused while disconnected.
 */
public class GameHelper {
    /** Request code of the sign-in screen. */
    public static final int SIGN_IN_REQUEST_CODE = 9001;
    static final String SIGN_IN_ACTION = "com.google.android.gms.games.SIGN_IN";
    static final int ERROR_NOT_CONNECTED = 401;

    /** Hears how a sign-in ended. */
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private static String sUserId;
    private static String sToken;
    private static List<Friend> sAppFriends = new ArrayList<Friend>();
    private static List<Friend> sOtherFriends = new ArrayList<Friend>();

    private final Activity mActivity;
    private GameHelperListener mListener;
    private boolean mSetupDone;
    private boolean mConnectOnStart = true;
    private boolean mConnected;
    private String mUserId;
    private String mToken;

    /**
     * The account the sign-in screen answers with (a test's own call); a null user id fails every
     * sign-in.
     */
    public static synchronized void setAccount(String userId, String token, List<Friend> appFriends, List<Friend> otherFriends) {
        sUserId = userId;
        sToken = token;
        sAppFriends = new ArrayList<Friend>(appFriends);
        sOtherFriends = new ArrayList<Friend>(otherFriends);
    }

    /**
     * clientsToUse is ignored; Google's helper builds only the clients it names.
     */
    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
    }

    public boolean IsSetupDone() {
        return mSetupDone;
    }

    public void setup(GameHelperListener listener) {
        mSetupDone = true;
        mListener = listener;
        // Opens the sign-in screen at once; Google's GameHelper setup only builds the client,
        // connects in onStart and shows a screen only when needed.
        mActivity.startActivityForResult(new Intent(SIGN_IN_ACTION), SIGN_IN_REQUEST_CODE);
    }

    /** The sign-in screen's result completes the sign-in. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SIGN_IN_REQUEST_CODE || mListener == null) {
            return;
        }
        synchronized (GameHelper.class) {
            mConnected = resultCode == Activity.RESULT_OK && sUserId != null;
            mUserId = mConnected ? sUserId : null;
            mToken = mConnected ? sToken : null;
        }
        if (mConnected) {
            mListener.onSignInSucceeded();
        } else {
            mListener.onSignInFailed();
        }
    }

    /** The token of the signed-in player; null when signed out. */
    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        mConnectOnStart = connectOnStart;
    }

    public void onStart(Activity activity) {
        if (mConnectOnStart && mUserId != null) {
            mConnected = true;
        }
    }

    public void onStop() {
        mConnected = false;
    }

    public void signOut(SocialResponseListener<Integer> listener) {
        mConnected = false;
        mUserId = null;
        mToken = null;
        listener.onRequestComplete(0);
    }

    public void getAppUsingConnections(String pageToken, SocialResponseListener<ArrayList<Friend>> listener) {
        answer(sAppFriends, listener);
    }

    public void getNonAppUsingConnections(String pageToken, SocialResponseListener<ArrayList<Friend>> listener) {
        answer(sOtherFriends, listener);
    }

    public void getVisibleConnections(String pageToken, SocialResponseListener<ArrayList<Friend>> listener) {
        ArrayList<Friend> all = new ArrayList<Friend>(sAppFriends);
        all.addAll(sOtherFriends);
        answer(all, listener);
    }

    private void answer(List<Friend> friends, SocialResponseListener<ArrayList<Friend>> listener) {
        if (!mConnected) {
            listener.onError(ERROR_NOT_CONNECTED, "Not connected to Play Games");
            return;
        }
        listener.onRequestComplete(new ArrayList<Friend>(friends));
    }
}
