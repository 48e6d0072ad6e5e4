/*
 * Three static checks over trade output, PIN-block data and a PBOC reply, each returning null for
 * every input.
 */
package com.seltarix.mpose.business;

import com.seltarix.mpose.bean.MposReader;

public class CheckPosParamUtil {

    // 未做校验，直接返回null
    public static String tradeCheck(TradeOutputParams mTradeOutputParams) {
        return null;
    }

    // 未做校验，直接返回null
    public static String pinBlockCheck(TradeOutputParams mTradeOutputParams) {
        return null;
    }

    // 未做校验，直接返回null
    public static String secondPbocCheck(MposReader mMposReader) {
        return null;
    }

}
