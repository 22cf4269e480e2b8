/*
 * Holds an API token as either a JSON object or a string; the constructors never set both and
 * never leave both null. Custom serialization writes a version number, the string token, and the
 * JSON token as text. Reading restores the final fields through reflection and rejects a stream
 * where both are null. getToken prefers the JSON form.
 */
package com.meldelix.sdk.economy.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Meldelix API token. Contains either a JSON token or a String token.
 */
public class ApiToken implements Serializable {
	
	private static final int SERIALIZE_VERSION_1 = 1;

	private final JSONObject mJsonToken;
	private final String mStringToken;
	/**
	 * Transient, and reset to null on construction and on deserialization; setDapiToken stores
	 * nothing, so getDapiToken returns null.
	 */
	private transient String mDapiToken;
	
	private static final long serialVersionUID = -6188924924796691788L;

	public ApiToken(String stringToken) {
		if (stringToken == null) {
			throw new NullPointerException("token == null");
		}
		mJsonToken = null;
		mStringToken = stringToken;
		mDapiToken = null;
	}

	public ApiToken(JSONObject jsonToken) {
		if (jsonToken == null) {
			throw new NullPointerException("token == null");
		}
		mJsonToken = jsonToken;
		mStringToken = null;
		mDapiToken = null;
	}
	
	private void readObject(ObjectInputStream ois) throws IOException {
		try {
			int version = ois.readInt();
			if (version == SERIALIZE_VERSION_1) {
				try {
					// The fields are final, so readObject cannot assign them directly and sets
					// them by reflection instead.
					ReflectionUtils.setObjectField(this, "mStringToken", (String) ois.readObject());
					String jsonTokenText = (String) ois.readObject();
					ReflectionUtils.setObjectField(this, "mJsonToken", jsonTokenText == null ? null : new JSONObject(jsonTokenText));
					mDapiToken = null;

					// The IllegalStateException is a RuntimeException, so the outer catch turns it
					// into an IOException.
					if (mStringToken == null && mJsonToken == null) {
						throw new IllegalStateException("Inavlid ApiToken, mStringToken and mJsonToken cannot both be null");
					}
				} catch (IllegalAccessException e) {
					throw new IOException("Unable to read ApiToken " + e);
				} catch (NoSuchFieldException e) {
					throw new IOException("Unable to read ApiToken " + e);
				} catch (ClassNotFoundException e) {
					throw new IOException("Unable to read ApiToken " + e);
				}  catch (JSONException e) {
					throw new IOException("Unable to read ApiToken " + e);
				}
			} else {
				throw new IOException("Unexpected object version " + version);
			}
		} catch (RuntimeException e) {
			throw new IOException("Unable to read ApiToken " + e.toString());
		}
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		try {
			oos.writeInt(SERIALIZE_VERSION_1);
			oos.writeObject(mStringToken);
			oos.writeObject(mJsonToken == null ? null : mJsonToken.toString());
		} catch (RuntimeException e) {
			throw new IOException("Unable to write ApiToken " + e.toString());
		}
	}

	protected String getDapiToken() {
		return mDapiToken;
	}

	protected Object getToken() {
		return this.mJsonToken != null ? this.mJsonToken : this.mStringToken;
	}

	protected void setDapiToken(String dapiToken) {
		// Dapi tokens are not supported; this is a no-op.
	}

	@Override
	public String toString() {
		// Relies on the invariant that at least one token is non-null.
		return getToken().toString();
	}

}
