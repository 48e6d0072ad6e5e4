package com.seltarix.mPoseInterface;

import com.seltarix.mPoseInterface.callback.ChargeBackCallBack;
import com.seltarix.mPoseInterface.callback.ConnectCallback;
import com.seltarix.mPoseInterface.callback.ConsumeCallback;
import com.seltarix.mPoseInterface.callback.ConsumeCancleCallback;
import com.seltarix.mPoseInterface.callback.DownAIDCallBack;
import com.seltarix.mPoseInterface.callback.DownkeyInfoCallBack;
import com.seltarix.mPoseInterface.callback.GetInformationCallback;
import com.seltarix.mPoseInterface.callback.LoginCallback;
import com.seltarix.mPoseInterface.callback.MainAccountBalanceCallback;
import com.seltarix.mPoseInterface.callback.QueryICAIDInfoCallBack;
import com.seltarix.mPoseInterface.callback.QueryICKkeyInfoCallBack;
import com.seltarix.mPoseInterface.callback.UpdateFirmwareCallback;
import com.seltarix.mPoseInterface.callback.UpdateMainKeyCallback;
import com.seltarix.mPoseInterface.callback.UpdateWorkKeyCallback;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Entry point for the card-reader device. Most operations return void and report their outcome
 * only through the callback they are given. isConnected, isSignIn, clearChargebackInfo,
 * checkFirmware and getSDKVersion answer directly. Some callbacks add an onSuccess overload that
 * carries a ServiceCallback, used for steps that need a server exchange: those for Login,
 * MainAccountBalance, Consume, ConsumeCancelTran, the work and main key updates, the IC key and
 * AID queries and downloads, and chargeBack. UpdateFirmware and getInformation callbacks have no
 * such overload. The connection methods use ConnectCallback, which has no result map and no
 * progress method. Consume takes the amount as a String.
 */
public interface LanZhou_mPosInterface {

	/**
	 * 连接蓝牙设备
	 * 
	 * @param connectType
	 *            连接类型
	 * @param ContextObject
	 *            蓝牙地址
	 * @param connectCallback
	 *            连接蓝牙回调函数
	 */
	public void connect(int connectType, String ContextObject,
					ConnectCallback connectCallback);

	/**
	 * 断开连接蓝牙设备
	 * 
	 * @param connectCallback
	 *            回调函数
	 */
	public void disConnectBth(ConnectCallback connectCallback);

	/**
	 * 蓝牙设备的连接状态
	 * 
	 * @return 连接结果
	 */
	public boolean isConnected();

	/**
	 * 执行签到流程
	 *
	 * @param loginCallback
	 *            回调函数
	 *
	 */
	public void Login(LoginCallback loginCallback);

	/**
	 * 主账户余额查询
	 * 
	 * @param mainAccountBalanceCallback
	 *            回调函数
	 * 
	 */
	public void MainAccountBalance(
					MainAccountBalanceCallback mainAccountBalanceCallback);

	/**
	 * 执行消费交易
	 * 
	 * @param amount
	 *            交易金额
	 * @param consumeCallback
	 *            回调函数
	 * 
	 */
	public void Consume(String amount, ConsumeCallback consumeCallback);

	/**
	 * 执行撤销交易
	 * 
	 * @param consumeCancel
	 *            原交易信息
	 * @param consumeCancleCallback
	 *            回调函数
	 * 
	 */
	public void ConsumeCancelTran(HashMap<String, String> consumeCancel,
					ConsumeCancleCallback consumeCancleCallback);

	/**
	 * 更新固件函数
	 * 
	 * @param file
	 *            固件文件的输入流
	 * @param updateFirmwareCallback
	 *            结果回调函数
	 * 
	 */
	public void UpdateFirmware(InputStream file,
					UpdateFirmwareCallback updateFirmwareCallback);

	/**
	 * 获取蓝牙设备信息
	 * 
	 * @param info
	 *            设备信息回调
	 */
	public void getInformation(GetInformationCallback info);

	/**
	 * 更新蓝牙设备工作密钥
	 * 
	 * @param updateWorkKeyCallback
	 *            结果回调函数
	 */
	public void updateWorkKey(UpdateWorkKeyCallback updateWorkKeyCallback);

	/**
	 * 更新蓝牙设备主密钥
	 * 
	 * @param updateMainKeyCallback
	 *            结果回调函数
	 */
	public void updateMainKey(UpdateMainKeyCallback updateMainKeyCallback);

	/**
	 * 扫描蓝牙设备并连接
	 * 
	 * @param addr
	 *            蓝牙地址或名称
	 * @param connectCallback
	 *            回调函数
	 */
	public void scanAndConnect(int flag,String addr, ConnectCallback connectCallback);

	/**
	 * 清除冲正信息
	 * 
	 * @return 是否清除成功
	 */
	public boolean clearChargebackInfo();

	/**
	 * 获取当前签到状态
	 * 
	 * @return 是否已签到
	 */
	public boolean isSignIn();

	/**
	 * 查询终端IC卡公钥信息
	 */
	public void queryICKeyInfo(QueryICKkeyInfoCallBack queryICKkeyInfoCallBack);

	/**
	 * 下载IC卡公钥
	 */
	public void downLoadICKey(DownkeyInfoCallBack downkeyInfoCallBack,
					int i);

	/**
	 * 查询终端AID参数信息
	 */
	public void queryICAIDInfo(QueryICAIDInfoCallBack queryICKkeyInfoCallBack);

	/**
	 * 下载AID参数
	 */
	public void downLoadICAID(DownAIDCallBack downAIDCallBack, int i);

	/**
	 * 冲正
	 */
	public void chargeBack(ChargeBackCallBack chargeBackCallBack);

	/**
	 * 终止连接蓝牙进程
	 */
	public void end();

	// 获取SDK版本号
	public String getSDKVersion();

	/**
	 * 检查固件文件
	 * 
	 * @param file
	 *            固件文件
	 * @param deviceFirmwareVersion
	 *            设备当前固件版本
	 * @return 检查结果
	 */
	public boolean checkFirmware(File file, String deviceFirmwareVersion);
}
