package com.meldelix.sdk.push.jni;

import android.content.Context;
import android.os.Handler;

import com.meldelix.api.PushNotificationPermissions;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Bridges push responses to native code, using two native pointers that must be nonzero when a
 * callback fires.
 */
public class PushJNIResponseListener implements PushResponseListener
{
    private static final String LOG_TAG = "ZPushStringResponseListener";

    /**
     * Base type of the response delivered to native code
     */
    public enum PushResponseType
    {
        STRING,
        BOOLEAN,
        JSON,
        PERMISSIONS
    }
    
    /**
       * The base type of response this listener delivers; its ordinal is passed
       * to native code together with the response.
       */
      final PushResponseType mResponseType;
      
      /**
       * Stores the native pointer to the request command that will receive this response
       */
      long mResponsePointer;
      
      /**
       * Stores the native pointer to the callback context
       */
      long mResponseContext;
      
      private final Context mContext;

      /**
       * UI thread handler, notifyComplete callbacks are run on the main thread
       */
      private final Handler mMainThreadHandler;
      /**
       * Runs the native notifyComplete call on the main android thread
       */
      private class NotifyTask implements Runnable
      {
          private final Object mReturnObject;
          private final int mStringLen;
          private final boolean mIsError;
          private final long mPointer;
          private final long mContextPointer;
          
          /**
           * Calls notifyComplete on the Java response listener instance on the UI thread
           * 
           * @param response
           * @param strLen
           * @param state
           */
          NotifyTask(Object response, int strLen, boolean state)
          {
              this.mReturnObject = response;
              this.mStringLen = strLen;
              this.mIsError = state;
              this.mPointer = mResponsePointer;
              this.mContextPointer = mResponseContext;
          }
          
          public void run()
          {
              // Pointers cleared since the task was posted mean the callback was already triggered
              // or cleaned up; otherwise the pointers read when the task was created are used.
              if(mResponsePointer == 0 || mResponseContext == 0)
              {
                  Log.e(LOG_TAG, "Unable to notify ZPush String responder");
                  return;
              }
              PushJNIResponseListener.this.notifyComplete(mPointer, mContextPointer, mReturnObject, mStringLen, mIsError, mResponseType.ordinal());
          }
      }
      
      /**
       * The native method to notify push JNI that the response callback is complete
       * using the callback pointer stored here to determine which method to fire
       * @param returnObject the object being returned
       * @param strLen the optional length of the returned data
       * @param isError whether or not the response method returned OK or an error in the
       *                callback
       * @param responseType the enumerated ordinal value used to determine the actual return type
       */
      final native void notifyComplete(long pointer, long context, Object returnObject, int strLen, boolean isError, int responseType);
      
      /**
       * The application context is kept rather than the caller's, so a stored Activity is not
       * held.
       */
      PushJNIResponseListener(Context context, PushResponseType responseType)
      {
          // Hold the application context; the completion task needs access
          // to the Looper of the main android UI thread
          mContext = context.getApplicationContext();
          mResponseType = responseType;
          // The handler is bound to the main looper, so the native call always runs on the UI
          // thread whatever thread reports the response.
          mMainThreadHandler = new Handler(mContext.getMainLooper());
      }
      
      /**
       * Notifies native code that the requested command is finished
       * 
       * @param returnObject Java object which contains response data
       * @param strLen Length of the returned data
       * @param isError Error state: false indicates success, true an error
       */
      private void notifyNativeMethod(Object returnObject, int strLen, boolean isError)
      {
          PushJNIResponseListener.NotifyTask task = new PushJNIResponseListener.NotifyTask(returnObject, strLen, isError);
          // Make sure the native pointers haven't been cleared before notifying
          if(task.mPointer == 0 || task.mContextPointer == 0)
          {
              // Means the assigned callback methods has already been
              // triggered or cleared / clean up
              Log.e(LOG_TAG, "Unable to notify ZPush String responder");
              return;
          }
          
          // Run the native callback on the UI thread
          mMainThreadHandler.post(task);
      }
      
      /**
       * Gets the registered response type, a reference to an enum value which indicates
       * what base type of response we are delivering to
       * @return the response type
       */
      public PushResponseType getResponseType()
      {
          return mResponseType;
      }

      /**
       * Called when the request failed; passes the error message to native code
       * @param errorMsg The error message to pass back
       */
      @Override
      public void onError(String errorMsg)
      {
          // isError MUST be set True when calling notifyNativeMethod for this method
          notifyNativeMethod(errorMsg, 0 /* strLen*/, true /* isError */);
      }
      
      /**
       * Called when the request succeeded; passes the response data to native code
       * according to the response type.
       * 
       * @param data The response data
       */
      @Override
      public void onSuccess(Object data)
      {
          switch (mResponseType)
          {
          case STRING:
              // The data is passed as is with length 0; native code works out its type from the
              // STRING ordinal.
              notifyNativeMethod(data, 0, /*isError:*/false);
              break;
          case BOOLEAN:
              notifyNativeMethod(data, 0, false);
              break;
          case JSON:
              // Data that is not a JSONObject sends nothing, so native code gets no callback.
              if (data instanceof JSONObject)
              {
                  JSONObject jso = (JSONObject)data;
                  // A "permission" key marks a successful confirmation response
                  if(jso.has("permission"))
                  {
                      // A "permission" key is turned into a Boolean true success; otherwise false
                      // is sent and flagged as an error.
                      notifyNativeMethod(true, 0, false);
                  }
                  else{
                      notifyNativeMethod(false, 0, true);
                  }
              }
              break;
          case PERMISSIONS:
              if (data instanceof PushNotificationPermissions)
              {
                  PushNotificationPermissions permissions = (PushNotificationPermissions)data;
                  // The app ID comes from the session for the manager's current snid, which is
                  // assumed to exist.
                  String appId = UserSessionManager.getInstance(mContext).getSession(PushNotificationManager.INSTANCE.getSnid()).mAppId;
                  
                  List<Integer> messageTypes = new ArrayList<Integer>(permissions.getSubscribedMessageTypesForGame(appId).keySet());
                  // Message types are sent in ascending order, so native code gets the same order
                  // every time.
                  Collections.sort(messageTypes);
                  
                  Iterator<Integer> typesIterator = messageTypes.iterator();
                  
                  int[] messageTypesIntArray = new int[messageTypes.size()];
                  int index = 0;
                  while(typesIterator.hasNext())
                  {
                      messageTypesIntArray[index] = typesIterator.next();
                      index++;
                  }
                  // The length argument is the number of ints in the array, and it matches the
                  // array size.
                  notifyNativeMethod(messageTypesIntArray, index, /*isError:*/false);
              }
              else{
                  // When the permissions type does not match, an error with a null object is
                  // reported.
                  notifyNativeMethod(null, 0, true);
              }
              break;
          default:
              break;
          }
      }
  }
