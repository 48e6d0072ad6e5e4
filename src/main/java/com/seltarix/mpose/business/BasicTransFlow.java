/*
 * Drives a card payment on an MPOS device as a chain of asynchronous steps. execFlow stores the
 * caller's inputs in the param map and opens the reader, and each device reply arrives in
 * MyReurnResultInfterface.onResult, which picks the next step from the command type and state
 * code. IC cards (state 05 or 07) go to PBOC processing with TLV parameters from formPBOCParam.
 * Magnetic-stripe cards (00) go to track reading and then PIN entry, and the random value from the
 * track reply is passed to the PIN request. Results collect in mTradeOutputParams and reach the
 * caller through the TransFlowCallBack given to execFlow.
 */
package com.seltarix.mpose.business;

import android.text.TextUtils;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.base.MposBaseLanZhou;
import com.seltarix.mPoseInterface.CallBackInstance;
import com.seltarix.mpose.bean.MposReader;
import com.seltarix.utils.PubUtils;

import java.util.HashMap;
import java.util.Map;

public class BasicTransFlow implements CallBackInstance {

    /**
     * The stack trace is taken inside this class's static initializer, so its top frame names
     * BasicTransFlow even when a subclass is in use, and TAG is the same for every subclass.
     */
    private static String CLASS_NAME = new Exception().getStackTrace()[0]
            .getClassName();
    private final String TAG = "<" + CLASS_NAME + ">";
    protected MposBaseLanZhou mMpos;
    /**
     * Holds state shared between steps: execFlow stores the caller's inputs, and the reply handler
     * later adds readerMode from the card-read reply and random from the track reply, which
     * execPBOC and inputPin read back. Values are boxed, so each read casts to the type that was
     * stored.
     */
    protected Map<ParamKey, Object> param;
    /**
     * One instance per flow object, filled step by step (card type, QPBOC flag, track, PBOC and
     * PIN data) and passed whole to onSuccess.
     */
    protected TradeOutputParams mTradeOutputParams;
    /**
     * Null until execFlow runs, so a device reply that arrives earlier fails at its first callback
     * call.
     */
    protected TransFlowCallBack transFlowCallback;

    /**
     * Keys of the param map. readerMode and random are written by the reply handler, not by
     * execFlow.
     */
    public enum ParamKey {
        /*** 交易确认键  */
        confirmFlag("confirmFlag", 0x00),
        /*** 读卡模式  */
        readMode("readMode", 0x01),
        /*** 交易金额  */
        amount("amount", 0x02),
        /*** 交易类型  */
        transTp("transTp", 0x03),
        /*** 是否读卡标志  */
        cardFlg("cardFlg", 0x04),
        customData("customData", 0x05),
        customShowData("customShowData", 0x06),
        customEncryptData("customEncryptData", 0x07),
        /**** 读卡器返回的卡的状态  */
        readerMode("readerMode", 0x08),
        random("random", 0x09);



        private String name;
        private int index;

        ParamKey(String name, int index) {
            this.name = name;
            this.index = index;
        }
    }

    /**
     * Registers the reply handler during construction, so an override of setMposBaseCallBack runs
     * before the subclass's own field initializers and must not depend on them.
     */
    public BasicTransFlow(MposBaseLanZhou mMpos) {
        this.mMpos = mMpos;
        this.param = new HashMap<ParamKey, Object>();
        this.mTradeOutputParams = new TradeOutputParams();


        // 设置接口回调
        setMposBaseCallBack();
    }

    /**
     * 启动交易流程
     *
     * @param confirmFlag
     *            交易确认键
     * @param readMode
     *            读卡模式
     * @param amount
     *            交易金额
     * @param transTp
     *            交易类型
     * @param cardFlg
     *            是否读卡标志
     * @param customData
     * @param customShowData
     * @param customEncryptData
     */
    public void execFlow(boolean confirmFlag, byte readMode, String amount,
                         String transTp, byte cardFlg, String customData,
                         String customShowData, String customEncryptData,
                         TransFlowCallBack callback) {
        // The callback is stored first because every later step, including the reply to the reader
        // opened below, reports through it.
        this.transFlowCallback = callback;

        this.param.put(ParamKey.confirmFlag, confirmFlag);
        // Primitive bytes are boxed here and unboxed with casts in openCardReader, so the stored
        // types must match those casts.
        this.param.put(ParamKey.readMode, Byte.valueOf(readMode));
        this.param.put(ParamKey.amount, amount);
        this.param.put(ParamKey.transTp, transTp);
        this.param.put(ParamKey.cardFlg, Byte.valueOf(cardFlg));
        this.param.put(ParamKey.customData, customData);
        this.param.put(ParamKey.customShowData, customShowData);
        this.param.put(ParamKey.customEncryptData, customEncryptData);

        // Hands over to the overridable no-argument execFlow. Only the reader is opened directly,
        // and device replies drive the rest of the flow.
        this.execFlow();
    }

    /**
     * 执行具体流程，该方法在execFlow方法执行结束后自动调用
     */
    protected void execFlow() {
        this.openCardReader();
    }

    /**
     * 打开读卡器
     */
    protected void openCardReader() {
        // 启动读卡
        byte cardFlag = ((Byte) param.get(ParamKey.cardFlg)).byteValue();
        // The byte is turned into hex text and parsed in base 16 instead of being widened
        // directly, so the mode sent to the device is the int parsed from that text.
        byte[] readMode =new byte[]{((Byte) param.get(ParamKey.readMode)).byteValue()};
        int readModeRead =Integer.parseInt(PubUtils.ByteArrayToHex(readMode),16);
        String transTp = (String) param.get(ParamKey.transTp);
        String amount = (String) param.get(ParamKey.amount);

        String customData = (String) param.get(ParamKey.customData);
        String customShowData = (String) param.get(ParamKey.customShowData);
        String customEncryptData = (String) param
                .get(ParamKey.customEncryptData);
        // Unboxing here, and of the byte values above, throws NullPointerException if execFlow
        // with arguments was never called.
        boolean confirmFlag = (boolean) param.get(ParamKey.confirmFlag);

        int confirmFlagInt;
        // The flag is sent inverted: true becomes 0 and false becomes 1.
        if (confirmFlag)
            confirmFlagInt = 0;
        else
            confirmFlagInt = 1;

        // Returns without a result. The device's answer is handled in the card-read case of
        // onResult.
        this.mMpos.startCardReader(cardFlag,
                                   readModeRead,// 读卡模式
                                   60,          // 超时时间
                                   0,
                                   0,
                                   0,
                                   transTp,
                                   amount,      // 交易金额
                                   customData,
                                   0,
                                   customShowData,
                                   customEncryptData,
                                   confirmFlagInt);
    }

    /**
     * 执行PBOC的参数设置
     */
    public void execPBOC() {

        // This step reports 35 as its command type, and the same value is used if the parameters
        // cannot be built.
        this.transFlowCallback.onProgress(0,
                                          35,
                                          "正在执行PBOC流程，请稍候...");

        // readerMode was stored by the card-read reply. It chooses the DF7C value and the QPBOC
        // flag in formPBOCParam.
        String readerMode = (String) this.param.get(ParamKey.readerMode);
        byte[] pbocParam = this.formPBOCParam(readerMode);
        if (pbocParam == null) {
            this.transFlowCallback.onError(1,
                                           35, "执行pboc流程参数错误");
            return;
        }
        // The PBOC reply is handled in onResult, where the PIN-entry state decides between error
        // and success.
        this.mMpos.execuPBOC(pbocParam);

    }

    /**
     * 读取轨道信息
     */
    public void readTrackData() {
        this.transFlowCallback.onProgress(0,
                                          34,
                                          "正在读取磁道信息，请稍候...");
        // Track data comes back in onResult, which saves the random value and then calls inputPin.
        this.mMpos.readTrackData();
    }

    /**
     * 请求输入密码的方法
     */
    public void inputPin() {
        // random is only set by the track-data reply, so it is null unless that reply has arrived.
        String random=(String) this.param.get(ParamKey.random);
        LogManagerMiddWare.MiddAndTransD(TAG,"0404 写入数据 等同0306 返回数据"+
                "random===="+random);

        String amount = (String) param.get(ParamKey.amount);
        this.transFlowCallback.onProgress(0,
                34,"正在请求输入PIN码，请输入PIN码");
        // Sends the device's random value and the amount given to execFlow. The reply is handled
        // in the PIN case of onResult.
        this.mMpos.requestInputPIN((int) 60,
                0x06,
                0x06,
                random, amount);
    }

    /**
     * 组装PBOC流程的TLV参数
     *
     * @param readerMode
     * @return
     */
    private byte[] formPBOCParam(String readerMode) {
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            String amount = (String) this.param.get(ParamKey.amount);

            // An empty amount or the all-F value is sent as zero, e.g. "FFFFFFFFFFFF" becomes
            // "000000000000", so PBOC still runs.
            if (TextUtils.isEmpty(amount) || amount.equals("FFFFFFFFFFFF"))
                amount = "000000000000";

            map.put("9F02", amount);// 授权金额
            map.put("9F03", "000000000000");// 其它金额
            map.put("9C", "00");// 交易类型
            map.put("DF71", "06");
            map.put("DF72", "01");
            map.put("DF73", "00");
            // State 07 selects DF7C 02 and marks the output as QPBOC. Any other state, 05
            // included, selects 01.
            if ("07".equals(readerMode)) {
                map.put("DF7C", "02");
                this.mTradeOutputParams.setQPBOC(true);
            } else {
                map.put("DF7C", "01");
                this.mTradeOutputParams.setQPBOC(false);
            }
            int termTimeout = getTermTmOut(60);
            // With 60 seconds, getTermTmOut gives 55, which is hex "37", so DF74 becomes
            // "3737060601". toHexString gives one digit for values below 16, which would shorten
            // the field.
            String fStrCMTimeout = Integer.toHexString((termTimeout & 0xFF));
            map.put("DF74", fStrCMTimeout + fStrCMTimeout
                    + "060601");
            byte[] tlvBytes = TlvUtil.mapToTlv(map);
            return tlvBytes;
        } catch (Exception e) {
            // Any failure while building the TLV is printed and becomes a null return, which
            // execPBOC reports as error 1.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Subtracts a five-second margin when the time exceeds 5 and otherwise returns it unchanged:
     * 60 gives 55, and 5 gives 5. The byte cast wraps results above 127, e.g. 200 gives 195,
     * stored as -61, which callers undo with & 0xFF.
     */
    public static byte getTermTmOut(int time) {
        int result = 0;
        if (time > 5) {
            result = time - 5;
        } else {
            result = time;
        }
        return (byte) result;
    }

    /**
     * 设置接口回调
     */
    protected void setMposBaseCallBack() {
        LogManagerMiddWare.MiddAndTransI(TAG,"BasicTransFlow  setMposBaseCallBack");
        mMpos.setReurnResultInfterface(new MyReurnResultInfterface());
    }

    /**
     * Routes each device reply. Error code 0 leads to the next step chosen by command type, a
     * nonzero code ends with an error, and any exception is reported as error 22 with command type
     * 55.
     */
    class MyReurnResultInfterface implements MposBaseLanZhou.ReurnResultInfterface {

        @Override
        public void onResult(MposReader reader) {
            try {
                int commandType = reader.getCommandType();
                int errocode = reader.getErrorCode();
                LogManagerMiddWare.MiddAndTransD(TAG,TAG + "call back  errocode=" + errocode);
                if (errocode == 0) {

                    switch (commandType) {
                        case CALLBACK_OPEN_READCARD:
                            LogManagerMiddWare.MiddAndTransD(TAG,"readCard执行完毕");
                            // The state code tells what the reader saw: 05 or 07 for an IC card,
                            // 00 for magnetic stripe, and 01 to 04 for the failure cases handled
                            // below.
                            String readerMode = reader.getStateCode();
                            if (TextUtils.isEmpty(readerMode)) {
                                BasicTransFlow.this.transFlowCallback.onError(errocode, commandType,
                                        "读卡状态码为空");
                                return;
                            }
                            /*** =====保存读卡状态- 子类根据读卡状态决定执行电子钱包还是执行PBOC ====== */
                            BasicTransFlow.this.param.put(
                                    ParamKey.readerMode, readerMode);
                            /*** =====保存读卡状态======= */

                            BasicTransFlow.this.mTradeOutputParams
                                    .setCardType(readMode2CardType(readerMode));

                            // Both IC states run PBOC, and formPBOCParam later tells them apart
                            // through the stored readerMode.
                            if ("05".equals(readerMode)
                                    ||"07".equals(readerMode)) {

                                LogManagerMiddWare.MiddAndTransI(TAG,"读IC卡成功");
                                execPBOC();

                            }else if ("00".equals(readerMode)) {
                                LogManagerMiddWare.MiddAndTransI(TAG,"读磁条卡成功");
                                BasicTransFlow.this.transFlowCallback
                                        .onProgress(0,
                                                commandType, null);
                                readTrackData();
                            }else if ("04".equals(readerMode)) {//刷卡取消
                                // In the failure states the session is closed with End(0) before
                                // the error is reported. States 01 and 02 share error code 22.
                                BasicTransFlow.this.mMpos.End(0);
                                BasicTransFlow.this.transFlowCallback.onError(
                                        20,
                                        commandType, "取消刷卡");
                            }
                            else if ("03".equals(readerMode)) {//刷卡超时
                                BasicTransFlow.this.mMpos.End(0);
                                BasicTransFlow.this.transFlowCallback.onError(
                                        21,
                                        commandType, "刷卡超时");
                            }
                            else if ("01".equals(readerMode)) {//刷卡失败
                                BasicTransFlow.this.mMpos.End(0);
                                BasicTransFlow.this.transFlowCallback.onError(
                                        22,
                                        commandType, "刷卡失败");
                            }
                            else if ("02".equals(readerMode)) {//刷卡成功，加密处理失败；
                                BasicTransFlow.this.mMpos.End(0);
                                BasicTransFlow.this.transFlowCallback.onError(
                                        22,
                                        commandType, "刷卡成功，加密处理失败");
                            }

                            // State codes not matched above also reach this break, with no
                            // callback and no End call.
                            break;
                        case CALLBACK_READ_TRACK_DATA:
                            LogManagerMiddWare.MiddAndTransD(TAG,"read trade data执行完毕");
                            LogManagerMiddWare.MiddAndTransD(TAG,"read trade data="+reader.getTrackData().getEncryptDataCipher());
                            // The random value is saved before inputPin, which sends it with the
                            // PIN request.
                            String random=reader.trackData.getRandom();

                            LogManagerMiddWare.MiddAndTransD(TAG,"0606 返回的随机数===="+
                                    random);
                            param.put(ParamKey.random,random);
                            mTradeOutputParams.getTrackData(reader);// 保存磁道信息
                            transFlowCallback.onProgress(
                                    0, commandType,
                                    null);
                            inputPin();

                            break;
                        case CALLBACK_EXECU_PBOC:
                            LogManagerMiddWare.MiddAndTransD(TAG,"pboc执行完毕");

                            // checkPBOCReader returns true in this class, so only a subclass
                            // override that returns false stops the flow here.
                            if (!checkPBOCReader(reader)) {
                                BasicTransFlow.this.transFlowCallback.onError(errocode, commandType,
                                        "PBOC返回数据检测失败");
                                return;
                            }
                           // A null PIN state throws here and is reported by the catch block as
                           // error 22 with command type 55.
                           if (reader.PBOC.getInPutPinState()
                                    .equals("02")) {
                                BasicTransFlow.this.mMpos.End(0);
                                BasicTransFlow.this.transFlowCallback.onError(
                                        20,
                                        commandType, "取消输入密码");
                            } else if (reader.PBOC.getInPutPinState()
                                    .equals("03")) {
                                BasicTransFlow.this.mMpos.End(0);
                                BasicTransFlow.this.transFlowCallback.onError(
                                        21,
                                        commandType, "密码输入超时");
                            } else {
                                // On success, PBOC data is added to the output, which already
                                // holds the card type and QPBOC flag.
                                mTradeOutputParams.getPBOCData(reader);// 保存PBOC信息
                                BasicTransFlow.this.transFlowCallback.onSuccess(
                                        commandType, mTradeOutputParams);

                                break;
                            }

                            break;

                        case CALLBACK_GET_PASSWORD:
                            LogManagerMiddWare.MiddAndTransD(TAG,"request pin执行完毕");
                            // Cancel (02) and timeout (03) report the error before calling End(0),
                            // the reverse of the card-read order. Any other state counts as
                            // success, and the PIN data is saved.
                            if (reader.getStateCode().equals("02")) {
                                BasicTransFlow.this.transFlowCallback.onError(
                                        20,
                                        commandType, "取消输入密码");
                                BasicTransFlow.this.mMpos.End(0);
                            } else if (reader.getStateCode().equals("03")) {
                                BasicTransFlow.this.transFlowCallback.onError(
                                        21,
                                        commandType, "密码输入超时");
                                BasicTransFlow.this.mMpos.End(0);
                            } else {
                                mTradeOutputParams.getInputPinData(reader);
                                BasicTransFlow.this.transFlowCallback.onSuccess(
                                        commandType, mTradeOutputParams);

                                break;
                            }
                            break;
                        default:
                            // Unknown command types with error code 0 are reported as
                            // communication error 3.
                            transFlowCallback.onError(
                                    3,
                                    3,
                                    "通讯错误");
                    }

                } else {

                    // 读卡时设备返回存在冲正信息
                    if (commandType == 3
                            && errocode == 18) {
                        // This pair is reported unchanged and the session is left open. Every
                        // other nonzero code calls End(0) and is reported as 22.
                        LogManagerMiddWare.MiddAndTransD(TAG,"设备存在冲正信息，请冲正");
                        transFlowCallback.onError(18, commandType, "设备存在冲正信息");

                    } else {
                    /*
                     * 若MPOS通讯返回错误码不等于0的时候，则直接关闭通道
					 */

                        mMpos.End(0);
                        LogManagerMiddWare.MiddAndTransD(TAG,"mpso通讯返回错误码：22");
                        BasicTransFlow.this.transFlowCallback.onError(22, commandType, "mpso通讯异常");

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                // 55 is not a device command here. It marks an exception raised while handling the
                // reply.
                BasicTransFlow.this.transFlowCallback.onError(22, 55,
                        "设备信息解析出错");

            }

        }

    }

    /**
     * 检测PBOC响应数据
     *
     * @param reader
     * @return
     */
    public boolean checkPBOCReader(MposReader reader) {
        // Accepts every reply. A subclass override that returns false stops the PBOC case with an
        // error.
        return true;
    }

    /**
     * Maps a reader state to a card type: 05 gives 1, 07 gives 3, and anything else, null
     * included, gives 0.
     */
    public static int readMode2CardType(String readMode) {
        int cardType = 0;
        /**
         * 接触式
         */
        if ("05".equals(readMode))
            cardType = 1;
        /**
         * 非接触
         */
        else if ("07".equals(readMode))
            cardType = 3;
        return cardType;
    }

    /**
     * 流程执行回调
     *
     */
    interface TransFlowCallBack {

        /**
         * 交易成功回调
         *
         * @param commandType
         * @param mOutputParams
         */
        void onSuccess(int commandType, TradeOutputParams mOutputParams);

        /**
         * 发生错误回调
         *
         * @param errorCode
         * @param commandType
         * @param errorMsg
         */
        void onError(int errorCode, int commandType, String errorMsg);

        /**
         * 流程进度回调
         *
         * @param status
         * @param commandType
         * @param errorMsg
         */
        void onProgress(int status, int commandType, String errorMsg);
    }

}
