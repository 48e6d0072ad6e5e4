/*
 * Redeclares the three CallbackBaseInferface methods unchanged, with no ServiceCallback overload,
 * so results arrive only through onSuccess, onError and onProcess.
 */
package com.seltarix.mPoseInterface.callback;

import java.util.HashMap;

public interface BalanceTranCallback extends CallbackBaseInferface {

	/**
	 * 返回值中如果含有HashMapKey.CHARGEBACKINFO字段,则从中获取冲正包
	 */
	public void onSuccess(HashMap<String, String> returnParmHashMap);

	/**
	 * 结束，如果出错，则调用此方法
	 */
	public void onError(int returnCode, int errorCode, String errorMsg);

	/**
	 * 中间过程回调函数
	 * 
	 */
	public void onProcess(int process, String errorMsg);
}
