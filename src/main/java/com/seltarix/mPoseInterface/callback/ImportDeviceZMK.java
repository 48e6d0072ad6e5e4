/*
 * Listener for importDeviceZMK; it declares only the three base methods, so the result arrives in
 * the onSuccess map.
 */
package com.seltarix.mPoseInterface.callback;

import java.util.HashMap;

public interface ImportDeviceZMK  extends CallbackBaseInferface {

	public void onSuccess(HashMap<String, String> returnParmHashMap);

	public void onError(int returnCode, int errorCode, String errorInfo);

	public void onProcess(int process, String errorMsg);
}
