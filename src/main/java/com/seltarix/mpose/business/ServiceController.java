/*
 * Drives a payment terminal through multi-step flows: sign-in, consume with its cancel and
 * reversal, balance query, electronic cash, work-key and main-key updates, IC key and AID sync,
 * and chunked firmware download. A start method sets transAction, the caller's callback and
 * flowStep 0, and execFlow then runs that flow's action for the current step. Terminal commands
 * are posted to a private HandlerThread. Their replies arrive in MyReurnResultInfterface or
 * MPOSController callbacks, and each success calls gotoNextStep, which increments flowStep through
 * mHandler. Steps that need the server hand a map to the caller and resume when the matching
 * continue method is called.
 */
package com.seltarix.mpose.business;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.asp.sha1;
import com.seltarix.base.MposBaseLanZhou;
import com.seltarix.mPoseInterface.CallBackInstance;
import com.seltarix.mPoseInterface.Mpos_ErrCode;
import com.seltarix.mpose.bean.ICAIDInfo;
import com.seltarix.mpose.bean.ICKeyInfo;
import com.seltarix.mpose.bean.MposActiveDev;
import com.seltarix.mpose.bean.MposDownLoadAppBean;
import com.seltarix.mpose.bean.MposPBOCAuth;
import com.seltarix.mpose.bean.MposReader;
import com.seltarix.mpose.bean.MposUpdateRushJustInfo;
import com.seltarix.mpose.bean.QpbocParameterBean;
import com.seltarix.mpose.mac.DesEncrypt;
import com.seltarix.mpose.utils.HashMapUtils;
import com.seltarix.mpose.utils.ICParamsInfoUtils;
import com.seltarix.mpose.utils.MacDataUtils;
import com.seltarix.mpose.utils.ProjectInfo;
import com.seltarix.utils.PreferenceUtils;
import com.seltarix.utils.PubUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 终端控制类 用于来控制整体交易流程及次序
 */
public class ServiceController implements Mpos_ErrCode, CallBackInstance {

    public static String terminalCode = "";
    public static String traderCode = "";
    /**
     * Taken from the top stack frame while the class is being initialized, which is this class's
     * static initializer, so it holds the fully qualified class name without spelling it out.
     */
    private static String CLASS_NAME = new Exception().getStackTrace()[0]
            .getClassName();
    // tag name
    private String TAG = "<" + CLASS_NAME + ">";
    // 终端设备实例
    private MposBaseLanZhou mMpos;
    /**
     * Every start method replaces this, so only the most recent caller gets results. All steps of
     * a flow, including the firmware path, report through whichever callback was set last.
     */
    private ServiceControllerCallBack callback;

    // 通讯参数类型值
    private final int ACTIVATEDEV = 1;
    /**
     * These values double as mHandler message codes. DOWNLOADAPP drives firmware packets,
     * DELETEKEY and DELETEAID move the delete loops, and SIGNIN shares the download branch. They
     * must stay distinct from 900, the code gotoNextStep sends.
     */
    private final int SIGNIN = 2;
    private final int DOWNLOADAPP = 3;
    private final int DELETEKEY = 4;
    private final int DELETEAID = 5;
    /**
     * Static, so every instance shares it. The consume, consume cancel and balance start methods
     * reset it, and step 5 of consume and consume cancel reads it to decide whether a second
     * authorization round follows.
     */
    private static boolean isPBOCAuth = false;
    /**
     * Created without a Looper argument, so it binds to the thread that constructs this
     * controller, and that thread must have a Looper. Queuing step advances here means the next
     * step starts after the terminal callback that triggered it has returned, not inside it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Every gotoNextStep lands here. The counter moves first, so the flow method that
                // execFlow picks by transAction sees the new step.
                case 900:
                    flowStep++;
                    execFlow();
                    break;
                case 2:
                    gotoNextStep();
                    // 无 break，继续执行 case DOWNLOADAPP
                case DOWNLOADAPP:
                    // downDataStep runs from 1 to totalStep and moves on by one with each accepted
                    // terminal reply. When the reply to the final step arrives, downDataStep
                    // already equals totalStep, so the connection is closed and success code 28 is
                    // reported.
                    if (downDataStep < totalStep) {
                        downDataStep++;
                        execFirmware();
                    } else {
                        mMpos.disConnect();
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("describe", "固件更新成功");

                        callback.onSuccess(28, map);
                    }
                    break;
                // deleteStep indexes the matching delete list. Each message moves it on before
                // deleteKeyList or deleteAIDList looks at the entry.
                case DELETEKEY:
                    deleteStep++;
                    deleteKeyList();
                    break;
                case DELETEAID:
                    deleteStep++;
                    deleteAIDList();
                    break;
            }
        }

    };
    /**
     * Filled by the continue methods from the server reply and read by checkRunnable. macData is
     * the text the MAC covers, and mac is the reply's field128.
     */
    private String macData;
    private String mac;
    /**
     * Picks the flow method in execFlow. It also changes the behaviour of shared helpers such as
     * calculate, checkMac, saveInfo and the verify-MAC reply handling.
     */
    private TransAction transAction;

    // 总流程步骤
    private int flowStep;
    // 交易流程关键参数存储Hashmap
    private HashMap<String, String> tradeparamsMap = null;
    private String amount;
    // 返回的余额
    private String yueString;

    /**
     * Backs threadHandler. Terminal commands posted there run one at a time in post order, off the
     * thread that owns mHandler.
     */
    private HandlerThread mythread = null;
    private Handler threadHandler = null;

    /**
     * LoginContinue fills this from the sign-in reply, and checkQpboc and the sign-in flow push it
     * to the terminal.
     */
    private QpbocParameterBean mQpbocParameterBean;
    private String timeString;
    /**
     * Set by verifyDevInfo on every getDevInfo result. calculate, saveInfo and the continue
     * methods read its card type, so a flow must pass a getDevInfo step before them.
     */
    private TradeOutputParams mTradeOutputParams;
    private MPOSController mposController;
    private ServerResult mServerResult = new ServerResult();
    private int iTradNumber = 0;
    private long startTime;
    /**
     * Holds the first server reply of a consume or consume cancel whose field55 carried
     * second-authorization data. createPBOCAuthMap later builds the write-card notice from it.
     */
    private HashMap<String, String> serviceAuthMap;

    // 固件更新下载步骤
    private int downDataStep = 1;
    // 一次下载的长度1024
    private int oneDownLen = 1024;
    // 当次下载的数据
    private byte[] nowDownData;
    // 下载次数总步骤
    private int totalStep;
    /**
     * updatebyte is the whole firmware image and downDatatotalSize its length. offset is the index
     * of the next unsent byte and advances by one chunk per data step.
     */
    private byte[] updatebyte;
    private int downDatatotalSize;
    private int offset;
    /**
     * totalStep divided by 100, so dividing a step number by it gives a percentage. With 5 steps
     * it is 0.05, and step 2 maps to 40.
     */
    private float needProcess;
    /**
     * The last percentage sent with progress code 207, kept so the same percentage is not reported
     * twice.
     */
    private int nowSendStep = 0;
    private HashMap<String, String> mserviceData;
    private String pbocAuthStr = "";
    /**
     * Entries parsed from the IC key query reply. needDownKeyList starts as this same list object
     * and is replaced when verifyICKey handles tag 4.
     */
    private List<String> ickeyinfoList;
    private List<String> needDownKeyList;
    /**
     * The field48 reply of a key or AID download after ICParamsInfoUtils conversion.
     * updateICKeyInfo or updateICAID sends it as bytes with tag 2.
     */
    private String serviceICInfo;
    /**
     * One-based index into needDownKeyList chosen by the caller; verifyDevInfo reads entry
     * ICKeyIndex - 1. iCAIDIndex plays the same role for needDownaidList.
     */
    private int ICKeyIndex;
    private int iCAIDIndex;
    private List<String> icAIDList;
    private List<String> needDownaidList;
    /**
     * Position within needDeleteKeyList or needDeleteAIDList, moved on by DELETEKEY and DELETEAID
     * messages.
     */
    private int deleteStep;
    private List<String> needDeleteKeyList;
    private List<String> needDeleteAIDList;
    // 主密钥认证前置步骤返回的参数1
    private String updateMainKeyParam1;
    // 主密钥认证前置步骤返回的参数2
    private String updateMainKeyParam2;

    // 构造函数
    public ServiceController(MposBaseLanZhou mMposSDK) {
        // The same terminal instance is shared with MPOSController. That class runs the
        // device-info and card-read commands, while this class issues the rest directly.
        mMpos = mMposSDK;
        mposController = new MPOSController(mMposSDK);
        mQpbocParameterBean = new QpbocParameterBean(MposBaseLanZhou.HBcontext);

        // The thread must be started before getLooper is called, which is why start comes before
        // threadHandler is created.
        mythread = new HandlerThread("ServiceController");
        mythread.start();
        threadHandler = new Handler(mythread.getLooper());
    }

    /**
     * Posted by checkMac. It asks the terminal to verify the server's MAC over macData, and the
     * result returns as CALLBACK_VERIFY_MAC. A null macData fails at once with error 8 and no
     * command is sent.
     */
    Runnable checkRunnable = new Runnable() {

        @Override
        public void run() {
            if (macData == null) {
                callback.onError(8, 8, "MAC校验失败");
                return;
            }
            // The reply MAC is padded with eight '0' characters, so an 8-character field128
            // becomes 16 characters. macData is passed through StringToHex before it is sent.
            mMpos.verifyMAC(0, 0, "0000000000000000", mac + "00000000", PubUtils
                    .StringToHex(macData));
        }
    };

    /**
     * Posted by secondPbocCheck, so the terminal session is ended on the worker thread while the
     * flow goes on to build the write-card notice.
     */
    Runnable endRunnable = new Runnable() {

        @Override
        public void run() {
            endTrans();
        }
    };

    /**
     * 对外提供更新工作密钥接口
     */
    public void startUpdateWorkKey(ServiceControllerCallBack CallBack) {
        // Work-key flow. At step 0 verifyDevInfo returns a login map with code 39. The caller then
        // calls updateWorkKeyContinue, and the terminal's reply to the key write moves to step 1
        // and success code 6.
        transAction = TransAction.updateWorkKey;
        // 传入界面的回调对象
        callback = CallBack;
        // 流程步骤归零
        flowStep = 0;
        execFlow();
    }

    /**
     * Downloads one AID found by the query flow. index is one-based and must lie between 1 and the
     * list size, and the list must come from an earlier startqueryICAIDInfo.
     */
    public void startdownLoadAID(ServiceControllerCallBack CallBack,
                                 int index) {
        iCAIDIndex = index;
        transAction = TransAction.downLoadAID;
        callback = CallBack;
        flowStep = 0;

        // Index 0 passes this check. The list lookup in verifyDevInfo then throws, and its catch
        // reports error 39.
        if (needDownaidList == null || needDownaidList.size() == 0 || index > needDownaidList.size()) {
            callback.onError(17, 36, "需要下载的IC卡公钥信息不存在");
            return;
        } else {
            execFlow();
        }
    }

    /**
     * Resumes the AID download with the server reply. field48 is turned into the TLV string that
     * step 2 writes. An empty field48 ends the flow with error 37 and no further step.
     */
    public void startdownLoadAIDContinue(HashMap<String, String> data,
                                         int process) {

        serviceICInfo = data.get("field48");
        if (TextUtils.isEmpty(serviceICInfo)) {

            callback.onError(1, 37, "后台返回的公钥信息为空");
        } else {

            serviceICInfo = ICParamsInfoUtils
                    .getICkeyStr(serviceICInfo);
            LogManagerMiddWare.MiddAndTransD(TAG, "参数下载转换之后的tlv数据Field48==========" + serviceICInfo);

            gotoNextStep();
        }

    }

    /**
     * Step 0 builds the request for the chosen AID. Step 1 has the terminal MAC it and returns it
     * with code 7, and the continue call stores the reply. Step 2 writes it with updateAID tag 2,
     * and any later step reports code 52.
     */
    private void execdownLoadAIDFlow() {
        if (flowStep == 0) {
            getDevInfo();
        } else if (flowStep == 1) {
            calculate(tradeparamsMap);
        } else if (flowStep == 2) {

            updateICAID(2);
        } else {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("describe", "IC卡参数更新成功");
            callback.onSuccess(52, data);

        }
    }

    /**
     * AID query flow. It fills needDownaidList, which startdownLoadAID needs before it can run.
     */
    public void startqueryICAIDInfo(ServiceControllerCallBack CallBack) {
        transAction = TransAction.queryICAIDInfo;
        callback = CallBack;
        flowStep = 0;
        execFlow();
    }

    /**
     * Called with the server reply to the code 7 request. A null map, an empty field48 or a null
     * parsed list each end the flow with error 53.
     */
    public void startqueryICAIDInfoContinue(HashMap<String, String> data,
                                            int process) {
        if (data == null) {
            callback.onError(1, 53, "IC参数查询返回参数出错");
            return;
        } else {
            String field48 = data.get("field48");
            if (TextUtils.isEmpty(field48)) {
                callback.onError(1, 53, "IC参数查询返回参数出错");
                return;
            } else {

                LogManagerMiddWare.MiddAndTransD(TAG, "IC卡AID查询后台返回filed48===" + field48);
                icAIDList = ICParamsInfoUtils.getICAIDList(field48);
                if (icAIDList == null) {
                    callback.onError(1, 53, "IC参数查询返回参数出错");
                    return;
                }
                // Only the first entry holding that TLV text, compared in upper case, is dropped.
                // The break right after remove stops the for-each before its iterator touches the
                // changed list again, which would otherwise throw ConcurrentModificationException.
                for (String str : icAIDList) {

                    String strTemp = str.toUpperCase();
                    if (strTemp.contains("9F0608A000000333010106")) {
                        icAIDList.remove(str);
                        break;
                    }

                }
                gotoNextStep();

            }
        }

    }

    /**
     * Steps 0 and 1 build and MAC the query. Step 2 adopts the parsed list as the download list,
     * and step 3 sends updateAID tag 1 and waits for verifyICAID. Step 4 reports code 52 with
     * NeedDownCount set to the list size.
     */
    private void execqueryICAIDFlow() {
        if (flowStep == 0) {
            getDevInfo();
        } else if (flowStep == 1) {
            calculate(tradeparamsMap);
        } else if (flowStep == 2) {

            // Assigns the same list object, not a copy. verifyICAID tag 4 may replace it with the
            // result of contrastAIDList before step 4 counts it.
            needDownaidList = icAIDList;
            gotoNextStep();

        } else if (flowStep == 3) {
            deleteICAID();
        } else if (flowStep == 4) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("describe", "IC卡参数查询成功");
            data.put("NeedDownCount", needDownaidList.size() + "");
            LogManagerMiddWare.MiddAndTransD(TAG, "需要下载的AID条数====" + needDownaidList.size());
            callback.onSuccess(52, data);

        }
    }

    /**
     * Only tags 2 and 3 fill str: tag 2 sends the stored download TLV, and tag 3 the delete string
     * built from needDeleteAIDList. Any other tag, such as 1 from deleteICAID, builds the payload
     * from str's initial value. The listener is registered first so the CALLBACK_UPDATE_AID reply
     * reaches verifyICAID.
     */
    private void updateICAID(int tag) {
        setMposBaseCallBack();
        String str = "";
        switch (tag) {
            case 2:
                str = serviceICInfo;
                break;
            case 3:
                str = ICParamsInfoUtils
                        .getDeleteAIDString(needDeleteAIDList);
                break;
        }

        final byte[] parames = PubUtils.StrToHex(str);
        threadHandler.post(new Runnable() {

            @Override
            public void run() {

                mMpos.updateAID(tag, parames);
            }
        });

    }

    private void deleteICAID() {

        updateICAID(1);

    }

    /**
     * Sends the entry at deleteStep with updateAID tag 3. Once deleteStep equals the list size
     * minus one, it advances the flow instead of sending.
     */
    private void deleteAIDList() {
        if (deleteStep == needDeleteAIDList.size() - 1) {
            gotoNextStep();
        } else {
            String icKeyString = needDeleteAIDList.get(deleteStep);
            final byte[] parames = PubUtils.StrToHex(icKeyString);
            threadHandler.post(new Runnable() {

                @Override
                public void run() {
                    mMpos.updateAID(3, parames);
                }
            });
        }
    }


    /**
     * Handles every CALLBACK_UPDATE_AID reply. Tags 1 to 3 only advance the flow, while tag 4
     * first compares the queried list with the terminal's information.
     */
    public void verifyICAID(ICAIDInfo info) {
        switch (info.getTag()) {
            case 1:
                gotoNextStep();
                break;
            case 2:
                gotoNextStep();
                break;
            case 3:
                gotoNextStep();
                break;
            case 4:
                // A fresh list is passed to contrastAIDList, which may fill it with entries to
                // delete. Its return value becomes the download list counted at step 4.
                needDeleteAIDList = new ArrayList<String>();

                needDownaidList = ICParamsInfoUtils
                        .contrastAIDList(icAIDList, needDeleteAIDList, info);
                gotoNextStep();
                break;
        }
    }

    /**
     * 下载IC卡公钥
     */
    public void startdownLoadICKey(ServiceControllerCallBack CallBack,
                                   int index) {

        // Same contract as startdownLoadAID, for IC public keys. index is one-based and
        // needDownKeyList must come from startqueryICKeyInfo. A null or empty list, or an index
        // past its size, ends with error 37.
        ICKeyIndex = index;
        transAction = TransAction.downLoadICKey;
        callback = CallBack;
        flowStep = 0;

        if (needDownKeyList == null || needDownKeyList.size() == 0 || index > needDownKeyList.size()) {
            callback.onError(17, 37, "需要下载的IC卡公钥信息不存在");
            return;
        } else {
            execFlow();
        }

    }

    /**
     * Stores the server's field48, after conversion, as the key TLV for step 2. An empty value
     * ends the flow with error 37.
     */
    public void startdownLoadICKeyContinue(HashMap<String, String> data,
                                           int process) {

        serviceICInfo = data.get("field48");
        if (TextUtils.isEmpty(serviceICInfo)) {

            callback.onError(1, 37, "后台返回的公钥信息为空");
        } else {
            serviceICInfo = ICParamsInfoUtils.getICkeyStr(serviceICInfo);
            LogManagerMiddWare.MiddAndTransD(TAG, "转换之后的tlv数据Field48==========" + serviceICInfo);

            gotoNextStep();
        }

    }

    /**
     * Steps 0 and 1 build and MAC the request for entry ICKeyIndex. Step 2 writes the reply with
     * updatePublicKey tag 2 and waits for CALLBACK_UPDATE_PUBLIC_KEY, and the next step reports
     * code 52.
     */
    private void execdownICKeyFlow() {
        if (flowStep == 0) {
            getDevInfo();
        } else if (flowStep == 1) {
            calculate(tradeparamsMap);
        } else if (flowStep == 2) {

            updateICKeyInfo(2);
        } else {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("describe", "IC卡公钥更新成功");
            callback.onSuccess(52, data);

        }
    }

    /**
     * Key query flow. It fills needDownKeyList for startdownLoadICKey.
     */
    public void startqueryICKeyInfo(ServiceControllerCallBack CallBack) {
        transAction = TransAction.queryICKeyInfo;
        callback = CallBack;
        flowStep = 0;
        execFlow();
    }

    /**
     * A null map, an empty field48 or a null parsed list ends the flow with error 52. Otherwise
     * the parsed list is kept for step 2.
     */
    public void startqueryICKeyInfoContinue(HashMap<String, String> data,
                                            int process) {
        if (data == null) {
            callback.onError(1, 52, "IC公钥查询返回参数出错");
            return;
        } else {
            String field48 = data.get("field48");
            if (TextUtils.isEmpty(field48)) {
                callback.onError(1, 52, "IC公钥查询返回参数出错");
                return;
            } else {

                LogManagerMiddWare.MiddAndTransD(TAG, "IC卡公钥查询后台返回参数 field48==========" + field48);

                ickeyinfoList = ICParamsInfoUtils.getICKeyInfoList(field48);
                if (ickeyinfoList == null) {
                    callback.onError(1, 52, "IC公钥查询返回参数出错");
                    return;
                }
                gotoNextStep();

            }
        }

    }

    /**
     * Mirrors the AID query. Step 2 adopts the parsed list, step 3 sends updatePublicKey tag 1,
     * and step 4 reports code 52 with NeedDownCount.
     */
    private void execQueryICKeyInfoFlow() {
        if (flowStep == 0) {
            getDevInfo();
        } else if (flowStep == 1) {
            calculate(tradeparamsMap);
        } else if (flowStep == 2) {
            needDownKeyList = ickeyinfoList;
            gotoNextStep();

        } else if (flowStep == 3) {
            deleteICKey();
        } else if (flowStep == 4) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("describe", "IC卡公钥查询成功");
            data.put("NeedDownCount", needDownKeyList.size() + "");
            LogManagerMiddWare.MiddAndTransD(TAG, "IC卡公钥需要下载的条数=====" + needDownKeyList.size());
            callback.onSuccess(52, data);

        }
    }

    private void deleteICKey() {
        updateICKeyInfo(1);
    }

    /**
     * Same loop as deleteAIDList, but each entry goes out with updatePublicKey tag 3.
     */
    private void deleteKeyList() {
        if (deleteStep == needDeleteKeyList.size() - 1) {
            gotoNextStep();
        } else {
            String icKeyString = needDeleteKeyList.get(deleteStep);
            final byte[] parames = PubUtils.StrToHex(icKeyString);
            threadHandler.post(new Runnable() {

                @Override
                public void run() {
                    mMpos.updatePublicKey(3, parames);
                }
            });
        }
    }


    /**
     * Tag 2 sends the stored key TLV and tag 3 the delete string from needDeleteKeyList; other
     * tags use str's initial value. The terminal's reply is routed to verifyICKey.
     */
    private void updateICKeyInfo(int tag) {
        setMposBaseCallBack();
        String str = "";
        switch (tag) {
            case 2:
                str = serviceICInfo;
                break;
            case 3:
                str = ICParamsInfoUtils
                        .getDeleteKeyString(needDeleteKeyList);
                break;
        }

        final byte[] parames = PubUtils.StrToHex(str);
        threadHandler.post(new Runnable() {

            @Override
            public void run() {

                mMpos.updatePublicKey(tag, parames);
            }
        });

    }

    /**
     * Handles each CALLBACK_UPDATE_PUBLIC_KEY reply. Tags 1 to 3 only advance, while tag 4
     * recomputes the download and delete lists first.
     */
    public void verifyICKey(ICKeyInfo keyInfo) {
        switch (keyInfo.getTag()) {
            case 1:
                gotoNextStep();
                break;
            case 2:
                gotoNextStep();
                break;
            case 3:
                gotoNextStep();
                break;
            case 4:
                // needDeleteKeyList starts empty and is passed in for contrastKeyList to fill. The
                // returned list replaces needDownKeyList.
                needDeleteKeyList = new ArrayList<String>();
                needDownKeyList = ICParamsInfoUtils.contrastKeyList(
                        ickeyinfoList, needDeleteKeyList, keyInfo);
                gotoNextStep();
                break;
        }
    }

    /**
     * Main-key flow in five steps: device info, activation command 00, device info again, command
     * 01 with the server's two values, then command 02 with the key from the server. Each
     * activation reply goes back to the caller with code 41.
     */
    public void startUpdateMainKey(ServiceControllerCallBack CallBack) {
        setMposBaseCallBack();
        transAction = TransAction.updateMainKey;
        callback = CallBack;
        flowStep = 0;
        execFlow();
    }

    private void execupdateMainKeyFlow() {
        if (flowStep == 0) {
            getDevInfo();
        } else if (flowStep == 1) {
            updateMainKey(1);
        } else if (flowStep == 2) {
            // Reads device info again after updateMainKeyContinue has stored the first server
            // reply, so mTradeOutputParams is refreshed before command 01.
            getDevInfo();
        } else if (flowStep == 3) {
            updateMainKey(2);
        } else if (flowStep == 4) {
            updateMainKey(3);
        }
    }

    /**
     * Runs on the worker thread. Step 1 sends 00 with no data, and steps 2 and 3 send 01 and 02
     * with the two parameters set by the continue methods. Any other step sends nothing.
     */
    private void updateMainKey(final int step) {
        setMposBaseCallBack();
        threadHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (step) {
                    case 1:
                        mMpos.newActivateDev("00", null, null);
                        break;
                    case 2:
                        mMpos.newActivateDev("01", updateMainKeyParam1, updateMainKeyParam2);
                        break;
                    case 3:
                        mMpos.newActivateDev("02", updateMainKeyParam1, updateMainKeyParam2);
                        break;

                    default:
                        break;
                }

            }
        });

    }

    /**
     * 签到接口
     */
    public void startActivate(ServiceControllerCallBack CallBacks) {
        // Sign-in flow. Step 0 returns a login map with code 39, and LoginContinue stores the
        // server time and contactless parameters. Step 1 pushes them to the terminal, and step 2
        // reports code 5.
        transAction = TransAction.initial;
        callback = CallBacks;
        flowStep = 0;
        execFlow();
    }

    /**
     * 设备密钥认证后台返回参数 1:认证数据 2:下发主密钥
     */
    public void updateMainKeyContinue(HashMap<String, String> data,
                                      int showProcess) {
        // showProcess 1 splits field61 into two 16-character halves: characters 0 to 15 and 16 to
        // 31 of a 32-character value. showProcess 2 takes field41 and MAINKEY. A null or shorter
        // field61 throws and is reported as error 48.
        try {
            if (showProcess == 1) {
                String str = data.get("field61");
                LogManagerMiddWare.MiddAndTransD(TAG, "设备秘钥认证后台返回数据field61=====" + str);
                updateMainKeyParam1 = str.substring(0, 16);
                updateMainKeyParam2 = str.substring(16, 32);

            } else if (showProcess == 2) {
                String TMK = data.get("MAINKEY");
                String str = data.get("field41");
                updateMainKeyParam1 = str;
                updateMainKeyParam2 = TMK;
            }
            gotoNextStep();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(1, 48, "参数错误");
        }

    }

    /**
     * Variant for the UnionPay key exchange. showProcess 1 takes RN2 and RN2ENCRYPT, and
     * showProcess 2 clears the first parameter and takes MAINKEY. Any other value advances with
     * the parameters unchanged.
     */
    public void updateMainKeyContinueUnionPay(HashMap<String, String> data,
                                              int showProcess) {

        if (showProcess == 1) {
            updateMainKeyParam1 = data.get("RN2");
            updateMainKeyParam2 = data.get("RN2ENCRYPT");

        } else if (showProcess == 2) {
            String TMK = data.get("MAINKEY");
            updateMainKeyParam1 = "";
            updateMainKeyParam2 = TMK;

        }
        gotoNextStep();

    }

    /**
     * 更新工作密钥后台返回数据
     */

    public void updateWorkKeyContinue(HashMap<String, String> data,
                                      int showProcess) {
        // Each of pik, mak and tdk must be exactly 48 characters. The first 32 are used as the key
        // text, and the last 16 are passed as the following argument of newUpdateWorkKey. Anything
        // else ends with error 49 and nothing is written.
        final String pik = data.get("pik");
        final String mak = data.get("mak");
        final String tdk = data.get("tdk");
        if (TextUtils.isEmpty(pik) || TextUtils.isEmpty(mak)
                || TextUtils.isEmpty(tdk) || pik.length() != 48 || mak.length() != 48
                || tdk.length() != 48) {
            callback.onError(16, 49, "工作秘钥长度错误");
            return;
        }
        // Decryption, preference writes and the terminal command all run on the worker thread. The
        // CALLBACK_NEW_UPDATE_WORKKEY reply moves the flow to step 1.
        threadHandler.post(new Runnable() {

            @Override
            public void run() {
                updataWorkKey(pik, mak, tdk);
            }
        });

    }

    private void execupdateWorkKeyFlow() {
        if (flowStep == 0) {
            getDevInfo();
        } else if (flowStep == 1) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("describe", "更新工作密钥成功");
            callback.onSuccess(6, data);
        }
    }

    /**
     * The terminal takes a 14-character time. A null, empty or shorter value is replaced by a
     * fixed 14-digit time, so the command is still sent, and the CALLBACK_SETTIME reply advances
     * the flow.
     */
    private void setTime(final String timeString) {
        setMposBaseCallBack();
        threadHandler.post(new Runnable() {

            @Override
            public void run() {

                String time = timeString;
                if (TextUtils.isEmpty(time) || time.length() < 14) {
                    time = "20160516225759";
                }
                mMpos.setTime(time);

            }
        });
    }

    /**
     * Only process 1 is accepted. ChannelDt and ChannelTm are joined into timeString, which must
     * be exactly 14 characters, for example an 8-digit date plus a 6-digit time. The contactless
     * bean must also parse the map, else the flow ends with error 56.
     */
    public void LoginContinue(HashMap<String, String> data, int i) {
        if (i == 1) {
            String date = data.get("ChannelDt");
            String time = data.get("ChannelTm");
            timeString = date + time;
            LogManagerMiddWare.MiddAndTransI(TAG, "timeString====================" + timeString + "======i===========" + i);
            if (timeString == null || timeString.length() != 14) {
                callback.onError(1, 5, "日期时间数据错误时间数据");
                return;
            }
            LogManagerMiddWare.MiddAndTransI(TAG, "update before bean===" + mQpbocParameterBean);
            if (!mQpbocParameterBean.resolveMap(data)) {
                callback.onError(1, 56, "非接参数错误");
                return;
            }
            gotoNextStep();
        } else {
            LogManagerMiddWare.MiddAndTransD(TAG, "回送数据参数process出错=====" + i);
            callback.onError(1, 5, "回送数据参数process出错");

        }

    }

    /**
     * The firmware path does not use flowStep or execFlow. downDataStep tracks it, and DOWNLOADAPP
     * messages from CALLBACK_DOWN replies drive it. The listener is registered once here, because
     * downFirmwareFlow posts each packet without registering again.
     */
    public void startUpdateFirmware(InputStream inputStream,
                                    ServiceControllerCallBack callBack) {
        setMposBaseCallBack();
        transAction = TransAction.updateFirmware;
        callback = callBack;
        downDataStep = 1;
        execupdateFirmwareFlow(inputStream);

    }

    /**
     * 余额查询
     */
    public void MainAccountBalance(ServiceControllerCallBack callBack) {
        // Balance flow: device info and a card read, then the request goes to the caller with code
        // 14 or 35. balanceContinue stores the reply, step 2 verifies its MAC, step 3 shows the
        // balance on the terminal, and step 4 reports code 8.
        isPBOCAuth = false;
        transAction = TransAction.balance;
        callback = callBack;
        flowStep = 0;
        execFlow();
    }

    /**
     * Keeps macData and field128 for checkRunnable and reads the balance from field54 starting at
     * index 28. A missing field or a too-short value throws and ends as error 8, as does any
     * process other than 1.
     */
    public void balanceContinue(HashMap<String, String> data, int i) {
        try {
            if (i == 1) {
                macData = MacDataUtils.getBalanceMacData(data, mTradeOutputParams.getCardType());
                LogManagerMiddWare.MiddAndTransD(TAG, "查询返回macData=====" + macData);

                mac = data.get("field128");
                LogManagerMiddWare.MiddAndTransD(TAG, "查询返回mac=====" + mac);

                String yuString = data.get("field54");
                yueString = yuString.substring(28);
                yueString = formatMoney(yueString);
                LogManagerMiddWare.MiddAndTransD(TAG, "查询余额为yueString=====" + yueString);

                gotoNextStep();
            } else {
                LogManagerMiddWare.MiddAndTransD(TAG, "回送数据参数process出错=====" + i);
                callback.onError(1, 8, "回送数据参数process出错");
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(1, 8, "回送数据参数process出错");
        }

    }

    /**
     * money is expected to be 12 digits in minor units. 000000012345 gives 12345, yuan 123 and fen
     * 45, so 123.45元; 000000012300 is a multiple of 100 and gives 123.00元. The fen digits come
     * from positions 10 and 11, so shorter input throws.
     */
    private String formatMoney(String money) {

        long monAmount = Long.valueOf(money);
        Long yuan = monAmount / 100;
        String fen = money.substring(10, 12);
        if (monAmount % 100 == 0) {
            money = new StringBuilder().append(yuan).append(".00").append("元")
                    .toString();
        } else {
            money = yuan + "." + fen + "元";
        }

        return money;
    }

    /**
     * 消费撤销
     */
    public void startConsumeCancelTran(HashMap<String, String> serviceData, ServiceControllerCallBack CallBack) {
        // Cancels a consume described by serviceData. field4 gives the amount used for the card
        // read, and the whole map feeds the request built in verifyTradeOutParam.
        isPBOCAuth = false;
        amount = serviceData.get("field4");
        mserviceData = serviceData;
        transAction = TransAction.consumeCancelTran;
        callback = CallBack;
        flowStep = 0;
        execFlow();
    }

    /**
     * Same shape as the consume flow, except that step 3 has the terminal compute the MAC before
     * the request goes to the caller with code 7. Steps 8 to 10 repeat this for the write-card
     * notice when second authorization is needed.
     */
    private void execconsumeCancelTranFlow() {
        if (flowStep == 0) {
            getDevInfo();
        } else if (flowStep == 1) {
            startDev();
        } else if (flowStep == 2) {
            saveInfo();
        } else if (flowStep == 3) {
            // At this step isPBOCAuth is still false from the start method, so calculate uses
            // getMacData. At step 8 it is true, and getAuthMacData is used instead.
            calculate(tradeparamsMap);
        } else if (flowStep == 4) {
            checkMac();
        } else if (flowStep == 5) {
            // Without issuer data the session ends here and code 8 is final. With it, device info
            // is read again and step 6 sends pbocAuthStr to the card.
            if (isPBOCAuth) {
                getDevInfo();
            } else {
                endTrans();
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("describe", "后台返回消费撤销报文验证成功");

                callback.onSuccess(8, data);
            }
        } else if (flowStep == 6) {

            execPBOCAuth(pbocAuthStr);

        } else if (flowStep == 7) {
            createPBOCAuthMap();
        } else if (flowStep == 8) {
            calculate(tradeparamsMap);
        } else if (flowStep == 9) {
            checkMac();
        } else if (flowStep == 10) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("describe", "后台返回消费撤销写卡通知报文验证成功");

            callback.onSuccess(8, data);
        }
    }

    /**
     * process 1 is the reply to the cancel request. For card type 1, a non-empty checkPBOCAuth
     * result on field55 keeps the reply and enables steps 6 to 10. process 2 is the write-card
     * notice reply. Any other value, or an exception, ends with error 8.
     */
    public void ConsumeCancelTranContinue(HashMap<String, String> data, int i) {
        try {
            if (i == 1) {
                int cardType = mTradeOutputParams.getCardType();
                if (cardType == 1) {
                    pbocAuthStr = MacDataUtils.checkPBOCAuth(data.get("field55"));
                    if (TextUtils.isEmpty(pbocAuthStr)) {
                        isPBOCAuth = false;
                    } else {
                        serviceAuthMap = data;
                        isPBOCAuth = true;
                    }
                } else {
                    isPBOCAuth = false;
                }
                macData = MacDataUtils.getConsumeCancleMacData(data, mTradeOutputParams.getCardType());
                LogManagerMiddWare.MiddAndTransD(TAG, "消费撤销返回macData=====" + macData);

                mac = data.get("field128");
                LogManagerMiddWare.MiddAndTransD(TAG, "消费撤销返回mac=====" + mac);

                gotoNextStep();
            } else if (i == 2) {
                macData = MacDataUtils.getPBOCAuthMacData(data, transAction);
                LogManagerMiddWare.MiddAndTransD(TAG, "二次授权查询返回macData=====" + macData);

                mac = data.get("field128");
                LogManagerMiddWare.MiddAndTransD(TAG, "二次授权查询返回mac=====" + mac);

                gotoNextStep();

            } else {
                LogManagerMiddWare.MiddAndTransD(TAG, "回送数据参数process出错=====" + i);
                callback.onError(1, 8, "回送数据参数process出错");
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(1, 8, "回送数据参数process出错");
        }

    }

    /**
     * 消费冲正
     */
    public void startChargeBack(ServiceControllerCallBack CallBack) {
        // Reversal flow. It reads the stored record with tag 02, builds and MACs the reversal
        // request, and waits for chargeBackContinue. It then verifies the reply MAC, sends the tag
        // 00 record command and ends the session.
        transAction = TransAction.chargeBack;
        callback = CallBack;
        flowStep = 0;
        execFlow();
    }

    /**
     * Always turns off second authorization and advances. The MAC text uses the card type from the
     * getDevInfo at step 0 of this flow.
     */
    public void chargeBackContinue(HashMap<String, String> data, int i) {
        isPBOCAuth = false;
        macData = MacDataUtils.getConsumeRecoveryMacData(data, mTradeOutputParams.getCardType());
        LogManagerMiddWare.MiddAndTransD(TAG, "消费冲正返回macData=====" + macData);

        mac = data.get("field128");
        LogManagerMiddWare.MiddAndTransD(TAG, "消费冲正返回mac=====" + mac);

        gotoNextStep();
    }

    private void execChargeBackFlow() {
        if (flowStep == 0) {
            getDevInfo();
        } else if (flowStep == 1) {

            // Tag 02 asks the terminal for the stored record, and verifyRushJust turns it into
            // tradeparamsMap.
            getLastTradeInfo("02", null);
        } else if (flowStep == 2) {
            calculate(tradeparamsMap);
        } else if (flowStep == 3) {
            checkMac();
        } else if (flowStep == 4) {
            endTrans();
            LogManagerMiddWare.MiddAndTransI(TAG, "execChargeBackFlow---->endTrans()");
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("describe", "后台返回消费撤销报文验证成功");

            callback.onSuccess(8, data);
        }
    }

    /**
     * 消费
     */
    public void startConsume(String amount, ServiceControllerCallBack callBack) {
        // Consume flow: device info, card read and checks, a stored record, then the request goes
        // to the caller with code 51. After the reply MAC is verified the record command with tag
        // 00 is sent. If the reply carries issuer data, a second authorization and a MAC-verified
        // write-card notice follow.
        isPBOCAuth = false;
        this.amount = amount;
        transAction = TransAction.consume;
        callback = callBack;
        flowStep = 0;
        execFlow();
    }

    /**
     * Takes raw TLV from the caller. With a map and process 1 it runs the two-argument
     * execPBOCAuth on tlvdata; a null map only advances, and a map with any other process does
     * nothing. macData and mac from the earlier reply are cleared first.
     */
    public void consumeContinue(HashMap<String, String> data, int i,
                                int process) {
        macData = "";
        mac = "";
        if (data != null) {
            String tlvdata = data.get("tlvdata");
            if (process == 1) {
                execPBOCAuth(1, tlvdata);
            }
        } else {
            gotoNextStep();
        }
    }

    /**
     * process 1 is the consume reply and process 2 the write-card notice reply, and both keep
     * macData and field128 for checkRunnable. Only card type 1 can turn on second authorization,
     * and only when checkPBOCAuth finds data in field55.
     */
    public void consumeContinue(HashMap<String, String> data, int i) {
        try {
            if (i == 1) {
                int cardType = mTradeOutputParams.getCardType();
                if (cardType == 1) {
                    pbocAuthStr = MacDataUtils.checkPBOCAuth(data.get("field55"));
                    if (TextUtils.isEmpty(pbocAuthStr)) {
                        isPBOCAuth = false;
                    } else {
                        serviceAuthMap = data;
                        isPBOCAuth = true;
                    }
                } else {
                    isPBOCAuth = false;
                }
                macData = MacDataUtils.getConsumeMacData(data, cardType);
                LogManagerMiddWare.MiddAndTransD(TAG, "查询返回macData=====" + macData);

                mac = data.get("field128");
                LogManagerMiddWare.MiddAndTransD(TAG, "查询返回mac=====" + mac);

                gotoNextStep();
            } else if (i == 2) {
                macData = MacDataUtils.getPBOCAuthMacData(data, transAction);
                LogManagerMiddWare.MiddAndTransD(TAG, "二次授权查询返回macData=====" + macData);

                mac = data.get("field128");
                LogManagerMiddWare.MiddAndTransD(TAG, "二次授权查询返回mac=====" + mac);

                gotoNextStep();

            } else {
                LogManagerMiddWare.MiddAndTransD(TAG, "回送数据参数process出错=====" + i);
                callback.onError(1, 8, "回送数据参数process出错");
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(1, 8, "回送数据参数process出错");
        }

    }

    /**
     * 电子现金
     */
    public void startElectronicCash(String amount,
                                    ServiceControllerCallBack callBack) {
        // Electronic cash flow: device info, a card read with ELECTRONICCASH, then the request
        // goes to the caller with code 51. checkMac takes its default branch, and step 5 reports
        // code 8 before ending the session.
        transAction = TransAction.electronicCash;
        this.amount = amount;
        callback = callBack;
        flowStep = 0;
        execFlow();

    }

    /**
     * Runs the current step of the flow named by transAction; initial is the sign-in flow.
     * updateFirmware has no branch, because firmware runs on the DOWNLOADAPP message path.
     */
    private void execFlow() {
        switch (transAction) {
            case initial:
                execInitialFlow();
                break;
            case consume:
                execConsumeFlow();
                break;
            case balance:
                execBalanceFlow();
                break;
            case electronicCash:
                execElectronicCashFlow();
                break;
            case updateWorkKey:
                execupdateWorkKeyFlow();
                break;
            case updateMainKey:
                execupdateMainKeyFlow();
                break;
            case consumeCancelTran:
                execconsumeCancelTranFlow();
                break;
            case queryICKeyInfo:
                execQueryICKeyInfoFlow();
                break;
            case downLoadICKey:
                execdownICKeyFlow();
                break;
            case queryICAIDInfo:
                execqueryICAIDFlow();
                break;
            case downLoadAID:
                execdownLoadAIDFlow();
                break;
            case chargeBack:
                execChargeBackFlow();
                break;
        }
    }


    private void execconsumeRushJustFlow() {

        if (flowStep == 0) {
            getDevInfo();
        } else if (flowStep == 1) {
            getLastTradeInfo("02", null);
        } else if (flowStep == 2) {
            calculate(tradeparamsMap);
        } else if (flowStep == 3) {
            checkMac();
        } else if (flowStep == 4) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("describe", "后台返回消费撤销报文验证成功");

            callback.onSuccess(8, data);
        }

    }

    /**
     * Picks the MAC input for the current flow from hashMap, then asks the terminal to compute it.
     * The reply reaches verifyCalculate, which adds field128 and returns the map to the caller
     * with code 7.
     */
    private void calculate(HashMap<String, String> hashMap) {
        setMposBaseCallBack();
        int cardType = mTradeOutputParams.getCardType();
        String data = "";
        switch (transAction) {
            case consume:
            case balance:
                data = HashMapUtils.getAuthMacData(hashMap, transAction);
                break;
            case consumeCancelTran:
                if (isPBOCAuth) {
                    data = HashMapUtils.getAuthMacData(hashMap, transAction);
                } else {
                    data = HashMapUtils.getMacData(hashMap, cardType);
                }
                break;
            case queryICKeyInfo:
            case downLoadICKey:
            case queryICAIDInfo:
            case downLoadAID:
                data = HashMapUtils.getQueryICMacData(hashMap);
                break;
            case chargeBack:
                data = HashMapUtils.getRushJustMacData(hashMap);
                break;
        }
        final String tempData = data;
        threadHandler.post(new Runnable() {

            @Override
            public void run() {

                mMpos.calculateMac("00", "00", "0000000000000000", tempData);
            }
        });

    }

    /**
     * Tag 02 reads the stored record and tag 01 writes data to it. The same command with tag 00 is
     * sent by removeRushJustInfo. Every reply goes to verifyRushJust.
     */
    private void getLastTradeInfo(final String tag, final String data) {
        setMposBaseCallBack();
        threadHandler.post(new Runnable() {

            @Override
            public void run() {

                if ("02".equals(tag)) {
                    mMpos.updateRushJustInfo(tag, null);
                } else if ("01".equals(tag)) {
                    mMpos.updateRushJustInfo(tag, data);
                }

            }
        });

    }

    /**
     * Called when a firmware reply is rejected, so the image and counters do not carry over.
     * downDataStep is reset by startUpdateFirmware instead.
     */
    private void clearDownloadData() {
        downDatatotalSize = 0;
        nowDownData = null;
        totalStep = 0;
        updatebyte = null;
        offset = 0;
    }

    /**
     * Reads the whole image, then counts steps: one start step, one step per 1024-byte chunk, and
     * one finish step. For 2500 bytes, 2500 % 1024 is 452, giving 3 chunks and totalStep 5. For
     * exactly 2048 bytes there are 2 chunks and totalStep is 4.
     */
    private void execupdateFirmwareFlow(InputStream inputStream) {

        updatebyte = getUpdateByte(inputStream);
        if (updatebyte == null) {
            callback.onError(1, 28, "参数错误");
            return;
        }
        offset = 0;
        downDatatotalSize = updatebyte.length;
        LogManagerMiddWare.MiddAndTransD(TAG, "downDatatotalSize=========" + downDatatotalSize);

        int temp = downDatatotalSize % oneDownLen;

        if (temp == 0) {
            totalStep = downDatatotalSize / oneDownLen;
        } else {
            totalStep = downDatatotalSize / oneDownLen + 1;
        }
        totalStep = totalStep + 2;

        needProcess = totalStep / 100f;

        LogManagerMiddWare.MiddAndTransD(TAG, "totalStep=========" + totalStep);

        execFirmware();

    }

    /**
     * Sends the packet for downDataStep. Step 1 announces the total size with flag 1, and step
     * totalStep finishes with flag 3. Each step in between sends a 1024-byte chunk with flag 2,
     * except the one just before totalStep, which carries whatever remains.
     */
    private void execFirmware() {
        LogManagerMiddWare.MiddAndTransD(TAG, "offset=========" + offset);

        // step equals downDataStep * 100 / totalStep, rounded. With totalStep 5, step 3 gives 60,
        // and progress code 207 is sent only if the last report was a different number.
        double num = downDataStep % needProcess;
        float step = downDataStep / needProcess;
        int showProess = Math.round(step);
        if (num < 1) {
            if (nowSendStep != showProess) {
                nowSendStep = showProess;
                callback.onProcess(207, nowSendStep + "");
            }
        }

        if (downDataStep == 1) {
            downFirmwareFlow(1, downDatatotalSize, 0, null);

        } else if (downDataStep == totalStep) {
            downFirmwareFlow(3, downDatatotalSize, 0, null);

        } else {
            int tempOffset = 0;
            // For 2500 bytes and totalStep 5 this is step 4. offset is 2048 and the packet has 452
            // bytes, after which offset equals the total size.
            if (downDataStep == totalStep - 1) {
                nowDownData = new byte[downDatatotalSize - offset];
                System.arraycopy(updatebyte, offset, nowDownData, 0,
                        downDatatotalSize - offset);
                LogManagerMiddWare.MiddAndTransD(TAG, "最后一包  buffer len=" + nowDownData.length);
                // The packet goes out with the offset it starts at, while the field moves past it
                // for the next step.
                tempOffset = offset;
                offset = downDatatotalSize;

            } else {

                nowDownData = new byte[oneDownLen];
                System.arraycopy(updatebyte, offset, nowDownData, 0,
                        oneDownLen);
                tempOffset = offset;
                offset = offset + oneDownLen;

            }
            downFirmwareFlow(2, downDatatotalSize, tempOffset, nowDownData);

        }

    }

    /**
     * The arguments are captured as finals, so the posted task sends this step's values even after
     * offset and nowDownData move on.
     */
    private void downFirmwareFlow(final int flag, final int totalSize,
                                  final int offset, final byte[] data) {

        threadHandler.post(new Runnable() {

            @Override
            public void run() {
                mMpos.firmwareDownLoad(flag, totalSize, offset, data);
            }
        });

    }

    /**
     * Returns every byte of the stream, or null if reading fails. The stream is closed in every
     * case, so callers must not reuse it.
     */
    private byte[] getUpdateByte(InputStream inputStream) {
        byte[] tempbuffer = null;
        byte[] buffer = new byte[1024];
        try {
            int len = 0, currentRead = 0;
            tempbuffer = new byte[inputStream.available()];
            while ((currentRead = inputStream.read(buffer)) != -1) {
                // available() may be less than the whole stream: grow to what has come
                if (len + currentRead > tempbuffer.length) {
                    // Example: if available() returned 0 and the first read brings 1024 bytes, the
                    // buffer grows to max(1024, 0), which is 1024. Later growth at least doubles
                    // it.
                    tempbuffer = Arrays.copyOf(tempbuffer, Math.max(len + currentRead, 2 * tempbuffer.length));
                }
                System.arraycopy(buffer, 0, tempbuffer, len, currentRead);
                len += currentRead;
            }
            // Trims spare capacity, so the array length equals the bytes read and can serve as the
            // firmware size.
            tempbuffer = Arrays.copyOf(tempbuffer, len);
        } catch (Exception e) {
            e.printStackTrace();
            tempbuffer = null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tempbuffer;
    }

    /**
     * Step 1 pushes the contactless parameters only when MposBaseLanZhou.isQpboc is set. If that
     * push fails, error 56 carries the bean's response code and the time is not set.
     */
    private void execInitialFlow() {
        if (flowStep == 0) {
            getDevInfo();

        } else if (flowStep == 1) {
            if (MposBaseLanZhou.isQpboc) {
                if (mMpos.updateQpbocParameter(mQpbocParameterBean)) {
                    setTime(timeString);
                } else {

                    callback.onError(mQpbocParameterBean.getResponseCode(), 56, "更新非接参数失败");

                }
            } else {
                setTime(timeString);
            }

        } else if (flowStep == 2) {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("describe", "签到成功");
            callback.onSuccess(5, hashMap);
        }

    }

    /**
     * Only consume, balance, consume cancel and charge-back ask the terminal to verify the server
     * MAC. Any other transaction, such as electronic cash, reports progress 8 and moves on without
     * a terminal check.
     */
    private void checkMac() {
        setMposBaseCallBack();
        switch (transAction) {
            case consume:
                threadHandler.post(checkRunnable);
                break;
            case balance:
                threadHandler.post(checkRunnable);
                break;
            case consumeCancelTran:
                threadHandler.post(checkRunnable);
                break;
            case chargeBack:
                threadHandler.post(checkRunnable);
                break;
            default:
                callback.onProcess(8, "MAC验证成功");
                gotoNextStep();
                break;
        }

    }

    /**
     * Runs on the worker thread. The first 32 characters of mak and pik are decrypted with a fixed
     * key and saved as MAKKEY and PIKKEY. tdk is saved as TDKKEY: in the Lanzhou project it is
     * decrypted with the XOR of mak and pik, in the UnionPay project with the fixed key.
     */
    private void updataWorkKey(final String pik, final String mak,
                               final String tdk) {

        callback.onProcess(6, "正在更新工作密钥，请稍候");


        callback.onProcess(100, "工作密钥 第一条tdk===" + tdk);

        callback.onProcess(100, "工作密钥 第二条mak===" + mak);

        callback.onProcess(100, "工作密钥 第三条pik===" + pik);
        if (ProjectInfo.PROJECT_LANZHOU) {
            PreferenceUtils.setPrefString(MposBaseLanZhou.HBcontext, "81818181818181818181818181818182", "81818181818181818181818181818182");
        } else if (ProjectInfo.PROJECT_UNIONPAY) {
            PreferenceUtils.setPrefString(MposBaseLanZhou.HBcontext, "81818181818181818181818181818182", "81818181818181818181818181818182");

        }


        DesEncrypt des = new DesEncrypt();
        String resultString = des.Des3EncryptOrDecyrpt(mak.substring(0, 32),
                "81818181818181818181818181818182", false);

        LogManagerMiddWare.MiddAndTransD(TAG, "后台返回的mak解密完成");

        PreferenceUtils.setPrefString(MposBaseLanZhou.HBcontext, "MAKKEY", resultString);


        String pinresultString = des.Des3EncryptOrDecyrpt(pik.substring(0, 32),
                "81818181818181818181818181818182", false);

        LogManagerMiddWare.MiddAndTransD(TAG, "后台返回的pik解密完成");

        PreferenceUtils.setPrefString(MposBaseLanZhou.HBcontext, "PIKKEY", pinresultString);

        // If neither project flag is set, TDKKEY is not written, while the terminal command below
        // is still sent.
        if (ProjectInfo.PROJECT_LANZHOU) {
            String encodeTdkKeyString = getKey(mak.substring(0, 32),
                    pik.substring(0, 32));
            String tdkresultString = des.Des3EncryptOrDecyrpt(tdk.substring(0, 32), encodeTdkKeyString, false);

            LogManagerMiddWare.MiddAndTransD(TAG, "后台返回的tdk解密完成");

            PreferenceUtils.setPrefString(MposBaseLanZhou.HBcontext, "TDKKEY", tdkresultString);
        } else if (ProjectInfo.PROJECT_UNIONPAY) {
            String tdkresultString = des.Des3EncryptOrDecyrpt(tdk.substring(0, 32), "81818181818181818181818181818182", false);

            LogManagerMiddWare.MiddAndTransD(TAG, "后台返回的tdk解密完成");

            PreferenceUtils.setPrefString(MposBaseLanZhou.HBcontext, "TDKKEY", tdkresultString);
        }

        threadHandler.post(new Runnable() {


            @Override
            public void run() {
                setMposBaseCallBack();
                // Each key goes as its first 32 characters followed by the remaining 16. The
                // CALLBACK_NEW_UPDATE_WORKKEY reply advances to the success step.
                mMpos.newUpdateWorkKey(0, 0, tdk.substring(0, 32), tdk.substring(32), 0, mak.substring(0, 32), mak.substring(32), 0, pik.substring(0, 32), pik.substring(32));

            }
        });
    }

    /**
     * XORs two 32-character hex strings byte by byte; for example 0x12 ^ 0x34 gives 0x26. Argument
     * order does not change the result, so the call that passes mak first gets the same key. Any
     * other length returns null.
     */
    private String getKey(String pik, String mak) {

        if (pik.length() != 32 || mak.length() != 32) {
            LogManagerMiddWare.MiddAndTransD(TAG, "PIK 和mak的长度不对");

            return null;
        }
        byte[] bytePik = PubUtils.StrToHex(pik);
        byte[] byteMak = PubUtils.StrToHex(mak);
        byte[] bytekey = new byte[bytePik.length];
        for (int i = 0; i < byteMak.length; i++) {
            int temp = bytePik[i] ^ byteMak[i];
            byte temp1 = (byte) temp;
            bytekey[i] = temp1;
        }
        return PubUtils.ByteArrayToHex(bytekey);
    }


    /**
     * Skipped once isCheckQpboc is set, and this method sets it true whatever the outcome. isQpboc
     * records whether the push succeeded, which later picks QpbocMark and the sign-in step 1
     * branch.
     */
    private void checkQpboc() {
        LogManagerMiddWare.MiddAndTransI(TAG, "checkQpboc   isCheckQpboc===" + MposBaseLanZhou.isCheckQpboc);

        if (!MposBaseLanZhou.isCheckQpboc) {
            if (mMpos.updateQpbocParameter(mQpbocParameterBean)) {
                // 给标识变量赋值
                MposBaseLanZhou.isCheckQpboc = true;

                MposBaseLanZhou.isQpboc = true;
            } else {
                MposBaseLanZhou.isCheckQpboc = true;
                // 给标识变量赋值
                MposBaseLanZhou.isQpboc = false;

            }
        }
    }

    /**
     * No MposBaseLanZhou listener is registered here, because MPOSController reports through its
     * own callback. Errors pass through unchanged. On success, if the activation status is 01, the
     * contactless check runs first, then verifyDevInfo.
     */
    private void getDevInfo() {
        callback.onProcess(1, "正在获取设备信息，请稍后");


        threadHandler.post(new Runnable() {

            @Override
            public void run() {

                mposController.getMPOSInfo(new MPOSController.MPOSControllerCallback() {

                    @Override
                    public void onProgress(int i, int commandType, String message) {

                        callback.onProcess(commandType, message);
                    }

                    @Override
                    public void onError(int i, int commandType, String message) {
                        callback.onError(i, commandType, message);
                    }

                    @Override
                    public void onSuccess(int i, TradeOutputParams tradeOutputParams) {
                        String activeCode = tradeOutputParams.getCustomInfo()
                                .getActiviteStatus();
                        if ("01".equals(activeCode)) {
                            checkQpboc();
                        }
                        verifyDevInfo(tradeOutputParams);
                    }
                });
            }
        });

    }

    private void execBalanceFlow() {
        if (flowStep == 0) {
            getDevInfo();
        } else if (flowStep == 1) {
            startDev();

        } else if (flowStep == 2) {
            // Verifies the reply MAC stored by balanceContinue. For balance, the verify reply
            // takes the default branch in onResult and advances at once.
            checkMac();
        } else if (flowStep == 3) {

            // The Callback_NEW_DISPLAY_DATA reply moves the flow to step 4.
            displayBalance();

        } else if (flowStep == 4) {

            HashMap<String, String> data = new HashMap<String, String>();
            data.put("describe", "后台返回余额查询报文验证成功");
            callback.onSuccess(8, data);
        }
    }

    /**
     * Shows the formatted balance, such as 123.45元, under the label 余额, with the third parameter
     * null and a timeout argument of 5.
     */
    private void displayBalance() {
        displayData("余额", yueString, null, 5);
    }

    private void displayData(final String params1, final String params2,
                             final String params3, final int timeout) {
        threadHandler.post(new Runnable() {

            @Override
            public void run() {

                mMpos.disPlayData(params1, params2, params3, timeout);
            }
        });

    }

    private void execConsumeFlow() {
        if (flowStep == 0) {
            getDevInfo();

        } else if (flowStep == 1) {
            startDev();

        } else if (flowStep == 2) {

            // Writes a record to the terminal before the request is sent, so startChargeBack can
            // later read it with tag 02. The tag 00 command is sent only after the reply MAC
            // verifies.
            saveInfo();

        } else if (flowStep == 3) {

            // The flow pauses here until the caller sends the request and calls consumeContinue
            // with process 1.
            callData();
        } else if (flowStep == 4) {
            // A verified MAC posts removeRushJustInfo. That command's reply advances to step 5
            // through verifyRushJust.
            checkMac();

        } else if (flowStep == 5) {
            if (isPBOCAuth) {
                getDevInfo();
            } else {
                endTrans();
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("describe", "后台返回消费报文验证成功");

                callback.onSuccess(8, data);

            }
        } else if (flowStep == 6) {
            execPBOCAuth(pbocAuthStr);
        } else if (flowStep == 7) {
            createPBOCAuthMap();
        } else if (flowStep == 8) {
            calculate(tradeparamsMap);
        } else if (flowStep == 9) {
            checkMac();
        } else if (flowStep == 10) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("describe", "后台返回消费写卡通知报文验证成功");

            callback.onSuccess(8, data);
        }
    }

    /**
     * Builds the write-card notice into tradeparamsMap from the kept server reply and the
     * second-authorization result. Failure ends the flow with error 9.
     */
    private void createPBOCAuthMap() {
        if (HashMapUtils.createPBOCAuthMap(serviceAuthMap, tradeparamsMap, mTradeOutputParams, transAction))
            gotoNextStep();
        else {
            callback.onError(7, 9, "写卡通知执行错误");
        }
    }

    /**
     * Single-argument form used at step 6. It sends pbocAuthStr through the worker thread, and the
     * reply arrives as CALLBACK_SECOND_AUTHORIZE.
     */
    private void execPBOCAuth(final String str) {

        setMposBaseCallBack();
        LogManagerMiddWare.MiddAndTransD(TAG, "二次授权TLV数据====="
                + str);
        final byte[] tlvData = PubUtils.StrToHex(str);
        threadHandler.post(new Runnable() {

            @Override
            public void run() {
                mMpos.secondAuthorize(tlvData);
            }
        });
    }

    /**
     * TRADETYPE records whether the stored record came from a consume or a consume cancel, which
     * verifyRushJust reads back during a charge-back. An empty save string ends the flow with
     * error 51.
     */
    private void saveInfo() {

        String tradeType = null;
        switch (transAction) {
            case consume:
                tradeType = "consume";
                break;
            case consumeCancelTran:
                tradeType = "consumeCancel";
                break;
        }
        tradeparamsMap.put("TRADETYPE", tradeType);
        String saveDataString = HashMapUtils.getSavadata(tradeparamsMap, mTradeOutputParams.getCardType());

        if (TextUtils.isEmpty(saveDataString)) {
            callback.onError(3, 51, "存储交易信息失败");
            return;
        }
        LogManagerMiddWare.MiddAndTransD(TAG, "存储的交易信息为saveDataString=================="
                + saveDataString);

        getLastTradeInfo("01", saveDataString);
    }

    private void execElectronicCashFlow() {
        if (flowStep == 0) {
            getDevInfo();
        } else if (flowStep == 1) {
            startDev();
        } else if (flowStep == 2) {
            LogManagerMiddWare.MiddAndTransD(TAG, "flowStep == 2");
            // Step 2 has no action in this flow and advances at once. Consume uses this step to
            // store its record.
            gotoNextStep();
        } else if (flowStep == 3) {
            LogManagerMiddWare.MiddAndTransD(TAG, "flowStep == 3");
            callData();
        } else if (flowStep == 4) {
            LogManagerMiddWare.MiddAndTransD(TAG, "flowStep == 4");
            // electronicCash is not one of checkMac's verified transactions, so this step only
            // reports progress and advances.
            checkMac();
        } else if (flowStep == 5) {
            LogManagerMiddWare.MiddAndTransD(TAG, "flowStep == 5");
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("describe", "后台返回消费报文验证成功");
            callback.onSuccess(8, data);
            endTrans();
        }

    }

    /**
     * Some flows call this directly, others reach it through endRunnable on the worker thread. The
     * CALLBACK_END reply only logs.
     */
    private void endTrans() {
        setMposBaseCallBack();
        startTime = System.currentTimeMillis();
        mMpos.End(0);
    }

    /**
     * Fills the card-read request per transaction. Consume uses the label 收款 with the amount,
     * balance sends FFFFFFFFFFFF instead of an amount, electronic cash switches transType and
     * clears showData, and consume cancel takes field4 from the service data. Results come back
     * through MPOSController.
     */
    private void startDev() {
        callback.onProcess(3, "正在等待读卡，请稍候...");

        MPOSController.TransType transType = MPOSController.TransType.NORMAL;
        String name = "";
        String data_amount = this.amount;
        String data = "";
        String showData = "313233343536D6D0CEC4D0D5C3FB";
        String pinData = "";
        switch (transAction) {
            case consume:
                name = "收款";
                break;
            case balance:
                name = "余额查询";
                data_amount = "FFFFFFFFFFFF";
                break;
            case electronicCash:
                name = "电子现金";
                data_amount = this.amount;
                transType = MPOSController.TransType.ELECTRONICCASH;
                showData = "";
                break;
            case consumeCancelTran:
                name = "消费撤销";
                data_amount = mserviceData.get("field4");
                break;
        }
        mposController.startTrade(transType, (byte) 0, data_amount, name, data, showData, pinData, new MPOSController.MPOSControllerCallback() {

                    @Override
                    public void onProgress(int i, int commandType, String message) {
                        callback.onProcess(commandType, message);
                    }

                    @Override
                    public void onError(int i, int commandType, String message) {
                        LogManagerMiddWare.MiddAndTransI(TAG, "mposController.startTrade callback error--->errorCode=="
                                + i + "   CommandType==" + commandType);

                        callback.onError(i, commandType, message);

                    }

                    @Override
                    public void onSuccess(int i, TradeOutputParams tradeOutputParams) {
                        LogManagerMiddWare.MiddAndTransD(TAG, "mposController.startTrade callback sucess");

                        String string = "";
                        String tempString = "";
                        callback.onProcess(i, "读卡信息完成");

                        // For consume, tradeCheck and then pinBlockCheck must both return null,
                        // and the first non-null message ends the flow with error 1. Other
                        // transactions go straight to verifyTradeOutParam.
                        switch (transAction) {
                            case consume:
                                string = CheckPosParamUtil.tradeCheck(tradeOutputParams);
                                tempString = CheckPosParamUtil.pinBlockCheck(tradeOutputParams);
                                if (string != null) {
                                    callback.onError(1, i, string);
                                    return;
                                } else if (tempString != null) {
                                    callback.onError(1, i, tempString);
                                    return;
                                } else {

                                    verifyTradeOutParam(tradeOutputParams);
                                }
                                break;
                            case balance:
                                verifyTradeOutParam(tradeOutputParams);
                                break;
                            case electronicCash:
                                verifyTradeOutParam(tradeOutputParams);
                                break;
                            case consumeCancelTran:
                                verifyTradeOutParam(tradeOutputParams);
                                break;
                        }
                    }
                }
        );

    }

    /**
     * Keeps only the first 8 characters of the terminal's MAC, upper-cased, as field128;
     * 1a2b3c4d5e6f7788 becomes 1A2B3C4D. The map then goes to the caller with code 7.
     */
    public void verifyCalculate(String data) {
        LogManagerMiddWare.MiddAndTransD(TAG, "计算mac结果==========" + data);

        tradeparamsMap.put("field128", data.substring(0, 8).toUpperCase());
        callback.onSuccess(7, tradeparamsMap);

    }

    /**
     * Tag 02 turns the stored record into the reversal request, passing the TRADETYPE that
     * saveInfo stored to the builder; only consume and consumeCancel advance. Tags 01 and 00 only
     * advance the flow.
     */
    public void verifyRushJust(MposUpdateRushJustInfo info) {
        HashMap<String, String> map = null;
        String tag = info.getTag();
        if ("02".equals(tag)) {


            map = HashMapUtils.getRushJustInfo(info);
            if (map == null) {
                callback.onError(1, 51, "冲正信息读取失败");
                return;
            }
            chargeBackType = map.get("TRADETYPE");
            switch (chargeBackType) {
                case "consume":
                    tradeparamsMap = HashMapUtils.getChargeBackMap(map, mTradeOutputParams, chargeBackType);
                    gotoNextStep();
                    break;
                case "consumeCancel":

                    tradeparamsMap = HashMapUtils.getChargeBackMap(map, mTradeOutputParams, chargeBackType);
                    gotoNextStep();
                    break;
            }
        } else if ("01".equals(tag)) {
            gotoNextStep();
        } else if ("00".equals(tag)) {
            gotoNextStep();
        }


    }

    /**
     * TRADETYPE of the record read during the current charge-back.
     */
    private String chargeBackType;

    /**
     * Copies the terminal's activation data into mTradeOutputParams first, so the map for tags 00
     * and 01 reflects this reply. Tag 02 returns only a description. Every tag is reported with
     * code 41, and an unknown tag sends a null map.
     */
    public void verifyMainKeyInfo(MposActiveDev activeDev) {
        mTradeOutputParams.getMainKeyData(activeDev);
        String tag = activeDev.getTag();
        HashMap<String, String> map = null;
        switch (tag) {
            case "00":
                map = HashMapUtils.getUpdateMainHashMap(mTradeOutputParams);
                break;
            case "01":
                map = HashMapUtils.getUpdateMainHashMap(mTradeOutputParams);
                break;
            case "02":

                map = new HashMap<String, String>();
                map.put("describe", "主秘钥更新成功");
                break;
        }
        callback.onSuccess(41, map);

    }

    private void callData() {
        callback.onSuccess(51, tradeparamsMap);
    }

    /**
     * Merges the card data into mTradeOutputParams and sets the amount. Balance does not advance:
     * it returns the request with code 14 for card type 0 or 35 otherwise, and waits for
     * balanceContinue. The other flows advance after building tradeparamsMap, and consume cancel
     * also uses the service data.
     */
    protected void verifyTradeOutParam(TradeOutputParams params) {
        mTradeOutputParams.getConsumeData(params);
        mTradeOutputParams.setAmount(amount);
        int cardType = params.getCardType();
        int sucessCode = 0;
        switch (cardType) {
            case 0:
                sucessCode = 14;
                break;
            default:
                sucessCode = 35;
                break;
        }
        switch (transAction) {
            case consume:
                tradeparamsMap = HashMapUtils.getConsumeHashMap(null, mTradeOutputParams, cardType, transAction);
                gotoNextStep();
                break;
            case balance:
                tradeparamsMap = HashMapUtils.getConsumeHashMap(null, mTradeOutputParams, cardType, transAction);
                callback.onSuccess(sucessCode, tradeparamsMap);
                break;
            case electronicCash:
                tradeparamsMap = HashMapUtils.getConsumeHashMap(null, mTradeOutputParams,
                        cardType, transAction);
                gotoNextStep();
                break;
            case consumeCancelTran:
                tradeparamsMap = HashMapUtils.getConsumeHashMap(mserviceData, mTradeOutputParams, cardType, transAction);
                gotoNextStep();
                break;
            default:
                break;
        }
    }

    /**
     * 验证设备返回参数
     */
    private void verifyDevInfo(TradeOutputParams tradeOutputParams) {
        // Stores the device info that later steps read. Depending on the flow it returns a map to
        // the caller (sign-in and work key, code 39), builds an IC query or download request and
        // advances, or simply advances. Map-building errors end with error 39.
        mTradeOutputParams = tradeOutputParams;
        switch (transAction) {
            case initial:
                try {
                    HashMap<String, String> loginmap = HashMapUtils.getLoginHashMap(tradeOutputParams, false);
                    String ispbocCode = "00";

                    if (MposBaseLanZhou.isQpboc) {
                        ispbocCode = "01";
                    }
                    loginmap.put("QpbocMark", ispbocCode);
                    callback.onSuccess(39, loginmap);
                } catch (Exception e) {
                    callback.onError(3, 39, "读取设备参数出错");
                    e.printStackTrace();
                }

                break;
            case consume:
                gotoNextStep();
                break;
            case electronicCash:
                gotoNextStep();
                break;
            case balance:
                gotoNextStep();
                break;
            case updateWorkKey:
                try {
                    HashMap<String, String> logininfo = HashMapUtils.getLoginHashMap(tradeOutputParams, true);
                    callback.onSuccess(39, logininfo);
                } catch (Exception e) {
                    callback.onError(3, 39, "读取设备参数出错");
                    e.printStackTrace();
                }
                break;
            case updateMainKey:
                gotoNextStep();
                break;
            case consumeCancelTran:
                gotoNextStep();
                break;
            case queryICKeyInfo:
                try {
                    tradeparamsMap = HashMapUtils.getQueryICHashMap(
                            tradeOutputParams, TransAction.queryICKeyInfo);
                    gotoNextStep();
                } catch (Exception e) {
                    callback.onError(3, 39, "读取设备参数出错");
                    e.printStackTrace();
                }
                break;
            case downLoadICKey:
                try {
                    // ICKeyIndex is one-based, so index 1 reads the first entry. Index 0 throws
                    // here and the catch reports it.
                    String mmString = needDownKeyList.get(ICKeyIndex - 1);
                    tradeparamsMap = HashMapUtils.getdownLoadICHashMap(mmString,
                            tradeOutputParams, TransAction.downLoadICKey);
                    gotoNextStep();
                } catch (Exception e) {
                    callback.onError(3, 39, "读取设备参数出错");
                    e.printStackTrace();
                }
                break;
            case queryICAIDInfo:
                try {
                    tradeparamsMap = HashMapUtils.getQueryICHashMap(
                            tradeOutputParams, TransAction.queryICAIDInfo);
                    gotoNextStep();
                } catch (Exception e) {
                    callback.onError(3, 39, "读取设备参数出错");
                    e.printStackTrace();
                }
                break;
            case downLoadAID:
                try {
                    String mmString = needDownaidList.get(iCAIDIndex - 1);
                    tradeparamsMap = HashMapUtils.getdownLoadICHashMap(mmString,
                            tradeOutputParams, TransAction.downLoadAID);
                    gotoNextStep();
                } catch (Exception e) {
                    callback.onError(3, 39, "读取设备参数出错");
                    e.printStackTrace();
                }
                break;
            case chargeBack:
                gotoNextStep();
                break;
        }
    }

    /**
     * Two-argument form used by consumeContinue. Card types other than 1 and 3 skip second
     * authorization and advance. Otherwise the TLV bytes are sent from a new thread, and the reply
     * arrives as CALLBACK_SECOND_AUTHORIZE.
     */
    private void execPBOCAuth(int i, final String tlvDataStr) {
        setMposBaseCallBack();
        LogManagerMiddWare.MiddAndTransD(TAG, "二次授权执行 (mTradeOutputParams.getCardType()="
                + mTradeOutputParams.getCardType());
        if (mTradeOutputParams.getCardType() != 1 && mTradeOutputParams.getCardType() != 3) {
            gotoNextStep();
            return;
        }
        final byte[] tlvData = PubUtils.StrToHex(tlvDataStr);
        new Thread(new Runnable() {

            @Override
            public void run() {
                mMpos.secondAuthorize(tlvData);
            }
        }).start();
    }

    /**
     * Ends the terminal session on the worker thread, keeps the authorization result for
     * createPBOCAuthMap and advances.
     */
    public void secondPbocCheck(MposPBOCAuth auth) {
        threadHandler.post(endRunnable);
        mTradeOutputParams.getPBOCAuthData(auth);
        gotoNextStep();
    }


    /**
     * Start methods reset flowStep to 0; after that it moves only through this message, so steps
     * never run on the thread that delivered the reply.
     */
    private void gotoNextStep() {

        mHandler.sendEmptyMessage(900);

    }

    /**
     * Public entry for advancing the firmware path. CALLBACK_DOWN calls it after each accepted
     * packet.
     */
    public void gotoNextDownStep() {
        mHandler.sendEmptyMessage(DOWNLOADAPP);
    }

    /**
     * Installs a new listener before a terminal command, so replies from MposBaseLanZhou reach
     * this controller's onResult.
     */
    private void setMposBaseCallBack() {
        mMpos.setReurnResultInfterface(new MyReurnResultInfterface());
    }

    /**
     * Routes every terminal reply to the step logic by command type. A non-zero error code goes to
     * the caller with an empty message, and any exception thrown while handling becomes error 3
     * for that command type.
     */
    class MyReurnResultInfterface implements MposBaseLanZhou.ReurnResultInfterface {
        @Override
        public void onResult(MposReader reader) {

            try {
                int CommandType = reader.getCommandType();
                int errCode = reader.getErrorCode();
                if (errCode != 0) {
                    callback.onError(errCode, CommandType, "");
                    return;
                }

                // 按设备返回的指令类型处理
                switch (CommandType) {
                    case CALLBACK_SETTIME:
                        gotoNextStep();
                        break;
                    case CALLBACK_UPDATE_WORK_PIN:
                        gotoNextStep();
                        break;
                    // 计算MAC
                    case CALLBACK_CALCULATE_MAC: {
                        String macCode = reader.getMacCode();
                        LogManagerMiddWare.MiddAndTransD(TAG, "计算mac返回码====" + macCode);

                        // The MAC status arrives as hex text and is converted with HexToAscci
                        // before the comparison with 00. Anything else ends with error 7.
                        macCode = PubUtils.HexToAscci(macCode);
                        if ("00".equals(macCode))
                            verifyCalculate(reader.getMacResult());
                        else
                            callback.onError(1, 7, "mac计算失败");
                        break;
                    }
                    // 校验MAC
                    case CALLBACK_VERIFY_MAC: {
                        String checkmacCode = reader.getCheckMacCode();
                        if ("00".equals(checkmacCode)) {
                            // For consume, consume cancel and charge-back, a verified MAC first
                            // sends the tag 00 record command, and the flow advances when that
                            // reply reaches verifyRushJust. Other transactions advance at once.
                            switch (transAction) {
                                case consume:
                                    threadHandler.post(removeRushJustInfo);
                                    break;
                                case consumeCancelTran:
                                    threadHandler.post(removeRushJustInfo);
                                    break;
                                case chargeBack:
                                    threadHandler.post(removeRushJustInfo);
                                    break;
                                default:
                                    LogManagerMiddWare.MiddAndTransI(TAG, "校验MAC成功！！！");
                                    gotoNextStep();
                                    break;
                            }
                        } else {
                            callback.onError(8, 8, "mac校验出错");
                        }
                        break;
                    }
                    // 二次授权
                    case CALLBACK_SECOND_AUTHORIZE: {
                        LogManagerMiddWare.MiddAndTransD(TAG, "二次授权执行成功");
                        // A non-empty result means the card's reply failed the check, which ends
                        // the flow with error 9.
                        String str = CheckPosParamUtil.secondPbocCheck(reader);
                        if (!TextUtils.isEmpty(str)) {
                            callback.onError(1, 9, "二次授权返回数据校验失败");
                            return;
                        }
                        secondPbocCheck(reader.getAuth());
                        break;
                    }
                    // The end reply only logs and does not advance, since flows call endTrans
                    // alongside or after their final step.
                    case CALLBACK_END: {
                        LogManagerMiddWare.MiddAndTransI(TAG, "流程结束！！！");
                        break;
                    }
                    // 固件下载
                    case CALLBACK_DOWN: {
                        MposDownLoadAppBean bean = reader.getDownLoadAppBean();
                        String str = bean.getResponseCode();
                        // A packet is accepted only if the response code equals 3030, a status of
                        // 02 comes with a SHA-1 matching nowDownData, and the reported hex offset
                        // does not exceed the image size. For example, offset 800 is 2048, which
                        // is within a 2500-byte image.
                        if (!"3030".equals(str)) {
                            callback.onError(6, 28, "固件更新失败");
                            clearDownloadData();
                            return;
                        }
                        if ("02".equals(bean.getResponseStatus())) {
                            if (!checkSha1(bean.getSha1())) {
                                callback.onError(6, 28, "固件更新失败");
                                clearDownloadData();
                                return;
                            }
                        }
                        String offset = bean.getOffset();
                        if (Integer.parseInt(offset, 16) > downDatatotalSize) {
                            callback.onError(6, 28, "固件更新失败");
                            clearDownloadData();
                            return;
                        }
                        gotoNextDownStep();


                        break;
                    }
                    // IC卡AID
                    case CALLBACK_UPDATE_AID:
                        verifyICAID(reader.getIcaidInfo());
                        break;
                    // IC卡公钥
                    case CALLBACK_UPDATE_PUBLIC_KEY:
                        verifyICKey(reader.getIcKeyInfo());
                        break;
                    // 主密钥更新
                    case CALLBACK_NEW_ACTIVEDEV: {
                        verifyMainKeyInfo(reader.getMposActiveDev());
                        break;
                    }
                    case CALLBACK_NEW_UPDATE_WORKKEY: {
                        gotoNextStep();
                        break;
                    }
                    // 冲正信息
                    case CALLBACK_UPDATE_RUSHJUST_INFO: {
                        verifyRushJust(reader.getUpdateRushJustInfo());
                        break;
                    }
                    case Callback_NEW_DISPLAY_DATA: {
                        gotoNextStep();
                        break;
                    }
                    default:
                        callback.onError(3, reader.getCommandType(), "");
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                callback.onError(3, reader.getCommandType(), "");
            }
        }
    }

    /**
     * Hashes nowDownData, the most recently sent chunk, and compares the result with the
     * terminal's value, ignoring case. Any exception gives false.
     */
    public boolean checkSha1(String sha1) {
        try {
            sha1 s = new sha1();
            String sdk = s.getDigestOfString(nowDownData);
            LogManagerMiddWare.MiddAndTransI(TAG, "cos  sha1===" + sha1 + "sdksha1==="
                    + sdk);
            return sha1.equalsIgnoreCase(sdk);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Reads the whole file through getUpdateByte, which closes the stream, then compares the hex
     * MD5 with md5, ignoring case. Any exception leaves the result false.
     */
    public boolean checkMD5(File file, String md5) {
        InputStream inputStream = null;
        boolean result = false;

        try {
            inputStream = new FileInputStream(file);
            byte[] buffer = getUpdateByte(inputStream);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(buffer);
            String currentSHA1 = PubUtils.ByteArrayToHex(digest);
            LogManagerMiddWare.MiddAndTransI(TAG, "md5====" + md5 + "=====filemd5====" + currentSHA1);
            if (md5.equalsIgnoreCase(currentSHA1)) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogManagerMiddWare.MiddAndTransI(TAG, "checkMD5 result===" + result);

        return result;
    }

    /**
     * Sends the record command with tag 00 after a verified reply MAC. Its reply reaches
     * verifyRushJust, which advances the flow.
     */
    Runnable removeRushJustInfo = new Runnable() {

        @Override
        public void run() {
            mMpos.updateRushJustInfo("00", null);
        }
    };

    /**
     * 支持的所有交易
     */
    public static enum TransAction {
        initial("initial", 0), consume("consume", 1), pay("pay", 2), balance("balance", 3), oneKeyTest(
                "oneKeyTest", 4), unionPayWallet("unionPayWallet", 5), electronicCash(
                "electronicCash", 6), updateFirmware("updateFirmware", 7), updateWorkKey(
                "updateWorkKey", 8), updateMainKey("updateMainKey", 9), consumeCancelTran(
                "consumeCancelTran", 10), queryICKeyInfo("queryICKeyInfo", 13), downLoadICKey(
                "downLoadICKey", 14), queryICAIDInfo("queryICAIDInfo", 15), downLoadAID(
                "downLoadAID", 16), chargeBack("chargeBack", 17);

        private String name;
        private int index;

        public String getName() {
            return name;
        }

        private TransAction(String name, int index) {
            this.name = name;
            this.index = index;
        }
    }

    /**
     * Receives results of every flow. onSuccess codes mark stages: 39 device info, 51 or 7 a
     * request ready to send, 14 or 35 a balance request, 41 a main-key step, and 5, 6, 8, 28 or 52
     * a finished flow. onError carries error code, command type and message; onProcess carries
     * progress, with 207 the firmware percentage.
     */
    public static interface ServiceControllerCallBack {
        void onSuccess(int i, HashMap<String, String> map);

        void onError(int i, int CommandType, String s);

        void onProcess(int i, String s);
    }
}
