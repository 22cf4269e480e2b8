/*
 * Builds one AuthAccountInfo from an account.get DAPI reply, as requested by
 * MeldelixAccount.getByEmail, getByUserName and getByZid. onSuccess reads the data object, picks
 * the account's main email from the emails map and keeps the rest as other addresses. It then
 * notifies the listener outside the parsing try, so listener failures are not reported as parse
 * failures. Both callbacks report a listener exception through a second onError call with
 * mErrorCode.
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

import org.json.JSONException;
import org.json.JSONObject;

class AccountInfoResponseHandler implements ResponseListener<DAPIResponse> {
        final MeldelixAccount account;
        private final SocialUtil.SocialResponseListener<AuthAccountInfo> mListener;
        private final int mErrorCode;

        public AccountInfoResponseHandler(MeldelixAccount account, SocialUtil.SocialResponseListener<AuthAccountInfo> listener, int errorCode) {
            this.account = account;
            mListener = listener;
            mErrorCode = errorCode;
        }

        @Override
        public void onError(int responseCode, String content, DAPIResponse dapiResponse) {
            try {
                if (responseCode == BaseRequest.SC_INTERNAL_CLIENT_ERROR) {
                    mListener.onError(responseCode, content);
                } else {
                    // When the response is null, the listener gets a fixed text instead of the
                    // call error. The transport content is only logged here, not forwarded.
                    final String error = dapiResponse == null ? "DAPIResponse is null" : dapiResponse.getDapiCallError();
                    Log.e(MeldelixAccount.TAG, "DAPI Error " + responseCode + content + error);
                    mListener.onError(mErrorCode, error);
                }
            } catch (Exception e) {
                Log.e(MeldelixAccount.TAG, "Error notifying onError listener", e);
                mListener.onError(mErrorCode, "Error notifying onError listener");
            }
        }

        @Override
        public void onSuccess(int responseCode, final DAPIResponse dapiResponse) {
            if (dapiResponse != null && dapiResponse.isSuccess()) {
                Log.d(MeldelixAccount.TAG, "onsuccess, responseCode: " + responseCode);
                Log.d(MeldelixAccount.TAG, "onsuccess, content: " + dapiResponse);

                // Assigned only inside the try; the catch returns, so the variable is definitely
                // set when the listener is called below.
                final AuthAccountInfo accountInfo;
                try {
                    final JSONObject content = dapiResponse.getDataJSONObject();

                    final String zid = content.optString("zid");
                    final String username = content.optString("username");
                    final String gwfId = content.optString("gwfId");
                    final boolean verified = content.optBoolean("verified");

                    String emailAddress = null;
                    ArrayList<String> otherEmailAddresses = new ArrayList<String>();
                    boolean setPrimary = false;

                    // emails maps each address to an object whose primary flag is read with
                    // getBoolean. A missing flag throws JSONException and fails the whole lookup.
                    if( content.has("emails")) {
                        final JSONObject emails = content.getJSONObject("emails");

                        final Iterator<String> iterator = emails.keys();
                        while (iterator.hasNext()) {
                            final String key = iterator.next();
                            // If several entries are flagged primary, the last one iterated wins,
                            // and no primary address is added to otherEmailAddresses.
                            if (emails.getJSONObject(key).getBoolean("primary")) {
                                emailAddress = key;
                                setPrimary = true;
                            } else {
                                otherEmailAddresses.add(key);
                            }

                        }
                        // Without a primary address, the first other address is used.
                        if (!setPrimary && (otherEmailAddresses.size() > 0)) {
                            // Example: with no primary and keys iterated as a then b, emailAddress
                            // is a while otherEmailAddresses still holds both a and b.
                            emailAddress = otherEmailAddresses.get(0);
                        }
                    }

                    // With a primary, say b flagged among a and b, the result is email b and other
                    // addresses [a].
                    accountInfo = new AuthAccountInfo(zid, username, gwfId, verified, emailAddress);
                    accountInfo.setOtherEmailAddresses(otherEmailAddresses);
                } catch (JSONException e) {
                    Log.e(MeldelixAccount.TAG, "Cant get data from response", e);
                    mListener.onError(mErrorCode, "Cant get data from response");
                    return;
                }

                try {
                    mListener.onRequestComplete(accountInfo);
                } catch (Exception e) {
                    Log.e(MeldelixAccount.TAG, "Error notifying onRequestComplete listener", e);
                    // A listener that throws on completion also gets an onError, so it can see two
                    // callbacks for one request.
                    mListener.onError(mErrorCode, "Error notifying onRequestComplete listener");
                }
            } else {
                Log.e(MeldelixAccount.TAG, "Dapi call request failed: " + dapiResponse.getDapiCallError());
                mListener.onError(mErrorCode, dapiResponse.getDapiCallError());
            }
        }
    }
