/*
 * Listener for queryICKeyInfo, matching the AID query listener: the base methods plus an onSuccess
 * overload that carries a ServiceCallback.
 */
package com.seltarix.mPoseInterface.callback;

import java.util.HashMap;

public interface QueryICKkeyInfoCallBack extends CallbackBaseInferface {
	/**
	 * 查询公钥时返回结果
	 */
	public void onSuccess(HashMap<String, String> returnCodeHashMap);

	/**
	 * 结束，如果出错，则调用此方法
	 */
	public void onError(int returnCode, int errorCode, String errorMsg);
	
	public void onProcess(int process, String errorMsg);
	
	public void onSuccess(ServiceCallback serviceCallback, HashMap<String, String> returnCodeHashMap);

}
