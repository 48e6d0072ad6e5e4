package com.seltarix.mPoseInterface.callback;

import java.util.HashMap;

/**
 * 回调函数的方式实现一些操作
 */
public interface CallbackBaseInferface {

	/**
	 * 返回值中如果含有HashMapKey.CHARGEBACKINFO字段,则从中获取冲正包 调用方法成功，需要从参数中获取返回值
	 * 
	 * @param returnParmHashMap
	 *            返回参数
	 */
	public void onSuccess(HashMap<String, String> returnParmHashMap);

	/**
	 * 结束，如果出错，则调用此方法
	 * 
	 * @param returnCode
	 *            返回值
	 * @param errorCode
	 *            错误码
	 * @param errorMsg
	 *            错误信息
	 */
	public void onError(int returnCode, int errorCode, String errorMsg);

	/**
	 * 中间过程回调函数
	 * 
	 * @param process
	 *            进度
	 * @param errorMsg
	 *            异常信息
	 */
	public void onProcess(int process, String errorMsg);
}
