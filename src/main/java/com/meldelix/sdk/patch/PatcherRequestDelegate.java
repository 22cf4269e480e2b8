/*
 * Single-method callback that is handed a BaseRequest of any type parameter.
 */
package com.meldelix.sdk.patch;

import com.meldelix.core.net.request.BaseRequest;

public interface PatcherRequestDelegate {
  public void onPostExecute(BaseRequest<?>request);
}
