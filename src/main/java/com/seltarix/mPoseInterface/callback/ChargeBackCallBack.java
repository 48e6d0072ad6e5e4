/*
 * Listener passed to chargeBack; besides the base methods, it adds an onSuccess overload that also
 * receives a ServiceCallback along with the result map.
 */
package com.seltarix.mPoseInterface.callback;

import java.util.HashMap;

public interface ChargeBackCallBack extends CallbackBaseInferface {
	/**
	 * 返回值中如果含有HashMapKey.CHARGEBACKINFO字段,则从中获取冲正包
	 */
	public void onSuccess(HashMap<String, String> returnCodeHashMap);

	/**
	 * 结束，如果出错，则调用此方法
	 */
	public void onError(int returnCode, int errorCode, String errorMsg);

	public void onProcess(int process, String info);

	public void onSuccess (ServiceCallback serviceCallback, HashMap<String, String> returnCodeHashMap);
}
