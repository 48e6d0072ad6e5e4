/*
 * Builds the string-keyed field maps that become request messages for a card terminal backend:
 * sign-on, master key update, card consume, balance and cancel requests, reversals, IC parameter
 * queries and downloads, and IC authorisation follow-ups. Each builder first calls getHeader for
 * the shared request time, date, serial number and terminal number, then adds entries keyed
 * "fieldNN" plus a few extra keys. getConsumeHashMap stores the transaction action in a static
 * field that the private card helpers read, so it must run before them. Other helpers decrypt
 * track data and PIN blocks with keys read from preferences, and separate methods concatenate
 * field values into the strings used as MAC input.
 */
package com.seltarix.mpose.utils;

import android.text.TextUtils;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.base.MposBaseLanZhou;
import com.seltarix.mpose.bean.MposActiveDev;
import com.seltarix.mpose.bean.MposCustomInfo;
import com.seltarix.mpose.bean.MposPBOC;
import com.seltarix.mpose.bean.MposPBOCAuth;
import com.seltarix.mpose.bean.MposTrackData;
import com.seltarix.mpose.bean.MposUpdateRushJustInfo;
import com.seltarix.mpose.business.ServiceController;
import com.seltarix.mpose.business.TlvUtil;
import com.seltarix.mpose.business.TradeOutputParams;
import com.seltarix.mpose.mac.DesEncrypt;
import com.seltarix.mpose.xml.XmlCreator;
import com.seltarix.mpose.xml.XmlReadRequest;
import com.seltarix.utils.PreferenceUtils;
import com.seltarix.utils.PubUtils;

import java.util.HashMap;

public class HashMapUtils {

    public final static String F6022 = "6"; // 表示标准磁道加密

    public final static String F6023 = "0"; // 会话密钥加密

    public final static String F6035 = "1"; // 标准加密算法

    public final static String F6036 = "0"; // 信息后补0x00

    /**
     * Set once at class load: the top frame of a freshly created Exception is this class's static
     * initializer, so this yields the fully qualified class name, which TAG wraps in angle
     * brackets for log lines.
     */
    private static String CLASS_NAME = new Exception().getStackTrace()[0].getClassName();

    private static String TAG = new StringBuilder("<").append(CLASS_NAME).append(">").toString();

    /**
     * Marker key that getSavadata writes for magnetic stripe records and getRushJustMacData
     * checks; a value equal to TRACKCARD means the record's field35 holds decrypted track data.
     */
    private final static String ISTRACKCARD = "ISTRACKCARD";

    private final static String TRACKCARD = "1";

    public static final String space17 = "                 "; // 17个空格

    public static final String space6 = "      "; // 6个空格

    /**
     * Action from the latest getConsumeHashMap call; getTrackCard and getTouchICcard switch on it
     * to decide whether the amount joins the MAC data, so they rely on it being set first. Being
     * static, it is shared by every caller.
     */
    private static ServiceController.TransAction mtraAction;

    /**
     * Returns a new sign-on map. When isUpdateKey is true, field60 carries the key-update code and
     * field122 is added; otherwise field60 carries the plain sign-on code and the customer's
     * chargeback status is included. Both paths set field70 and FirmwareVersion, and a null
     * firmware version throws NullPointerException at trim, which the throws clause passes to the
     * caller.
     */
    public static HashMap<String, String> getLoginHashMap(TradeOutputParams tradeOutputParams, boolean isUpdateKey) throws Exception {

        String data60_03 = "127.0.0.0"; // ip地址
        final String field60_00 = "89900"; // 签到交易码
        final String field60_00_chargeback = "89902"; // 签到并更新密钥交易码
        // 更新密钥时添加域122
        final String field122 = "000006000300000000000010100000";

        HashMap<String, String> loginMap = new HashMap<>();

        /*************************************** 规范部分 **************************************************/

        getHeader(loginMap, tradeOutputParams); // 取报文头部分

        // 签到域60
        String field60 = null;

        if (isUpdateKey) {
            field60 = field60_00_chargeback + space17 + data60_03 + space6 + tradeOutputParams.getCustomInfo().getBatchNumber(); // 签到，更新密钥
            loginMap.put("field60", field60);
        } else {
            // Only the plain sign-on puts chargebackinfo; a key-update sign-on leaves that key out
            // of the map.
            loginMap.put("chargebackinfo", tradeOutputParams.getCustomInfo().getChargeBackStatus());
            field60 = field60_00 + space17 + data60_03 + space6 + tradeOutputParams.getCustomInfo().getBatchNumber(); // 签到
            loginMap.put("field60", field60);
        }

        // 内部版本号信息域70
        String field70_xb_2 = "001"; // 签到
        loginMap.put("field70", field70_xb_2);

        if (isUpdateKey) {
            loginMap.put("field122", field122);
        }

        /*************************************** 补充部分 **************************************************/

        // 补充固件版本
        loginMap.put("FirmwareVersion", tradeOutputParams.getCustomInfo().getCosVerison().trim());

        return loginMap;
    }

    /**
     * 获取头部分
     *
     * @param loginMap
     * @param tradeOutputParams
     */
    private static void getHeader(HashMap<String, String> loginMap, TradeOutputParams tradeOutputParams) {
        // 请求时间和日期
        loginMap.put("ReqTm", tradeOutputParams.getTime());
        // For card transactions ReqDt and ReqTm are provisional, because getTrackCard and
        // getTouchICcard overwrite them with the reader's terminal time; query, download and
        // reversal builders keep these values.
        loginMap.put("ReqDt", tradeOutputParams.getDate());
        // 通讯平台生成的流水号
        MposCustomInfo customInfo = tradeOutputParams.getCustomInfo();
        // ReqSn is reused later as field11 and as the original serial number inside field90, so
        // getHeader must run before those steps.
        String reqsn = customInfo.getSerialNumber();
        loginMap.put("ReqSn", reqsn);
        // 终端设备编号
        String devSn = customInfo.getTerminalCode();
        loginMap.put("TerNo", devSn);
    }

    /**
     * 获取刷卡hashmap
     *
     * @param mTransActionMap
     * @param mTradeOutputParams
     * @param cartType
     * @param traAction
     * @return
     */
    public static HashMap<String, String> getConsumeHashMap(HashMap<String, String> mTransActionMap, TradeOutputParams mTradeOutputParams, int cartType, ServiceController.TransAction traAction) {
        // Must be stored before the card helpers below run, because they read mtraAction rather
        // than taking the action as an argument.
        mtraAction = traAction;
        HashMap<String, String> consumeMap = new HashMap<>();

        /*************************************** 规范部分 **************************************************/

        getHeader(consumeMap, mTradeOutputParams); // 取报文头部分

        String field60Str = "";
        String tradeCode = "";
        // Each action supplies both the field60 code and the TRADETYPE value; any other action
        // leaves both empty, so field60 then begins directly with the spaces and TRADETYPE is an
        // empty string.
        switch (traAction) {
            case consume:
                field60Str = "80011";
                tradeCode = "1000";
                break;
            case balance:
                field60Str = "80000";
                tradeCode = "2002";
                break;
            case consumeCancelTran:
                field60Str = "80013";
                tradeCode = "1001";
                break;
        }
        // Types 1 and 3 share the IC path and are told apart later through getCardType. Any other
        // value, such as 2, adds no card fields, so a non-cancel map then holds only the header
        // and TRADETYPE.
        switch (cartType) { // 0磁条卡，1接触IC卡，3射频卡
            case 0:
                getTrackCard(consumeMap, mTradeOutputParams, field60Str);
                break;
            case 1:
                getTouchICcard(consumeMap, mTradeOutputParams, field60Str);
                break;
            case 3: // 射频卡
                getTouchICcard(consumeMap, mTradeOutputParams, field60Str);
                break;
        }
        // A cancel carries the original transaction in field90 and drops the chip data that
        // getTouchICcard just added; mTransActionMap must hold the original ReqSn, ReqDt, ReqTm,
        // field32 and field33.
        if (traAction == ServiceController.TransAction.consumeCancelTran) {// 消费撤销需要的补充部分
            if (cartType == 1 || cartType == 3) {
                consumeMap.remove("field55");
            }
            putField90(consumeMap, cartType, mTransActionMap);
        }

        // 补充交易类型
        consumeMap.put("TRADETYPE", tradeCode);
        return consumeMap;
    }

    /**
     * Builds field90 from the original transaction map and removes field55 for IC and contactless
     * cards. A missing field32 or field33 throws NullPointerException at length(). Example: a
     * 7-character field32 gets the 4-character prefix from PaddingHexintToString(0, 4) in front.
     */
    private static void putField90(HashMap<String, String> consumeMap, int cartType, HashMap<String, String> mTransActionMap) {
        switch (cartType) {// 针对IC卡射频卡需要处理的
            case 1:
            case 3:// 射频卡
                consumeMap.remove("field55");
                break;
        }
        // 不足11位时左补0
        String field11 = mTransActionMap.get("field32");
        // Values already 11 characters or longer pass through unchanged, so an over-long value
        // lengthens field90 instead of being cut.
        if (field11.length() < 11) {
            int lengh = 11 - field11.length();
            String zero = PubUtils.PaddingHexintToString(0, lengh);
            field11 = zero + field11;
        }
        String field125 = mTransActionMap.get("field33");
        if (field125.length() < 11) {
            int lengh = 11 - field125.length();
            String zero = PubUtils.PaddingHexintToString(0, lengh);
            field125 = zero + field125;
        }
        // 交易类型0200(4)+原交易流水号+原交易日期时间+原域32(11)+原域33(11)
        String field90 = "0200" + // 原交易消息类型
                mTransActionMap.get("ReqSn") + // 原交易流水号
                mTransActionMap.get("ReqDt").substring(4) + // 原交易日期MMDD
                mTransActionMap.get("ReqTm") + // 原交易时间
                field11 +
                field125;
        // With an 8-character ReqDt, substring(4) keeps its last four characters, so with a
        // six-character ReqTm field90 is 4 + 4 + 6 + 11 + 11 = 36 characters plus the length of
        // ReqSn.
        consumeMap.put("field90", field90);
    }

    /**
     * 执行刷卡交易（磁条卡）
     *
     * @param mTradeOutputParams
     * @param tradeCode
     */
    private static void getTrackCard(HashMap<String, String> consumeMap, TradeOutputParams mTradeOutputParams, String tradeCode) {
        // 第一步，处理磁道明文以及加密数据
        MposTrackData trackData = mTradeOutputParams.getTrackData();
        trackData.getAccount();

        final String termInfo35 = "156";

        String field60 = null;

        // The reader's terminal time replaces the header date and time: the first eight characters
        // become ReqDt, the rest ReqTm, and field7 keeps everything after the fourth character for
        // the MAC data. For a 14-character value, ReqDt gets 8, ReqTm 6 and field7 10.
        String field7 = trackData.getTermilTime();
        consumeMap.put("ReqDt", field7.substring(0, 8));
        consumeMap.put("ReqTm", field7.substring(8));
        field7 = field7.substring(4);
        // The system trace number mirrors the header serial number that getHeader set.
        consumeMap.put("field11", consumeMap.get("ReqSn"));
        consumeMap.put("field25", "00");
        consumeMap.put("field26", "08");
        consumeMap.put("field49", "156"); // 交易货币代码 人民币:156
        consumeMap.put("field53", "2600000000000000");
        // 磁道加密信息
        String cipher35 = trackData.getCipher();
        LogManagerMiddWare.MiddAndTransE(TAG, "getTrackCard cipher35===>" + cipher35);
        // 3DES解密二三磁道信息
        String twoTradeInfoString = null;
        // The project flags choose the decryption; if neither is set the string stays null and the
        // length parsing below throws NullPointerException.
        if (ProjectInfo.PROJECT_UNIONPAY) {
            twoTradeInfoString = HashMapUtils.getTwoTradeInfoUnionPayMagic(cipher35, trackData.getRandom()).toUpperCase();
        } else if (ProjectInfo.PROJECT_LANZHOU) {
            twoTradeInfoString = HashMapUtils.getTwoTradeInfoLanzhu(cipher35, trackData.getRandom()).toUpperCase();
        }
        // The decrypted block holds a one-byte length as two hex characters at offsets 12 and 13,
        // with the track data starting at offset 14. Example: "13" there means 0x13 = 19 bytes, so
        // 38 hex characters are taken from offset 14.
        int field35lengh = Integer.parseInt(twoTradeInfoString.substring(12, 14), 16);
        twoTradeInfoString = twoTradeInfoString.substring(14, 14 + field35lengh * 2);
        // 去掉末尾补位的F，D前面为卡号
        if (twoTradeInfoString.endsWith("F")) {
            twoTradeInfoString = twoTradeInfoString.substring(0, twoTradeInfoString.length() - 1);
        }
        // If no D separator is present, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException. The card number found here feeds only the MAC data;
        // field35 in the map stays the encrypted cipher35.
        final int index = twoTradeInfoString.indexOf("D");
        String field2 = twoTradeInfoString.substring(0, index);
        consumeMap.put("field35", cipher35);
        // 密码密文，为空表示免密
        String pinblockString = mTradeOutputParams.getPinLockCipher();
        // A null or empty PIN ciphertext selects entry mode 022 with an empty field52; otherwise
        // mode 021 sends the reader's PIN ciphertext unchanged, whereas the IC path re-encrypts it
        // through getPinBlock.
        if (pinblockString == null || pinblockString.length() == 0) { // 免密交易
            consumeMap.put("field22", "022");
            consumeMap.put("field52", "");
        } else {
            consumeMap.put("field22", "021");
            consumeMap.put("field52", pinblockString);
        }
        // Stripe cards get an empty field55 so the key is always present; the cancel branch in
        // getConsumeHashMap removes it only for IC types.
        consumeMap.put("field55", "");
        // 交易描述信息域60
        field60 = tradeCode + space17 + "127.0.0.0" + space6 + mTradeOutputParams.getCustomInfo().getBatchNumber();
        consumeMap.put("field60", field60);
        String field122de = "000006000300000000000011100000";
        consumeMap.put("field122", field122de);
        // 参与MAC计算的数据
        String field128_03 = "";
        // Consume and cancel place the amount between the card number and field7; balance leaves
        // it out. The order is card number, amount, field7, serial number, terminal number,
        // currency code and field60.
        switch (mtraAction) {
            case consume:
            case consumeCancelTran:
                final String field4 = mTradeOutputParams.getAmount();
                field128_03 = field2 + field4 + field7 + consumeMap.get("ReqSn") + consumeMap.get("TerNo") + termInfo35 + field60;
                break;
            case balance:
                field128_03 = field2 + field7 + consumeMap.get("ReqSn") + consumeMap.get("TerNo") + termInfo35 + field60;
                break;
        }
        // MAC
        String pos128 = trackData.getDataMac(); // 后台返回的MAC值
        LogManagerMiddWare.MiddAndTransD(TAG, "0306后台返回的mac值" + pos128);
        DesEncrypt desEncrypt = new DesEncrypt();
        // MAKKEY is read from preferences on every call and passed straight to the MAC routine.
        String mackey = PreferenceUtils.getPrefString(MposBaseLanZhou.HBcontext, "MAKKEY", null); // 取MACKEY
        // sdk DES信息加密处理
        // the MAC data holds the card number, so only its length is logged
        LogManagerMiddWare.MiddAndTransD(TAG, "参与mac计算的域macData1长度===============" + field128_03.length());
        // The concatenated text is turned into hex before the ANSI X9.19 MAC, so each character
        // becomes two hex digits and the second logged length is double the first.
        field128_03 = PubUtils.StringToHex(field128_03);
        LogManagerMiddWare.MiddAndTransD(TAG, "参与mac计算的域macData2长度===============" + field128_03.length());
        // The value computed here goes to the log; field128 below is taken from the
        // reader-supplied pos128, as its first eight characters upper-cased, which needs
        // getDataMac to return at least eight characters.
        String field128 = desEncrypt.Mac_ANSX919(field128_03, "0000000000000000", mackey);
        LogManagerMiddWare.MiddAndTransD(TAG, "sdk软算法计算得到的mac值" + field128);
        consumeMap.put("NoPINMark", "00");// 磁条卡固定为00
        consumeMap.put("NoSignMark", "00");// 磁条卡固定为00
        consumeMap.put("field128", pos128.substring(0, 8).toUpperCase());
    }

    /**
     * 执行刷卡交易(IC卡 和射频卡)
     *
     * @param mTradeOutputParams
     * @param tradeCode
     */
    private static void getTouchICcard(HashMap<String, String> consumeMap, TradeOutputParams mTradeOutputParams, String tradeCode) {
        // Chip data comes as a map keyed by lowercase hex tag names, such as "5a" and "57", so
        // every lookup here must use lowercase keys.
        MposPBOC pboc = mTradeOutputParams.getPBOC();
        HashMap<String, String> data55 = pboc.getDataTLV();

        String field55_1 = null;
        // 卡号，取55域数据TAG 5A
        String field2 = data55.get("5a");
        // Only a lowercase f pad is stripped here; field2 is stored even when null, and a null or
        // empty value is replaced below from field35.
        if (field2 != null && field2.endsWith("f"))
            field2 = field2.substring(0, field2.length() - 1);
        consumeMap.put("field2", field2);
        // 金额
        final String field4 = data55.get("9f02");
        // 日期
        String time = pboc.getTermilTime();
        consumeMap.put("ReqDt", time.substring(0, 8));
        consumeMap.put("ReqTm", time.substring(8));
        time = time.substring(4);
        // 系统跟踪号
        consumeMap.put("field11", consumeMap.get("ReqSn"));
        // 卡有效期
        String field14 = data55.get("5f24");
        // Only the first four characters of the expiry tag are sent; a missing or empty tag leaves
        // field14 out.
        if (!TextUtils.isEmpty(field14)) {
            consumeMap.put("field14", field14.substring(0, 4));
        }
        int field22type = mTradeOutputParams.getCardType();
        // 卡序列号
        String field23 = data55.get("5f34");
        consumeMap.put("field23", field23);
        String field25 = "00";
        consumeMap.put("field25", field25);
        // 二磁等效数据
        String field35 = data55.get("57");
        LogManagerMiddWare.MiddAndTransI(TAG, "getTouchICcard---->field35长度" + (field35 == null ? 0 : field35.length()));
        // A missing 57 tag throws NullPointerException here, even though the length log above
        // accepts null.
        if (field35.endsWith("f") || field35.endsWith("F")) {// 去掉末尾补位的f
            field35 = field35.substring(0, field35.length() - 1);
        }
        // The fallback searches for a lowercase d because field35 is upper-cased only later, just
        // before it is stored.
        if (TextUtils.isEmpty(field2)) {
            field2 = field35.substring(0, field35.indexOf("d"));
            consumeMap.put("field2", field2);
        }
        final String termInfo35 = "156";
        consumeMap.put("field49", termInfo35); // 交易货币代码 人民币:156
        consumeMap.put("field53", "2600000000000000");
        // pin密文，为空表示免密
        String pinCipher = pboc.getPinCipher();
        // pinmark is "0" with a PIN and "1" without one and is spliced into field122 below. Card
        // type 3 gets entry modes 072/071 and every other type 052/051, the last digit being 2
        // without a PIN and 1 with one.
        String pinmark = "0";// 默认有密码
        if (pinCipher == null || pinCipher.length() == 0) { // 免密交易
            pinmark = "1";
            if (3 == field22type) {
                consumeMap.put("field22", "072");
            } else {
                consumeMap.put("field22", "052");
            }
        } else {
            // The reader's PIN ciphertext is converted by getPinBlock before sending, and field26
            // is set only on this branch.
            String field52 = getPinBlock(pinCipher, pboc.getRandom());
            consumeMap.put("field26", "08");
            if (3 == field22type) {
                consumeMap.put("field22", "071");
            } else {
                consumeMap.put("field22", "051");
            }
            consumeMap.put("field52", field52);
        }
        // Assembled as 10 fixed characters, pinmark, 11 zeros and "12100000", giving 30 characters
        // with pinmark at offset 10; the sign-on and stripe paths use fixed 30-character values
        // instead.
        String field122 = "0000060003" + pinmark + "00000000000" + "1" + "2" + "100000";
        consumeMap.put("field122", field122);
        // getData55 returns null when TLV encoding fails, and field55 is then stored as null.
        field55_1 = getData55(data55);
        LogManagerMiddWare.MiddAndTransE(TAG, "data55Str======" + field55_1);
        consumeMap.put("field55", field55_1);
        // 参与MAC计算的数据
        String field128_03 = "";
        // 二磁信息小写转大写
        field35 = field35.toUpperCase();
        consumeMap.put("field35", field35);
        LogManagerMiddWare.MiddAndTransI(TAG, "getTouchICcard--转换后的-->Filed35长度" + field35.length());
        String field60 = tradeCode + space17 + "127.0.0.0" + space6 + mTradeOutputParams.getCustomInfo().getBatchNumber();
        consumeMap.put("field60", field60);
        // Only consume and cancel put field4 in the map, so a balance request never carries the
        // amount; the MAC string has the same order as in the stripe path.
        switch (mtraAction) {
            case consume:
            case consumeCancelTran:
                consumeMap.put("field4", field4);
                field128_03 = field2 + field4 + time + consumeMap.get("ReqSn") + consumeMap.get("TerNo") + termInfo35 + field60;
                break;
            case balance:
                field128_03 = field2 + time + consumeMap.get("ReqSn") + consumeMap.get("TerNo") + termInfo35 + field60;
                break;
        }
        // MAC
        String pos128 = pboc.getDataMac(); // 后台返回的MAC值
        LogManagerMiddWare.MiddAndTransD(TAG, "0503后台返回的mac值" + pos128);
        DesEncrypt desEncrypt = new DesEncrypt();
        String mackey = PreferenceUtils.getPrefString(MposBaseLanZhou.HBcontext, "MAKKEY", null); // 取MACKEY
        // sdk DES信息加密处理
        // the MAC data holds the card number, so only its length is logged
        LogManagerMiddWare.MiddAndTransD(TAG, "参与mac计算的域macData1长度===============" + field128_03.length());
        field128_03 = PubUtils.StringToHex(field128_03);
        LogManagerMiddWare.MiddAndTransD(TAG, "参与mac计算的域macData2长度===============" + field128_03.length());
        String field128 = desEncrypt.Mac_ANSX919(field128_03, "0000000000000000", mackey);
        LogManagerMiddWare.MiddAndTransD(TAG, "sdk软算法计算得到的mac值" + field128);
        // The stripe path fixes both marks to 00, while the IC path copies them from the chip
        // result.
        consumeMap.put("NoPINMark", mTradeOutputParams.getPBOC().getNoPINMark());// 无卡密
        consumeMap.put("NoSignMark", mTradeOutputParams.getPBOC().getNoSignMark());// 无卡签
        consumeMap.put("field128", pos128.substring(0, 8).toUpperCase());

    }

    /**
     * Selects chip tags for field55 and encodes them. The first fourteen tags are copied
     * unconditionally, so an absent tag is stored with a null value, while the later ten are added
     * only when present. The selection is encoded by TlvUtil.mapToTlv and converted to hex; any
     * exception is printed and null returned.
     */
    private static String getData55(HashMap<String, String> data55) {

        HashMap<String, String> data55Map = new HashMap<>();
        data55Map.put("9f26", data55.get("9f26"));
        data55Map.put("9f27", data55.get("9f27"));
        data55Map.put("9f10", data55.get("9f10"));
        data55Map.put("9f37", data55.get("9f37"));
        data55Map.put("9f36", data55.get("9f36"));
        data55Map.put("95", data55.get("95"));
        data55Map.put("9a", data55.get("9a"));
        data55Map.put("9c", data55.get("9c"));
        data55Map.put("9f02", data55.get("9f02"));
        data55Map.put("5f2a", data55.get("5f2a"));
        data55Map.put("82", data55.get("82"));
        data55Map.put("9f1a", data55.get("9f1a"));
        data55Map.put("9f03", data55.get("9f03"));
        data55Map.put("9f33", data55.get("9f33"));

        // Skipping null values keeps tags the card did not return out of the encoded field, unlike
        // the unconditional group above.
        String tag9f34 = data55.get("9f34");
        if (tag9f34 != null) {
            data55Map.put("9f34", tag9f34);
        }
        String tag9f35 = data55.get("9f35");
        if (tag9f35 != null) {
            data55Map.put("9f35", tag9f35);
        }
        String tag9f1e = data55.get("9f1e");
        if (tag9f1e != null) {
            data55Map.put("9f1e", tag9f1e);
        }
        String tag84 = data55.get("84");
        if (tag84 != null) {
            data55Map.put("84", tag84);
        }
        String tag9f09 = data55.get("9f09");
        if (tag9f09 != null) {
            data55Map.put("9f09", tag9f09);
        }
        String tag9f41 = data55.get("9f41");
        if (tag9f41 != null) {
            data55Map.put("9f41", tag9f41);
        }
        String tag9f63 = data55.get("9f63");
        if (tag9f63 != null) {
            data55Map.put("9f63", tag9f63);
        }
        String tagdf33 = data55.get("df33");
        if (tagdf33 != null) {
            data55Map.put("df33", tagdf33);
        }
        String tagdf34 = data55.get("df34");
        if (tagdf34 != null) {
            data55Map.put("df34", tagdf34);
        }
        String tagdf35 = data55.get("df35");
        if (tagdf35 != null) {
            data55Map.put("df35", tagdf35);
        }

        try {
            return PubUtils.ByteArrayToHex(TlvUtil.mapToTlv(data55Map));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取更新主密钥报文的hashmap
     *
     * @param mTradeOutputParams
     * @return
     */
    public static HashMap<String, String> getUpdateMainHashMap(TradeOutputParams mTradeOutputParams) {
        // Builds the master key update request: the header, then a body filled by MposActiveDev
        // according to the project flag. field7_1 is the request date without its first two
        // characters, so eight characters become six; with neither flag set only the header is
        // returned.
        HashMap<String, String> mainMap = new HashMap<>();

        getHeader(mainMap, mTradeOutputParams); // 取报文头部分

        // 请求日期
        String field7_1 = mTradeOutputParams.getDate().substring(2);

        MposActiveDev mMposActiveDev = mTradeOutputParams.getmMposActiveDev();

        if (ProjectInfo.PROJECT_UNIONPAY) {
            mMposActiveDev.putMapBodyUnionPay(mainMap, field7_1);
        } else if (ProjectInfo.PROJECT_LANZHOU) {
            mMposActiveDev.putMapBody(mainMap, field7_1);
        }

        return mainMap;
    }

    /**
     * Turns a stored transaction map into a reversal request in place and returns the same object.
     * field90 is built from the stored field11, ReqDt and ReqTm before getHeader runs, because
     * getHeader then overwrites ReqDt, ReqTm and ReqSn with the new request's values; swapping the
     * steps would copy the new time into field90. An unknown chargeBackType leaves field60's code
     * and the field90 prefix empty.
     */
    public static HashMap<String, String> getChargeBackMap(HashMap<String, String> controlData, TradeOutputParams tradeOutputParams, String chargeBackType) {
        String field60 = "";
        String field90 = "";
        switch (chargeBackType) {
            case "consume":
                field60 = "80012";
                field90 = "0200";
                break;
            case "consumeCancel":
                field60 = "80014";
                field90 = "0200";
                break;
        }
        final String field32 = "00004478210";
        final String field33 = "00004478210";
        field90 = field90 + controlData.get("field11") + controlData.get("ReqDt").substring(4) + controlData.get("ReqTm") + field32 + field33;
        controlData.put("field90", field90);
        getHeader(controlData, tradeOutputParams); // 取报文头部分
        // The new serial number becomes the trace number only after the old field11 has been
        // copied into field90.
        controlData.put("field11", controlData.get("ReqSn"));
        field60 = field60 + space17 + "127.0.0.0" + space6 + tradeOutputParams.getCustomInfo().getBatchNumber();
        controlData.put("field60", field60);
        return controlData;
    }

    // 二磁pin块处理
    public static String getPinBlock(String pinCipher, String random) {
        // The clear block recovered with the dispersed key is encrypted again under PIKKEY itself,
        // so the returned value is under the base key. The boolean argument selects encryption
        // (true) or decryption (false).
        String pikKey = PreferenceUtils.getPrefString(MposBaseLanZhou.HBcontext, "PIKKEY", null); // 取PIKKEY
        DesEncrypt desEncrypt = new DesEncrypt();
        // the reader encrypts the PIN block under the PIK dispersed with the trade's random
        String pinmingwen = desEncrypt.Des3EncryptOrDecyrpt(pinCipher, desEncrypt.getDisperseKey(pikKey, random), false);
        // pik加密得到处理后的pinblock值
        String pinblocks = desEncrypt.Des3EncryptOrDecyrpt(pinmingwen, pikKey, true);
        return pinblocks;
    }

    /**
     * Decrypts track data with TDKKEY exactly as stored, without the getDisperseKey step that
     * getTwoTradeInfoUnionPayMagic performs; callers upper-case the result before parsing it.
     */
    public static String getTwoTradeInfoLanzhu(String cipherTrade, String random) {
        String tdkString = PreferenceUtils.getPrefString(MposBaseLanZhou.HBcontext, "TDKKEY", null); // 取TDKKEY
        DesEncrypt desEncrypt = new DesEncrypt();

        LogManagerMiddWare.MiddAndTransD(TAG, "cipherTrade==" + cipherTrade);
        String twoTradeInfo = desEncrypt.Des3EncryptOrDecyrpt(cipherTrade, tdkString, false);

        return twoTradeInfo;
    }

    /**
     * 用分散后的TDK解密磁道数据
     *
     * @param cipherTrade
     * @param random
     * @return
     */
    public static String getTwoTradeInfoUnionPayMagic(String cipherTrade, String random) {
        // Unlike getTwoTradeInfoLanzhu, decryption uses the key derived from the stored TDK and
        // random, so the caller must pass the random that came with the track data.
        String tdkEnc = PreferenceUtils.getPrefString(MposBaseLanZhou.HBcontext, "TDKKEY", null); // 取TDKKEY
        DesEncrypt desEncrypt = new DesEncrypt();
        // 调用sdk方法获取分散密钥
        tdkEnc = desEncrypt.getDisperseKey(tdkEnc, random);
        String twoTradeInfo = desEncrypt.Des3EncryptOrDecyrpt(cipherTrade, tdkEnc, false);
        return twoTradeInfo;
    }

    /**
     * xml解析刷卡冲正信息
     *
     * @param mUpdateRushJustInfo
     * @return
     */
    public static HashMap<String, String> getRushJustInfo(MposUpdateRushJustInfo mUpdateRushJustInfo) {
        // The stored reversal record arrives as hex-encoded XML, is turned back into text and
        // parsed by SAX into a field map. A parse failure is printed and null is returned, so
        // callers must handle a null map.
        String data = mUpdateRushJustInfo.getData();
        data = PubUtils.HexToAscci(data);
        LogManagerMiddWare.MiddAndTransD(TAG, "冲正信息读取data长度=====================" + (data == null ? 0 : data.length()));
        XmlReadRequest xmlReadRequest = new XmlReadRequest();
        HashMap<String, String> xmlTomap = null;
        try {
            xmlTomap = xmlReadRequest.readXmlBySAX(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlTomap;
    }

    /**
     * 拼接参与MAC计算的数据
     *
     * @return
     */
    public static String getMacData(HashMap<String, String> controlData, int cardType) {
        // Concatenates card number, amount, MMDD plus time, trace number, terminal number,
        // currency, field60 and field90. For stripe cards the number and amount come from
        // decrypting field35: its first 12 hex characters are the amount, and the length byte at
        // offsets 12 and 13 bounds the track data as in getTrackCard. IC and contactless records
        // supply field2 and field4 directly, and any other card type leaves both empty.
        String field2str = "";
        String field4str = "";
        String field7str = controlData.get("ReqDt").substring(4) + controlData.get("ReqTm");
        String field11str = controlData.get("field11");
        String field41str = controlData.get("TerNo");
        String field49str = controlData.get("field49");
        String field60str = controlData.get("field60");
        String field90str = controlData.get("field90");
        switch (cardType) {
            case 0:// 磁条卡
                String cipher35 = controlData.get("field35");
                String field35 = null;
                if (ProjectInfo.PROJECT_UNIONPAY) {
                    field35 = getTwoTradeInfoUnionPayMagic(cipher35, "").toUpperCase();
                } else if (ProjectInfo.PROJECT_LANZHOU) {
                    field35 = getTwoTradeInfoLanzhu(cipher35, "").toUpperCase();
                }
                field4str = field35.substring(0, 12);
                // 二三磁信息
                int field35lengh = Integer.parseInt(field35.substring(12, 14), 16);
                field35 = field35.substring(14, 14 + field35lengh * 2);
                final int index = field35.indexOf("D");
                field2str = field35.substring(0, index);
                break;
            case 1:// IC卡
            case 3:// 射频卡
                field2str = controlData.get("field2");
                field4str = controlData.get("field4");
                break;
        }
        String dataString = field2str + field4str + field7str + field11str + field41str + field49str + field60str + field90str;
        return dataString;
    }

    /**
     * 重发前拼接参与MAC计算的数据
     *
     * @return
     */
    public static String getRushJustMacData(HashMap<String, String> controlData) {
        // Builds the resend MAC string from a saved record, then, for records marked as stripe
        // cards, removes field2 and field4 and encrypts field35 again with TDKKEY. The string is
        // built before the removal, so it still holds the card number and amount. controlData is
        // changed in place, so a second call would encrypt field35 a second time.
        String field2str = controlData.get("field2");
        String field4str = controlData.get("field4");
        String field7str = controlData.get("ReqDt").substring(4) + controlData.get("ReqTm");
        String field11str = controlData.get("field11");
        String field41str = controlData.get("TerNo");
        String field49str = controlData.get("field49");
        String field60str = controlData.get("field60");
        String field90str = controlData.get("field90");
        String dataString = field2str + field4str + field7str + field11str + field41str + field49str + field60str + field90str;
        // 磁条卡时重新加密field35
        String cardType = controlData.get(ISTRACKCARD);
        if (!TextUtils.isEmpty(cardType)) {
            if (TRACKCARD.equals(cardType)) {
                controlData.remove("field2");
                controlData.remove("field4");
                String field35 = controlData.get("field35");
                DesEncrypt desEncrypt = new DesEncrypt();
                String strKey = PreferenceUtils.getPrefString(MposBaseLanZhou.HBcontext, "TDKKEY", null); // 取TDKKEY
                field35 = desEncrypt.Des3EncryptOrDecyrpt(field35, strKey, true);
                controlData.put("field35", field35);
            }
        }
        return dataString;
    }

    /**
     * @param mTransActionMap
     * @param cardType
     * @return 保存数据的xml
     */
    public static String getSavadata(HashMap<String, String> mTransActionMap, int cardType) {
        // Copies the transaction map so the additions below do not change the caller's map.
        HashMap<String, String> params = new HashMap<>();
        params.putAll(mTransActionMap);
        // For stripe cards the saved record holds the decrypted track block as field35, with the
        // card number, the amount and the ISTRACKCARD marker; getRushJustMacData reads the marker
        // and encrypts field35 again before a resend.
        if (cardType == 0) {
            String cipher35 = mTransActionMap.get("field35");// 加密信息

            String field35 = null;
            if (ProjectInfo.PROJECT_UNIONPAY) {
                field35 = getTwoTradeInfoUnionPayMagic(cipher35, null).toUpperCase();
            } else if (ProjectInfo.PROJECT_LANZHOU) {
                field35 = getTwoTradeInfoLanzhu(cipher35, null).toUpperCase();
            }
            String field4 = field35.substring(0, 12);
            int field35lengh = Integer.parseInt(field35.substring(12, 14), 16);
            String twoString = field35.substring(14, 14 + field35lengh * 2);
            // D前面为卡号
            final int index = twoString.indexOf("D");
            String field2 = twoString.substring(0, index);
            params.put("field2", field2);
            params.put("field4", field4);
            params.put("field35", field35);
            params.put(ISTRACKCARD, TRACKCARD);
        }
        // The whole map, added entries included, is serialised by XmlCreator under the root name
        // "XML".
        String allfield120str = XmlCreator.createXML2String("XML", params);
        return allfield120str;
    }

    public static HashMap<String, String> getQueryICHashMap(TradeOutputParams tradeOutputParams, ServiceController.TransAction traAction) {
        // hashmap 排列不能保证顺序与添加的对应
        HashMap<String, String> queryICMap = new HashMap<String, String>();

        /*************************************** 规范部分 **************************************************/
        getHeader(queryICMap, tradeOutputParams); // 取报文头部分

        // queryICKeyInfo and queryICAIDInfo each select a trade code and a field70 value, and any
        // other action leaves both empty. field48 is fixed here, whereas getdownLoadICHashMap
        // takes it from the caller.
        String transCode = "";
        String field70 = "";
        switch (traAction) {
            case queryICKeyInfo:
                transCode = "89971";
                field70 = "340";
                break;
            case queryICAIDInfo:
                transCode = "89974";
                field70 = "370";
                break;

        }
        // 报文属性
        String field48 = "100";
        queryICMap.put("field48", field48);
        // 交易描述信息
        String field60 = transCode + space17 + "127.0.0.0" + space6 + tradeOutputParams.getCustomInfo().getBatchNumber();
        queryICMap.put("field60", field60);
        // 内部版本号信息域
        queryICMap.put("field70", field70);
        // 增加域122
        String icDateBaseVersion = "000006000300000000000010100000";
        queryICMap.put("field122", icDateBaseVersion);


        return queryICMap;
    }

    /**
     * Builds MAC input from header fields only: the last four characters of ReqDt, ReqTm, ReqSn,
     * TerNo and field60, with no card or amount data. A ReqDt shorter than four characters throws
     * StringIndexOutOfBoundsException.
     */
    public static String getQueryICMacData(HashMap<String, String> map) {
        String field7str = map.get("ReqDt").substring(4) + map.get("ReqTm");
        String field11str = map.get("ReqSn");
        String field41str = map.get("TerNo");
        String field60str = map.get("field60");
        String dataString = field7str + field11str + field41str + field60str;
        return dataString;
    }

    /**
     * Same layout as getQueryICHashMap except that field48 carries the caller's command string;
     * downLoadICKey and downLoadAID choose the codes, and other actions leave them empty.
     */
    public static HashMap<String, String> getdownLoadICHashMap(String commandsIC, TradeOutputParams tradeOutputParams, ServiceController.TransAction transAction) {
        // hashmap 排列不能保证顺序与添加的对应
        HashMap<String, String> downICDatasMap = new HashMap<>();

        /*************************************** 规范部分 **************************************************/
        getHeader(downICDatasMap, tradeOutputParams); // 取报文头部分

        String transCode = "";
        String field70 = "";
        switch (transAction) {
            case downLoadICKey:
                transCode = "89972";
                field70 = "350";
                break;
            case downLoadAID:
                transCode = "89975";
                field70 = "380";
                break;
        }

        // 报文属性
        String field48 = commandsIC;// 下载ic密钥与ic基础参数报文
        downICDatasMap.put("field48", field48);
        // 交易描述信息
        String field60 = transCode + space17 + "127.0.0.0" + space6 + tradeOutputParams.getCustomInfo().getBatchNumber();
        downICDatasMap.put("field60", field60);
        // 内部版本号信息域
        downICDatasMap.put("field70", field70);
        // 增加域122
        String icDateBaseVersion = "000006000300000000000010100000";
        downICDatasMap.put("field122", icDateBaseVersion);


        return downICDatasMap;
    }

    /**
     * Rewrites mainMap, which must already hold the earlier request's field55, into an IC
     * authorisation follow-up. field55 is read before putField90 because putField90 with card type
     * 1 removes it, and the merged value is put back afterwards. Any exception is printed and
     * false is returned, with mainMap possibly partly updated.
     */
    public static boolean createPBOCAuthMap(HashMap<String, String> mTransActionMap, HashMap<String, String> mainMap, TradeOutputParams mTradeOutputParams,
                                            ServiceController.TransAction traAction) {
        boolean isOk = true;
        // hashmap 排列不能保证顺序与添加的对应
        try {
            MposPBOCAuth auth = mTradeOutputParams.getAuth();

            /*************************************** 规范部分 **************************************************/
            getHeader(mainMap, mTradeOutputParams); // 取报文头部分

            String transCode = "8D012";
            // 交易描述信息
            String field60 = transCode + space17 + "127.0.0.0" + space6 + mTradeOutputParams.getCustomInfo().getBatchNumber();
            mainMap.put("field60", field60);

            // Merges tags from the earlier field55 with the authorisation data, then encodes the
            // result as hex TLV; an encoding exception reaches the catch below.
            String field55Impl = mainMap.get("field55");
            HashMap<String, String> data55Map = getPbocAuth55(field55Impl, auth.getData55Map());
            field55Impl = PubUtils.ByteArrayToHex(TlvUtil.mapToTlv(data55Map));

            // 放交易原数据
            putField90(mainMap, 1, mTransActionMap);

            mainMap.put("field55", field55Impl);

            // 增加域122
            String icDateBaseVersion = "000006000300000000000012100000";
            mainMap.put("field122", icDateBaseVersion);

            // 后台送回的mac
            mainMap.put("field128", auth.getMac());

        } catch (Exception e) {
            e.printStackTrace();
            isOk = false;
        }


        return isOk;
    }

    /**
     * Parses the earlier field55 hex with PubUtils.TlvProcess and builds a new tag set: 9f33,
     * 9f36, 82, 9f1a, 9a and the optional 9f1e come from that earlier data, while 95, 9f37, 9f10,
     * 9f26 and df31 come from the authorisation map. Absent required tags are stored with null
     * values.
     */
    private static HashMap<String, String> getPbocAuth55(String field55Impl, HashMap<String, String> mData55Map) {

        HashMap<String, String> map0503 = PubUtils.TlvProcess(new String[]{field55Impl});

        HashMap<String, String> map = new HashMap<>();
        map.put("9f33", map0503.get("9f33"));
        map.put("95", mData55Map.get("95"));
        map.put("9f37", mData55Map.get("9f37"));
        String tag9f1e = map0503.get("9f1e");
        if (tag9f1e != null) {
            map.put("9f1e", tag9f1e);
        }
        map.put("9f10", mData55Map.get("9f10"));
        map.put("9f26", mData55Map.get("9f26"));
        map.put("9f36", map0503.get("9f36"));
        map.put("82", map0503.get("82"));
        map.put("df31", mData55Map.get("df31"));
        map.put("9f1a", map0503.get("9f1a"));
        map.put("9a", map0503.get("9a"));

        return map;
    }

    /**
     * Concatenates the authorisation request fields as MAC input: consume and cancel include the
     * amount and currency, balance omits both, and any other action returns an empty string.
     */
    public static String getAuthMacData(HashMap<String, String> controlData, ServiceController.TransAction traAction) {

        String field2str = controlData.get("field2");
        String field4str = controlData.get("field4");
        String field7str = controlData.get("ReqDt").substring(4) + controlData.get("ReqTm");
        String field11str = controlData.get("field11");
        String field41str = controlData.get("TerNo");
        String field49str = controlData.get("field49");
        String field60str = controlData.get("field60");
        String field90str = controlData.get("field90");
        String dataString = "";
        switch (traAction) {
            case consume:
            case consumeCancelTran:// 消费，消费撤销
                dataString = field2str + field4str + field7str + field11str + field41str + field49str + field60str + field90str;
                break;
            case balance: // 余额查询
                dataString = field2str + field7str + field11str + field41str + field60str + field90str;
                break;
        }
        return dataString;
    }


}
