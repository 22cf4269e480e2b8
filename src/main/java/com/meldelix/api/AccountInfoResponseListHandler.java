/*
 * Builds a list of AuthAccountInfo from an account.get DAPI reply whose data is a JSON array, for
 * MeldelixAccount.get with a list of zids. Each array entry is parsed on its own. An entry that
 * fails to parse is logged and dropped, while the others are still returned. The listener gets the
 * list, possibly empty, or a single error when the response failed or has no data array.
 */
package com.meldelix.api;

import com.meldelix.api.util.AuthAccountInfo;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AccountInfoResponseListHandler implements ResponseListener<DAPIResponse> {

    private final SocialUtil.SocialResponseListener<ArrayList<AuthAccountInfo>> mListener;
    private final int mErrorCode;
    final MeldelixAccount account;

    public AccountInfoResponseListHandler(MeldelixAccount account, SocialUtil.SocialResponseListener<ArrayList<AuthAccountInfo>> listener, int errorCode) {
        this.account = account;
        mErrorCode = errorCode;
        mListener = listener;
    }

    @Override
    public void onError(int responseCode, String content, DAPIResponse dapiResponse) {
        Log.e(MeldelixAccount.TAG, "DAPI Error: " + content);
        try {
            if (responseCode == BaseRequest.SC_INTERNAL_CLIENT_ERROR) {
                mListener.onError(responseCode, content);
            } else {
                mListener.onError(mErrorCode, content);
            }
        } catch (Exception e) {
            Log.e(MeldelixAccount.TAG, "Error notifying onError listener", e);
        }
    }

    @Override
    public void onSuccess(int responseCode, final DAPIResponse dapiResponse) {
        if (dapiResponse != null && dapiResponse.isSuccess()) {
            Log.d(MeldelixAccount.TAG, "onsuccess, responseCode: " + responseCode);
            Log.d(MeldelixAccount.TAG, "onsuccess, content: " + dapiResponse);

            JSONArray content = null;
            try {
                content = dapiResponse.getDataJSONArray();
            } catch (JSONException e) {
                Log.e(MeldelixAccount.TAG, "Missing data element from DAPI response", e);
                mListener.onError(mErrorCode, "Missing data element from DAPI response");
                return;
            }

            // len only sizes the list; the loop rereads content.length(), which gives the same
            // value.
            final int len = content.length() ;
            ArrayList<AuthAccountInfo> retList = new ArrayList<AuthAccountInfo>(len);
            // Each entry's fields default to empty or false when absent, through the opt getters.
            for (int i = 0; i < content.length(); i++) {
                try {
                    final JSONObject accountInfoJSONObject = content.getJSONObject(i);

                    final String zid = accountInfoJSONObject.optString("zid");
                    final String username = accountInfoJSONObject.optString("username");
                    final String gwfId = accountInfoJSONObject.optString("gwfId");
                    final boolean verified = accountInfoJSONObject.optBoolean("verified");
                    // Unlike username or zid, emails is required: getJSONObject throws when it is
                    // absent, and the entry is skipped.
                    final JSONObject emails = accountInfoJSONObject.getJSONObject("emails");

                    final Iterator<String> iterator = emails.keys();
                    // Stays null when no address is marked primary.
                    String primaryEmail = null;
                    while (iterator.hasNext()) {
                        final String key = iterator.next();
                        if (emails.getJSONObject(key).getBoolean("primary")) {
                            primaryEmail = key;
                            // The first primary found ends the scan, so entries after it are never
                            // read.
                            break;
                        }
                    }

                    final AuthAccountInfo gwfInfo = new AuthAccountInfo(zid, username, gwfId, verified, primaryEmail);
                    retList.add(gwfInfo);
                } catch (JSONException e) {
                    // Per-entry catch: with three entries where the second lacks emails, the
                    // listener receives two infos and no error is reported.
                    Log.e(MeldelixAccount.TAG, "Missing fields in response from DAPI");
                }
            }

            try {
                // The list carries only each account's primary address; other addresses are not
                // collected by this handler.
                mListener.onRequestComplete(retList);
            } catch (Exception e) {
                Log.e(MeldelixAccount.TAG, "Error notifying onRequestComplete listener", e);
            }
        } else {
            Log.e(MeldelixAccount.TAG, "Call failed: " + dapiResponse.getDapiCallError());
            mListener.onError(mErrorCode, dapiResponse.getDapiCallError());
        }
    }
}
