/*
 * Listener for connect, scanAndConnect and disConnectBth; its onError reports a single code.
 */
package com.seltarix.mPoseInterface.callback;

/**
 * 蓝牙设备连接，断开 等回调函数
 */
public interface ConnectCallback {

	/**
	 * 连接成功
	 */
	public void onConnectSuc();

	/**
	 * 断开连接成功
	 */
	public void onDisConnectSuc();

	public void onError(int code, String errorMsg);

}
