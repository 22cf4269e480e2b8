/*
 * Represents one remote method call, made of a method name, JSON arguments and a session. The call
 * can be run synchronously, run on a shared task pool, or persisted as bytes. Running it builds a
 * method/args object, sends it as a one-element batch through executeCalls, and takes the response
 * at index 0. Serialization writes a version number first and stores the arguments as JSON text.
 */
package com.meldelix.sdk.economy.core;

import android.text.TextUtils;

import com.meldelix.sdk.economy.util.EconomyLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiCall extends BaseApiCall implements Serializable {
	
	private static final int SERIALIZE_VERSION_1 = 1;
	
	/**
	 * Reentrant, so a listener called from executeWithResult can start another synchronous call on
	 * the same thread without blocking itself.
	 */
	private static final Lock apiLock = new ReentrantLock();

	private String mMethod;
	private JSONObject mParameters;

	private static final long serialVersionUID = 5945669263199051270L;
	

	public ApiCall(String method, JSONObject parameters, Session session) {
		// TextUtils.isEmpty rejects both null and a zero-length name; parameters and session are
		// not checked.
		if (TextUtils.isEmpty(method)) {
			throw new IllegalArgumentException("method used to make Meldelix API call cannot be null");
		}
		mMethod = method;
		mParameters = parameters;
		mSession = session;
	}

	/**
	 * Returns null instead of throwing when the bytes cannot be read, including the IOExceptions
	 * raised by readObject, so callers must handle null.
	 */
	protected static ApiCall deserialize(byte[] serializedData)  {
		ApiCall call = null;
		
		try {
			call = (ApiCall) SerializationUtils.deserialize(serializedData);
		} catch (IOException e) {
			EconomyLog.e("BaseApiCall", "IOException deserializing RequestTask: " + e.toString());
		}  catch (ClassNotFoundException e) {
			EconomyLog.e("BaseApiCall", "ClassNotFoundException deserializing RequestTask: " + e.toString());
		}
		
		return call;
	}
	
	/**
	 * Reads the fields in the same order that writeObject writes them. Any other version number, a
	 * bad cast or unparsable JSON surfaces as IOException.
	 */
	private void readObject(ObjectInputStream ois) throws IOException {
		try {
			int version = ois.readInt();
			if (version == SERIALIZE_VERSION_1) {
				try {
					mMethod = (String) ois.readObject();
					String parametersJson = (String) ois.readObject();
					if (parametersJson != null) {
						mParameters = new JSONObject(parametersJson);
					}
					mSession = (Session) ois.readObject();
				} catch (ClassNotFoundException e) {
					throw new IOException("Unable to deserialize ApiCall " + e);
				} catch (JSONException e) {
					throw new IOException("Unable to parse JSON ApiCall " + e);
				}
				
			} else {
				// Unsupported ApiCall version
				throw new IOException("Unexpected object version " + version);
			}
		} catch (RuntimeException e) {
			throw new IOException("Unable to read ApiCall " + e.toString());
		}
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		try {
			oos.writeInt(SERIALIZE_VERSION_1);
			oos.writeObject(mMethod);
			// JSONObject is not Serializable, so the arguments travel as text; a null text reads
			// back as null parameters.
			if (mParameters != null) {
				oos.writeObject(mParameters.toString());
			} else {
				oos.writeObject(null);
			}
			oos.writeObject(mSession);
		} catch (RuntimeException e) {
			throw new IOException("Unable to write ApiCall " + e.toString());
		}
	}

	protected JSONObject constructCall() {
		JSONObject apiCall = new JSONObject();
		try {
			// For method m with arguments {"a":1} this yields {"method":"m","args":{"a":1}}; with
			// null arguments, org.json drops the args key. Returns null on JSONException.
			apiCall.put(
					"method",
					mMethod);
			apiCall.put(
					"args",
					mParameters);
		} catch (JSONException e) {
			EconomyLog.e("BaseApiCall", "JSON execption constructing Meldelix API method call: " + e.toString());
			apiCall = null;
		}
		return apiCall;
	}

	protected TaskResult<JSONObject> execute() {
		// API calls are serialized across threads by a shared lock
		apiLock.lock();
		try {
			JSONObject jsonApiCall = constructCall();
			
			List<JSONObject> calls = new ArrayList<JSONObject>();
			calls.add(jsonApiCall);

			TaskResult<JSONObject> tr = executeCalls(calls);
			return new TaskResult<JSONObject>(getCallResponse(tr.getResult(), 0), tr.getError());
		} finally {
			apiLock.unlock();
		}
	}

	protected void execute(final ResponseListener<JSONObject> listener) {
		// The listener is invoked on a pool thread, not on the caller's thread.
		TaskPool.INSTANCE.execute(new Runnable() {
			@Override
			public void run() {
				executeWithResult(listener);
			}
		});
	}

	protected TaskResult<JSONObject> executeWithResult(ResponseListener<JSONObject> listener) {
		TaskResult<JSONObject> taskResult = null;
		apiLock.lock();
		try {
			JSONObject jsonApiCall = constructCall();
			List<JSONObject> calls = new ArrayList<JSONObject>();
			calls.add(jsonApiCall);

			TaskResult<JSONObject> tr = executeCalls(calls);
			taskResult = new TaskResult<JSONObject>(getCallResponse(tr.getResult(), 0), tr.getError());
			// Called while the lock is held. If executeCalls throws, the listener is never called
			// and the exception propagates.
			listener.onComplete(taskResult);
		} finally {
			apiLock.unlock();
		}
		return taskResult;
	}
	
	public String getMethod() {
		return mMethod;
	}

	public JSONObject getParameters() {
		return mParameters;
	}
	
	protected byte[] serialize() {
		byte[] serializedData = null;
		
		try {
			serializedData = SerializationUtils.serialize(this);
		} catch (IOException e) {
			EconomyLog.e("BaseApiCall", "IOException serializing ApiCall: " + e.toString());
		}
		
		return serializedData;
	}
}
