/*
 * Redeclares only the base methods; naming onError's message parameter errorInfo changes nothing
 * for callers.
 */
package com.seltarix.mPoseInterface.callback;

import java.util.HashMap;

public interface DownLoadDeviceInfo extends CallbackBaseInferface {

	public void onSuccess(HashMap<String, String> returnParmHashMap);

	public void onError(int returnCode, int errorCode, String errorInfo);

	public void onProcess(int process, String errorMsg);
}
