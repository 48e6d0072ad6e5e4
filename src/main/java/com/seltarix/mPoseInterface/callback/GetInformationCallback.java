/*
 * Listener for getInformation; it declares only the base methods, so device information arrives
 * through the onSuccess map.
 */
package com.seltarix.mPoseInterface.callback;

import java.util.HashMap;

public interface GetInformationCallback extends CallbackBaseInferface {

	public void onSuccess(HashMap<String, String> returnParmHashMap);

	/**
	 * 结束，如果出错，则调用此方法
	 */
	public void onError(int returnCode, int errorCode, String errorMsg);

	public void onProcess(int process, String errorMsg);

}
