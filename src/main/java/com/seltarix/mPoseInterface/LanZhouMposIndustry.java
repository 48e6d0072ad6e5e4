package com.seltarix.mPoseInterface;

import com.seltarix.mPoseInterface.callback.DownkeyInfoCallBack;
import com.seltarix.mPoseInterface.callback.ImportDeviceZMK;

/**
 * Each import reports its outcome only through its callback, since every method returns void. The
 * ZMK import uses its own ImportDeviceZMK callback and takes an extra level argument.
 */
public interface LanZhouMposIndustry {

	/**
	 * 下载设备信息
	 * 
	 * @param deviceInfo
	 *            设备信息
	 * @param downkeyInfoCallBack
	 *            下载结果回调
	 */
	public void importDeviceInfo(String deviceInfo,
			DownkeyInfoCallBack downkeyInfoCallBack);

	/**
	 * 下载设备ZMK密钥
	 * 
	 * @param zmk
	 *            ZMK密钥
	 * @param importDeviceZMK
	 *            下载结果回调
	 */
	public void importDeviceZMK(String zmk, int level,
			ImportDeviceZMK importDeviceZMK);

	/**
	 * 下载商户信息
	 * 
	 * @param sellerInfo
	 *            商户信息
	 * @param downkeyInfoCallBack
	 *            下载结果回调
	 */
	public void importSellerInfo(String sellerInfo,
			DownkeyInfoCallBack downkeyInfoCallBack);
}
