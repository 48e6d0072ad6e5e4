/*
 * Same shape as the consume listener: the three base methods plus an onSuccess overload that also
 * receives a ServiceCallback.
 */
package com.seltarix.mPoseInterface.callback;

import java.util.HashMap;

public interface EleConsumeCallback extends CallbackBaseInferface {

	public void onSuccess(HashMap<String, String> returnParmHashMap);

	/**
	 * 结束，如果出错，则调用此方法
	 */
	public void onError(int returnCode, int errorCode, String errorMsg);

	public void onProcess(int process, String errorMsg);

	public void onSuccess(ServiceCallback serviceCallback, HashMap<String, String> returnParmHashMap);
}
