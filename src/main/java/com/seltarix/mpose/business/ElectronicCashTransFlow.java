/*
 * Runs an electronic-cash variant of the card flow. It keeps BasicTransFlow's inputs and reader
 * opening but registers its own reply handler, which accepts only IC cards (state 05 or 07) and
 * then sends electronic-cash TLV parameters to the PBOC step. The PBOC reply is saved into the
 * shared output and reported as success. No track reading or PIN request happens on this path.
 */
package com.seltarix.mpose.business;

import android.text.TextUtils;
import android.util.Log;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.base.MposBaseLanZhou;
import com.seltarix.mpose.bean.MposReader;

import java.util.HashMap;

public class ElectronicCashTransFlow extends BasicTransFlow {

    /**
     * Assigned only after the superclass constructor returns, so it is still null while
     * setMposBaseCallBack runs.
     */
    private String TAG = "ElectronicCashTransFlow";

    public ElectronicCashTransFlow(MposBaseLanZhou paramMposBaseLanZhou) {
        super(paramMposBaseLanZhou);
    }

    @Override
    protected void setMposBaseCallBack() {
        // Called from the superclass constructor, so this handler is in place before any execFlow
        // call.
        mMpos.setReurnResultInfterface(new ElectronicCashReurnResultInfterface());
    }

    class ElectronicCashReurnResultInfterface implements
            MposBaseLanZhou.ReurnResultInfterface {

        @Override
        public void onResult(MposReader ReaderInfo) {

            // There is no try/catch here, unlike the base handler, so an exception from the reply
            // propagates to whoever calls onResult.
            int commandType = ReaderInfo.getCommandType();
            int errocode = ReaderInfo.getErrorCode();
            Log.i("BBBBBBBBBBBBBBB", "call back  errocode=" + errocode);
            if (errocode == 0) {
                switch (commandType) {
                    case CALLBACK_OPEN_READCARD:
                        LogManagerMiddWare.MiddAndTransD(TAG, "readCard执行完毕");
                        String readerMode = ReaderInfo.getStateCode();

                        if (TextUtils.isEmpty(readerMode)) {
                            transFlowCallback.onError(errocode, commandType,
                                    "读卡状态码为空");
                        } else {
                            /*** =====保存读卡状态- 子类根据读卡状态决定执行电子钱包还是执行PBOC ====== */
                            param.put(ParamKey.readerMode,
                                    readerMode);
                             /*** =====保存读卡状态======= */
                            mTradeOutputParams.setCardType(readMode2CardType(readerMode));

                            // Any nonempty state other than 05 or 07, magnetic stripe and failure
                            // states included, is reported with error code 0 and the card-read
                            // command type.
                            if ("05"
                                    .equals(readerMode)||"07".equals(readerMode)) {
                                LogManagerMiddWare.MiddAndTransI(TAG, "读IC卡成功");
                              execElectronicCash();

                        } else
                                transFlowCallback.onError(errocode, commandType,
                                        "读卡状态码出错");
                    }
                    break;

                // Other command types fall through the switch and produce no callback.
                case CALLBACK_EXECU_PBOC:
                    LogManagerMiddWare.MiddAndTransD(TAG, "pboc执行完毕");
                    if (!checkPBOCReader(ReaderInfo)) {
                        transFlowCallback.onError(errocode, commandType,
                                "PBOC返回数据检测失败");
                        return;
                    }
                    mTradeOutputParams.getPBOCData(ReaderInfo);// 保存PBOC信息
                    transFlowCallback.onSuccess(commandType,
                            mTradeOutputParams);

                    break;
            }

            } else {


                // A nonzero device code is passed on unchanged with an empty message, and End is
                // not called.
                transFlowCallback.onError(errocode, commandType, "");

            }


        }

    }

    /**
     * 执行电子现金的参数设置
     */
    private void execElectronicCash() {

        transFlowCallback.onProgress(0,
                35, "正在执行PBOC流程，请稍候...");

        String readerMode = (String) param.get(ParamKey.readerMode);
        // Null means the amount was missing or all F, or the TLV encoding failed. Each case ends
        // in error 1 with command type 35.
        byte[] pbocParam = formElectronicCashParam(readerMode);
        if (pbocParam == null) {
            transFlowCallback.onError(
                    1,
                    35, "");
            return;
        }
        mMpos.execuPBOC(pbocParam);

    }

    /**
     * 组装电子现金流程的TLV参数
     *
     * @param readerMode
     * @return
     */
    private byte[] formElectronicCashParam(String readerMode) {
        HashMap<String, String> map = new HashMap<String, String>();
        String amount = (String) param.get(ParamKey.amount);
        // Unlike the base flow, a missing amount stops the flow instead of being sent as zero.
        if (TextUtils.isEmpty(amount) || amount.equals("FFFFFFFFFFFF"))
            return null;
        Log.i("BBBBBBBBBBBBBBB", "formElectronicCashParam=" + readerMode);
        map.put("9F02", amount);// 授权金额
        map.put("9F03", "000000000000");// 其它金额
        map.put("9C", "00");// 交易类型
        map.put("DF71", "06");
        // DF72 is 00 here, where the base PBOC flow sends 01.
        map.put("DF72", "00");
        map.put("DF73", "00");

        // readerMode is nonempty because the reply handler checked it. 05 gives DF7C 01, and every
        // other state, 07 included, gives 25.
        if (readerMode.equalsIgnoreCase("05"))
            map.put("DF7C", "01");
        else
            map.put("DF7C", "25");


        if ("07".equals(readerMode)) {
            mTradeOutputParams.setQPBOC(true);
        } else {
            mTradeOutputParams.setQPBOC(false);
        }

        int termTimeout = getTermTmOut(60);
        String fStrCMTimeout = Integer.toHexString((termTimeout & 0xFF));
        // For 60 seconds, getTermTmOut gives 55, which is hex "37", so DF74 is "3700040C".
        map.put("DF74", fStrCMTimeout + "00" + "040C");
        try {
            byte[] tlvBytes = TlvUtil.mapToTlv(map);
            return tlvBytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
