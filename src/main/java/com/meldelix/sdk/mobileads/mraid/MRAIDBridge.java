package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.mraid.util.Dips;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The MRAIDBridge conducts the JavaScript communications across the WebView. */
public class MRAIDBridge {
  private static final String LOG_TAG = MRAIDBridge.class.getSimpleName();

  // WebView this bridge communicates with
  private final MRAIDWebView mWebView;

  // Turns on/off the extension bridge interface
  private boolean mExtensionEnabled = false;

  // Turns on/off the internal bridge interface
  private boolean mInternalEnabled = false;

  // Is this bridge ready for communication
  private boolean mIsReady = false;

  MRAIDBridge(MRAIDWebView webView) {
    mWebView = webView;
  }

  /**
   * Wraps a string in quotes and escapes any invalid Javascript characters. Example: abc"def
   * becomes 'abc\"def'
   *
   * @param value Input string to be wrapped in quotes and escaped.
   * @return Quoted and escaped string for Javascript method parameter.
   */
  public static String encodeAndQuoteAsJavascriptParameter(String value) {
    // Quotes, backslashes and control characters are escaped so the value stays a single-quoted
    // JavaScript string literal on one line inside a javascript: URL. For example, a newline
    // becomes the two characters \n.
    StringBuilder escaped = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '"': escaped.append("\\\""); break;
        case '\'': escaped.append("\\'"); break;
        case '\\': escaped.append("\\\\"); break;
        case '\n': escaped.append("\\n"); break;
        case '\r': escaped.append("\\r"); break;
        case '\t': escaped.append("\\t"); break;
        case '\b': escaped.append("\\b"); break;
        case '\f': escaped.append("\\f"); break;
        default: escaped.append(c);
      }
    }
    String unquoted = escaped.toString();
    return "'" + unquoted + "'";
  }

  /**
   * Retrieve the SDK delegate for this MRAIDWebView.
   *
   * @return Delegate implementing the MRAIDDelegate interface.
   */
  private MRAIDDelegate getDelegate() {
    return mWebView.getDelegate();
  }

  /**
   * Handle mraid: commands.
   *
   * @param scheme Scheme for this command.
   * @param command Command after the mraid scheme.
   * @param uri Actual URI that was loaded.
   * @return True if the command was handled.
   */
  private boolean handleCommand(String scheme, String command, Uri uri) {
    boolean handled = false;

    if (MRAIDBridgeScheme.Mraid.equals(scheme)) {
      handled = true;

      // If we are currently Expanded then close is
      // really a collapse.
      if (MRAIDBridgeInboundCommand.Close.equals(command)) {
        // Close while expanded only collapses the ad back to the default state. In any other state
        // the delegate closes the ad.
        boolean isExpanded = (mWebView.getViewState() == MRAIDWebView.ViewState.Expanded);
        if (isExpanded) {
          getDelegate().collapse(mWebView);
          mWebView.setViewState(MRAIDWebView.ViewState.Default);
        } else {
          getDelegate().close(mWebView);
        }
        // In case they were resized and closed
        if (mWebView.getViewState() == MRAIDWebView.ViewState.Resized) {
          mWebView.setViewState(MRAIDWebView.ViewState.Default);
        }
      }

      if (MRAIDBridgeInboundCommand.SetOrientationProperties.equals(command)) {
        String parameter = uri.getQueryParameter(MRAIDBridgeParameter.OrientationParams);
        // On a JSON parse failure the previous orientation properties are kept.
        if (!TextUtils.isEmpty(parameter)) {

          try {
            mWebView.orientationProperties = new JSONObject(parameter);
          } catch (JSONException e) {
            Log.e(
                LOG_TAG,
                "Exception parsing mraid.setOrientationProperties parameters " + parameter,
                e);
          }
        } else {
          String errorMessage = "mraid_ext.setOrientationProperties called empty type";
          Log.e(LOG_TAG, errorMessage);
          sendErrorEvent(encodeAndQuoteAsJavascriptParameter(errorMessage));
        }
      } else if (MRAIDBridgeInboundCommand.Expand.equals(command)) {
        boolean isInline = (mWebView.getPlacementType() == MRAIDWebView.PlacementType.Inline);
        boolean isDefault = (mWebView.getViewState() == MRAIDWebView.ViewState.Default);
        // Expand is honoured only for an inline ad in the default state. In any other case it is
        // silently ignored, and the view state is left alone.
        if (isInline && isDefault) {
          String url = uri.getQueryParameter(MRAIDBridgeParameter.URL);
          // Without a URL this is a 1-part expand, otherwise the URL is opened as a 2-part expand
          if (TextUtils.isEmpty(url)) {
            // The view state changes only when the delegate reports that it performed the expand.
            if (getDelegate().expand(mWebView)) {
              mWebView.setViewState(MRAIDWebView.ViewState.Expanded);
            } else Log.w(LOG_TAG, "mraid.expand (1-part) not handled by delegate");
          } else {
            getDelegate().openMRAID(mWebView, url);
          }
        }
      }

      if (MRAIDBridgeInboundCommand.Resize.equals(command)) {
        String parameter = uri.getQueryParameter(MRAIDBridgeParameter.Resize);
        if (!TextUtils.isEmpty(parameter)) {
          JSONObject params = null;

          try {
            params = new JSONObject(parameter);
          } catch (JSONException e) {
            String error = "Exception parsing mraid_ext.Resize parameters" + parameter;
            Log.e(LOG_TAG, error, e);
            sendErrorEvent(encodeAndQuoteAsJavascriptParameter(error));
          }
          // The view becomes Resized only if the delegate accepts the resize.
          if (getDelegate().resize(mWebView, params, this)) {
            mWebView.setViewState(MRAIDWebView.ViewState.Resized);
          }
        } else {
          Log.e(LOG_TAG, "mraid_ext.Resize called empty type");
        }
      }

      if (MRAIDBridgeInboundCommand.Open.equals(command)) {
        String url = uri.getQueryParameter(MRAIDBridgeParameter.URL);
        if (!TextUtils.isEmpty(url)) {
          getDelegate().openURL(mWebView, url);
        } else {
          Log.e(LOG_TAG, "mraid.open called with empty url");
        }
      }
      if (MRAIDBridgeInboundCommand.UseCustomClose.equals(command)) {
        String param = uri.getQueryParameter(MRAIDBridgeParameter.ShouldUseCustomClose);
        // Only "true", in any letter case, turns custom close on; a missing or other value turns
        // it off.
        boolean shouldUseCustomClose = Boolean.parseBoolean(param);
        getDelegate().useCustomClose(mWebView, shouldUseCustomClose);
      }
      if (MRAIDBridgeInboundCommand.PlayVideo.equals(command)) {
        String url = uri.getQueryParameter(MRAIDBridgeParameter.URL);
        // Every failure path completes the callback with false, so the script always gets a video
        // completed event.
        MRAIDBridgePlayVideoCallback callback = new MRAIDBridgePlayVideoCallback();
        if (!TextUtils.isEmpty(url)) {
          boolean handledByDelegate = getDelegate().playVideo(mWebView, url, callback);
          if (!handledByDelegate) {
            Log.w(LOG_TAG, "Delegate did not handle mraid.playVideo " + url);
            callback.onComplete(false, "Delegate did not playVideo");
          }
        } else {
          Log.w(LOG_TAG, "mraid.playVideo called with invalid url " + url);
          callback.onComplete(false, "URL was empty");
        }
      }
    }

    return handled;
  }

  /**
   * Handle mraidext: commands.
   *
   * @param scheme Scheme for this command.
   * @param command Command after the mraidext scheme.
   * @param uri Actual URI that was loaded.
   * @return True if the command was handled.
   */
  private boolean handleExtensionCommand(String scheme, String command, Uri uri) {
    boolean handled = false;

    if (MRAIDBridgeScheme.MraidExternal.equals(scheme)) {
      handled = true;

      // Commands are swallowed while the extension interface is disabled
      if (mExtensionEnabled) {
        if (MRAIDBridgeInboundCommand.Start.equals(command)) {
          mWebView.onStart();
        } else if (MRAIDBridgeInboundCommand.FailedToStart.equals(command)) {
          mWebView.onFailedToStart();
        } else if (MRAIDBridgeInboundCommand.Credit.equals(command)) {
          String payload = uri.getQueryParameter(MRAIDBridgeParameter.Payload);
          String signature = uri.getQueryParameter(MRAIDBridgeParameter.Signature);
          getDelegate().credit(mWebView, payload, signature);
        } else if (MRAIDBridgeInboundCommand.Finish.equals(command)) {
          getDelegate().close(mWebView);
        } else if (MRAIDBridgeInboundCommand.Toast.equals(command)) {
          String message = uri.getQueryParameter(MRAIDBridgeParameter.Message);
          // A missing or non-numeric duration parses to 0, and the toast is then rejected.
          int duration =
              parseIntSafe(uri.getQueryParameter(MRAIDBridgeParameter.Duration));
          if (!TextUtils.isEmpty(message) && duration > 0) {
            getDelegate().toast(mWebView, message, duration);
          } else {
            Log.e(
                LOG_TAG,
                "mraid_ext.toast called invalid message " + message + " or duration " + duration);
          }
        } else if (MRAIDBridgeInboundCommand.Report.equals(command)) {
          String type = uri.getQueryParameter(MRAIDBridgeParameter.Type);
          if (!TextUtils.isEmpty(type)) {
            String parameter = uri.getQueryParameter(MRAIDBridgeParameter.Params);
            JSONObject params = null;
            if (!TextUtils.isEmpty(parameter)) {
              try {
                params = new JSONObject(parameter);
              } catch (JSONException e) {
                Log.e(LOG_TAG, "Exception parsing mraid_ext.report parameters " + parameter, e);
              }
            }
            // The delegate always receives an object: an empty one when params are missing or
            // malformed.
            if (params == null) {
              params = new JSONObject();
            }
            getDelegate().report(mWebView, type, params);
          } else {
            Log.e(LOG_TAG, "mraid_ext.report called empty type");
          }
        } else if (MRAIDBridgeInboundCommand.Proceed.equals(command)) {
          getDelegate().proceed(mWebView);
        }
      }
    }

    return handled;
  }

  /**
   * Handle mraidinternal: commands.
   *
   * @param scheme Scheme for this command.
   * @param command Command after the mraidinternal scheme.
   * @param uri Actual URI that was loaded.
   * @return True if the command was handled.
   */
  private boolean handleInternalCommand(String scheme, String command, Uri uri) {
    boolean handled = false;

    if (MRAIDBridgeScheme.MraidInternal.equals(scheme)) {
      handled = true;

      // Commands are swallowed while the internal interface is disabled
      if (mInternalEnabled) {
        if (MRAIDBridgeInboundCommand.CacheGet.equals(command)) {
          MRAIDCache cache = mWebView.getCache();
          String callbackId = uri.getQueryParameter(MRAIDBridgeParameter.CallbackId);
          String key = uri.getQueryParameter(MRAIDBridgeParameter.Key);
          if (cache != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(callbackId)) {
            MRAIDBridgeCacheGetCallback callback =
                new MRAIDBridgeCacheGetCallback(callbackId);
            cache.cacheGet(mWebView.getContext(), key, callback);
          } else if (!TextUtils.isEmpty(callbackId)) {
            if (cache == null) {
              Log.w(LOG_TAG, "mraid_internal.cacheGet called but the cache is null");
            } else {
              Log.w(LOG_TAG, "mraid_internal.cacheGet called with invalid key " + key);
            }
            // If we were given a callbackId, call callback with null
            MRAIDBridgeCacheGetCallback callback =
                new MRAIDBridgeCacheGetCallback(callbackId);
            callback.onComplete(null);
          } else {
            Log.e(LOG_TAG, "mraid_internal.cacheGet called with no callbackId");
          }
        } else if (MRAIDBridgeInboundCommand.CacheSet.equals(command)) {
          MRAIDCache cache = mWebView.getCache();
          String key = uri.getQueryParameter(MRAIDBridgeParameter.Key);
          String value = uri.getQueryParameter(MRAIDBridgeParameter.Value);
          // An empty value is not stored; it is logged instead.
          if (cache != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            cache.cacheSet(mWebView.getContext(), key, value);
          } else if (cache == null) {
            Log.w(LOG_TAG, "mraid_internal.cacheSet called but the cache is null");
          } else {
            Log.w(
                LOG_TAG,
                "mraid_internal.cacheSet called with invalid key " + key + " or value " + value);
          }
        } else if (MRAIDBridgeInboundCommand.CacheRemove.equals(command)) {
          MRAIDCache cache = mWebView.getCache();
          String key = uri.getQueryParameter(MRAIDBridgeParameter.Key);
          if (cache != null && !TextUtils.isEmpty(key)) {
            cache.cacheRemove(mWebView.getContext(), key);
          } else if (cache == null) {
            Log.w(LOG_TAG, "mraid_internal.cacheRemove called but the cache is null");
          } else {
            Log.w(LOG_TAG, "mraid_internal.cacheRemove called with invalid key " + key);
          }
        } else if (MRAIDBridgeInboundCommand.ShowFacebookRequestDialog.equals(command)) {
          Map<String, String> parameterMap = null;
          String urlParams = uri.getQueryParameter(MRAIDBridgeParameter.Params);
          try {
            JSONObject parameters = new JSONObject(urlParams != null ? urlParams : "");
            parameterMap = new HashMap<String, String>();
            Iterator<String> iterator = parameters.keys();
            while (iterator.hasNext()) {
              String key = iterator.next();
              // Each JSON value is turned into its string form, so numbers and nested objects are
              // passed as text.
              String value = parameters.optString(key);
              if (value != null) {
                parameterMap.put(key, value);
              }
            }
          } catch (JSONException e) {
            Log.e(LOG_TAG, "Exception parsing mraid.showFacebookRequestDialog parameters " + urlParams, e);
          }
          String callbackId = uri.getQueryParameter(MRAIDBridgeParameter.CallbackId);
          MRAIDDelegate.FacebookRequestDialogCallback callback = new MRAIDBrdigeFacebookRequestDialogCallback(callbackId);
          // Nothing is sent back when the callbackId is missing or the params cannot be parsed.
          // The script only hears back when the delegate is asked, either through its callback or
          // through the error below.
          if (TextUtils.isEmpty(callbackId)) {
            Log.e(LOG_TAG, "mraid_internal.showFacebookRequestDialog called with no callbackId");
          } else if (parameterMap == null) {
            Log.e(LOG_TAG, "Unable to showFacebookRequestDialog for parameters " + parameterMap);
          } else if (!getDelegate().showFacebookRequestDialog(parameterMap, callback)) {
            // If the delegate declines, the callback is completed with an error so the script
            // still gets a reply.
            callback.onComplete(null, null, "MRAIDDelegate does not support facebook requests");
          }
        }
      }
    }

    return handled;
  }

  /**
   * Helper method for parsing an integer, logging instead of throwing on malformed input.
   *
   * @param value String containing an integer value.
   * @return Parsed integer value or zero.
   */
  static int parseIntSafe(String value) {
    // A null input returns 0 without logging; malformed text such as "abc" is logged and also
    // gives 0.
    int parsed = 0;
    if (value != null) {
      try {
        parsed = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        Log.e(LOG_TAG, "Exception parsing integer " + value, e);
      }
    }
    return parsed;
  }

  /**
   * Sends a command to the JavaScript MRAID bridge module. The command is provided in the command
   * parameter and the arguments should be enclosed in quotes as necessary.
   *
   * @param command Name of the command to execute.
   * @param arguments Array of arguments pre-encoded and wrapped in quotes such as 'abc'. NULL and
   *     empty array are ok.
   */
  private void sendCommand(String command, String... arguments) {
    // Ignore all bridge communication until
    // the ready command has been received
    if (mIsReady) {
      // msgTemplate : javascript:window.mraidbridge.MRAIDFunctionName('argument1', 'argument2', ...)
      String msgTemplate = "javascript:window.mraidbridge." + command + "(";
      // Arguments are joined as given, with no quoting or escaping added here. Callers must pass
      // ready-made JavaScript literals: 'abc' and '320' become
      // "javascript:window.mraidbridge.setScreenSize('abc','320')".
      String argsString;

      // Join all arguments together with a comma to separate them
      if (arguments == null || arguments.length == 0) {
        argsString = "";
      } else {
        argsString = TextUtils.join(",", arguments);
      }

      // Send the fire command via loadUrl
      String command_url = msgTemplate + argsString + ")";

      mWebView.loadUrl(command_url);
    }
  }

  /**
   * Create a JSON object from the given dimensions that can be used in the sendChangeEvent method.
   *
   * @param width Current width in dips.
   * @param height Current height in dips.
   * @return The properly formatted JSONObject.
   */
  public JSONObject createJsonForSizechange(float width, float height) {
    JSONObject szObj = new JSONObject();
    JSONObject jsonObject = new JSONObject();

    try {
      szObj.put("width", width);
      szObj.put("height", height);

      // sizeChange is stored as a JSON string rather than a nested object. A 320 by 50 view gives
      // {"sizeChange":"{\"width\":320,\"height\":50}"}, so the script has to parse the inner value
      // again.
      jsonObject.put("sizeChange", szObj.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonObject;
  }

  /**
   * Sends a Change event from the provide MRAIDWebview.
   *
   * @param webview The MRAIDWebView to generate the change event for.
   * @return True if the event was sent - False otherwise.
   */
  public boolean fireSizeChangeEvent(MRAIDWebView webview) {
    // The event goes through the bridge of the given view, which need not be this bridge.
    MRAIDBridge bridge = webview != null ? webview.getBridge() : null;

    if (webview != null && bridge != null) {
      // Pixels are converted to dips, so a 960 pixel width at density 3.0 is reported as 320.0.
      float width = Dips.pixelsToFloatDips(webview.getWidth(), webview.getContext());
      float height = Dips.pixelsToFloatDips(webview.getHeight(), webview.getContext());
      // Nothing is sent while the view has no positive size, for example before layout, and false
      // is returned.
      if (width > 0.0f && height > 0.0f) {
        String jsonString = createJsonForSizechange(width, height).toString();
        bridge.sendChangeEvent(jsonString);

        return true;
      }
    }

    return false;
  }

  /**
   * Send a changeevent to the webview.
   *
   * @param jsonString The json string that should be sent to the webview.
   */
  public void sendChangeEvent(String jsonString) {
    sendCommand(MRAIDBridgeOutboundCommand.FireChangeEvent, jsonString);
  }

  /**
   * Get the screen size from an activity.
   *
   * @param activity Activity that the screen size to be read from.
   * @return Array list of float values with width and height in it.
   */
  ArrayList<Float> getScreenSize(Context activity) {
    ArrayList<Float> screen_size = new ArrayList<Float>();

    activity.getResources();
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

    // The size is in dips: 1080 by 1920 pixels at density 3.0 gives width 360.0 and height 640.0.
    float height = metrics.heightPixels / metrics.density;
    float width = metrics.widthPixels / metrics.density;

    // Width is always at index 0 and height at index 1; setScreenSize relies on this order.
    screen_size.add(width);
    screen_size.add(height);

    return screen_size;
  }

  /**
   * Returns true if the extension bridge interface has been enabled.
   *
   * @return True if the extension bridge interface has been enabled.
   */
  boolean isExtensionEnabled() {
    return mExtensionEnabled;
  }

  /**
   * Returns true if the internal bridge interface has been enabled.
   *
   * @return True if the internal bridge interface has been enabled.
   */
  boolean isInternalEnabled() {
    return mInternalEnabled;
  }

  /**
   * Process a URL being loaded from the webview to look for any mraid:, mraidext: or
   * mraidinternal: scheme and handle a command.
   *
   * @param url URL string identified as being loaded from the webview.
   * @return True if the URL was handled and should not be loaded into the webview.
   */
  boolean overrideUrlLoading(String url) {
    Uri parsed = Uri.parse(url);
    String scheme = parsed.getScheme();
    String command = parsed.getHost();
    // The handlers are tried in turn and each claims the URL as soon as the scheme matches, even
    // when the command is unknown or its interface is disabled. That keeps any mraid, mraidext or
    // mraidinternal URL from being loaded as a page.
    boolean handled = handleCommand(scheme, command, parsed);
    if (!handled) {
      handled = handleExtensionCommand(scheme, command, parsed);
    }
    if (!handled) {
      handled = handleInternalCommand(scheme, command, parsed);
    }
    // Every claimed URL is acknowledged to the script with nativeCallComplete, whether or not a
    // command actually ran. The acknowledgement is dropped like any other command until the bridge
    // is ready.
    if (handled) {
      sendCommand(MRAIDBridgeOutboundCommand.NativeCallComplete);
    }

    return handled;
  }

  /**
   * Invoke the error event callback.
   *
   * @param errorMessage The error message to be sent.
   */
  public void sendErrorEvent(String errorMessage) {
    sendCommand(MRAIDBridgeOutboundCommand.FireErrorEvent, errorMessage);
  }

  /**
   * Send a command without any arguments.
   *
   * @param command Name of the command to execute.
   */
  void sendCommand(String command) {
    // The cast picks the varargs overload with no arguments, rather than this method calling
    // itself.
    sendCommand(command, (String[]) null);
  }

  /**
   * Send data to the callback through the external bridge.
   *
   * @param action Name of the action to execute.
   * @param data String data payload to be sent across the bridge.
   * @param callbackId String identifying the callback for the data.
   */
  void sendData(String action, String data, String callbackId) {
    String encodedAction = encodeAndQuoteAsJavascriptParameter(action);
    // The action is sent as a quoted string and the payload as a bare JSON object literal, for
    // example fireEvent('cacheGetCompletedEvent',{"callbackId":"7","data":"x"}).
    JSONObjectBuilder builder = new JSONObjectBuilder();
    builder.put(MRAIDBridgeParameter.CallbackId, callbackId);
    builder.put(MRAIDBridgeParameter.Data, data);
    sendCommand(MRAIDBridgeOutboundCommand.FireEvent, encodedAction, builder.toString());
  }

  /**
   * Send data to the callback through the external bridge.
   *
   * @param action Name of the action to execute.
   * @param data JSONObject data payload to be sent across the bridge.
   * @param callbackId String identifying the callback for the data.
   */
  void sendData(String action, JSONObject data, String callbackId) {
    String encodedAction = encodeAndQuoteAsJavascriptParameter(action);
    JSONObjectBuilder builder = new JSONObjectBuilder();
    builder.put(MRAIDBridgeParameter.CallbackId, callbackId);
    builder.put(MRAIDBridgeParameter.Data, data);
    sendCommand(MRAIDBridgeOutboundCommand.FireEvent, encodedAction, builder.toString());
  }

  /**
   * Sets the size dimensions of the expanded MRAIDWebview.
   *
   * @param context The context where the webview is placed.
   */
  void sendExpandedProperties(Context context) {
    // Unlike setMaxSize and setScreenSize, these values are raw pixels, not dips. They are sent
    // height first and then width.
    String height =
        "'" + context.getResources().getDisplayMetrics().heightPixels + "'";
    String width =
        "'" + context.getResources().getDisplayMetrics().widthPixels + "'";
    // The expanded flag is always sent as the string 'false'.
    String isExpanded = "'false'";
    sendCommand(MRAIDBridgeOutboundCommand.SetExpandedProperties, height, width, isExpanded);
  }

  /**
   * Sets the current position of the MRAIDWebView.
   *
   * @param x The x-axis location of the view.
   * @param y The y-axis location of the view.
   * @param width The width of the view.
   * @param height The height of the view.
   */
  public void setCurrentPosition(String x, String y, String width, String height) {
    sendCommand(MRAIDBridgeOutboundCommand.SetCurrentPosition, x, y, width, height);
  }

  /**
   * Enable or disable the extension bridge interface.
   *
   * @param extensionEnabled Sets the state of the enabled flag for the external bridge interface.
   */
  void setExtensionEnabled(boolean extensionEnabled) {
    mExtensionEnabled = extensionEnabled;
  }

  /**
   * Enable or disable the internal bridge interface.
   *
   * @param internalEnabled Sets the state of the enabled flag for the internal bridge interface.
   */
  void setInternalEnabled(boolean internalEnabled) {
    mInternalEnabled = internalEnabled;
  }

  /**
   * Set the maximum size of the MRAIDWebView.
   *
   * @param context The context where the webview is placed.
   */
  void setMaxSize(Context context) {
    context.getResources();
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();

    // Sizes are in dips and are sent height first and then width, the reverse of setScreenSize.
    float height = metrics.heightPixels / metrics.density;
    float width = metrics.widthPixels / metrics.density;
    String max_height = "'" + Float.toString(height) + "'";
    String max_width = "'" + Float.toString(width) + "'";
    sendCommand(MRAIDBridgeOutboundCommand.SetMaxSize, max_height, max_width);
  }

  /**
   * Set the ready state for the MRAIDBridge, this will allow all subsequent sendCommmand calls
   * through the bridge.
   *
   * @param isReady Sets the state of the ready for the bridge.
   */
  void setReady(boolean isReady) {
    mIsReady = isReady;
  }

  /**
   * Set the screen size from an activity.
   *
   * @param activity Activity that the screen size to be read from.
   */
  void setScreenSize(Context activity) {
    ArrayList<Float> screenSize = getScreenSize(activity);
    // Values are wrapped in single quotes so they reach the script as strings, for example
    // '360.0'.
    String width = "'" + Float.toString(screenSize.get(0)) + "'";
    String height = "'" + Float.toString(screenSize.get(1)) + "'";
    sendCommand(MRAIDBridgeOutboundCommand.SetScreenSize, width, height);
  }

  /** Implementation of the FacebookRequestDialogCallback interface. */
  class MRAIDBrdigeFacebookRequestDialogCallback
      implements MRAIDDelegate.FacebookRequestDialogCallback {
    private final String mCallbackId;

    public MRAIDBrdigeFacebookRequestDialogCallback(String callbackId) {
      mCallbackId = callbackId;
    }

    /** @see com.meldelix.sdk.mobileads.mraid.MRAIDDelegate.FacebookRequestDialogCallback#onComplete(String, List, String) */
    @Override
    public void onComplete(String requestId, List<String> recipientList, String error) {
      JSONObjectBuilder builder = new JSONObjectBuilder();
      // An error takes precedence over a requestId. A result with neither is reported as the error
      // "No requestId".
      if (error != null) {
        builder.put(MRAIDBridgeParameter.Error, error);
      } else if (requestId != null) {
        builder.put(MRAIDBridgeParameter.RequestId, requestId);
        // The recipients are sent as a JSON array under "to", next to the request id.
        builder.put(MRAIDBridgeParameter.To, new JSONArray(recipientList));
      } else {
        builder.put(MRAIDBridgeParameter.Error, "No requestId");
      }
      sendData(
          MRAIDBridgeSendDataAction.ShowFacebookRequestDialogCompleted,
          builder.getJSONObject(),
          mCallbackId);
    }
  }

  /** Implementation of the CompletionBlock interface for data returned from the cacheGet call. */
  class MRAIDBridgeCacheGetCallback implements CompletionBlock<String> {
    private final String mCallbackId;

    public MRAIDBridgeCacheGetCallback(String callbackId) {
      mCallbackId = callbackId;
    }

    /** @see com.meldelix.sdk.mobileads.execution.CompletionBlock#onComplete(java.lang.Object) */
    @Override
    public void onComplete(String data) {
      // Send the data back to the bridge
      sendData(MRAIDBridgeSendDataAction.CacheGetCompleted, data, mCallbackId);
    }
  }

  /** Available Javascript inbound commands on the the MRAIDBridge. */
  /* package */ interface MRAIDBridgeInboundCommand {
    public static final String CacheGet = "cacheGet";
    public static final String CacheSet = "cacheSet";
    public static final String CacheRemove = "cacheRemove";
    public static final String Close = "close";
    public static final String Credit = "credit";
    public static final String Expand = "expand";
    public static final String FailedToStart = "failedtostart";
    public static final String Finish = "finish";
    public static final String Open = "open";
    public static final String PlayVideo = "playvideo";
    public static final String Proceed = "proceed";
    public static final String Report = "report";
    public static final String Resize = "resize";
    public static final String SetOrientationProperties = "setOrientationProperties";
    public static final String ShowFacebookRequestDialog = "showfacebookrequestdialog";
    public static final String Start = "start";
    public static final String Toast = "toast";
    public static final String UseCustomClose = "usecustomclose";
  }

  /** List of available Javascript outbound commands on the MRAIDBridge */
  /* package */ interface MRAIDBridgeOutboundCommand {
    public static final String FireChangeEvent = "fireChangeEvent";
    public static final String FireErrorEvent = "fireErrorEvent";
    public static final String FireEvent = "fireEvent";
    public static final String FireReadyEvent = "fireReadyEvent";
    public static final String FireVideoCompletedEvent = "fireVideoCompletedEvent";
    public static final String NativeCallComplete = "nativeCallComplete";
    public static final String SetCurrentPosition = "setCurrentPosition";
    public static final String SetExpandedProperties = "setExpandProperties";
    public static final String SetMaxSize = "setMaxSize";
    public static final String SetScreenSize = "setScreenSize";
  }

  /** Commonly used parameters names in Javascript calls. */
  /* package */ interface MRAIDBridgeParameter {
    public static final String CallbackId = "callbackId";
    public static final String Data = "data";
    public static final String Duration = "duration";
    public static final String Error = "error";
    public static final String Key = "key";
    public static final String Message = "message";
    public static final String OrientationParams = "orientationParams";
    public static final String Params = "params";
    public static final String Payload = "payload";
    public static final String RequestId = "request";
    public static final String Resize = "resizeParams";
    public static final String ShouldUseCustomClose = "shouldUseCustomClose";
    public static final String Signature = "signature";
    public static final String To = "to";
    public static final String Type = "type";
    public static final String URL = "url";
    public static final String Value = "value";
  }

  /** Implementation of the PlayVideoCallback interface for the completion of a playVideo method. */
  class MRAIDBridgePlayVideoCallback implements MRAIDDelegate.PlayVideoCallback {

    MRAIDBridgePlayVideoCallback() {
    }

    /** @see com.meldelix.sdk.mobileads.mraid.MRAIDDelegate.PlayVideoCallback#onComplete(boolean, String) */
    @Override
    public void onComplete(boolean didComplete, String error) {
      // Success and failure both fire the same event; only a failure carries a quoted error
      // argument.
      if (didComplete) {
        sendCommand(MRAIDBridgeOutboundCommand.FireVideoCompletedEvent);
      } else {
        if (error == null) {
          // A failure always carries a message, so the script can tell it apart from success.
          error = "Unknown failure";
        }
        error = MRAIDBridge.encodeAndQuoteAsJavascriptParameter(error);
        sendCommand(MRAIDBridgeOutboundCommand.FireVideoCompletedEvent, error);
      }
    }
  }

  /** List of available Javascript schemes on the MRAIDBridge. */
  /* package */ interface MRAIDBridgeScheme {
    public static final String Mraid = "mraid";
    public static final String MraidExternal = "mraidext";
    public static final String MraidInternal = "mraidinternal";
  }

  /** List of valid action commands for sendData calls. */
  /* package */ interface MRAIDBridgeSendDataAction {
    public static final String CacheGetCompleted = "cacheGetCompletedEvent";
    public static final String ShowFacebookRequestDialogCompleted =
        "showFacebookRequestDialogCompleted";
  }

  /**
   * This wraps a sendData call so it can be run later, for example when posted to another thread.
   */
  class SendDataRunnable implements Runnable {
    private String mAction;
    private JSONObject mData;
    private String mCallbackId;

    SendDataRunnable(String action, JSONObject data, String callbackId) {
      mAction = action;
      mData = data;
      mCallbackId = callbackId;
    }

    @Override
    public void run() {
      sendData(mAction, mData, mCallbackId);
    }
  }
}
