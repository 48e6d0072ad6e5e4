/*
 * Sends hex-encoded APDU commands to a contactless card through Android's IsoDep and copies each
 * reply into a caller-supplied buffer. TSP_Open must run first: it takes the device's handle as a
 * Tag, reuses or builds the IsoDep object and connects it with a 1000 ms timeout. TSP_Apdu then
 * sends through transceive, which follows 6C and 61 chaining, and reconnects and retries once when
 * the reply is the 6F 00 error word. TSP_Close and disconnect close the link and clear
 * isConnected, so the next TSP_Open connects again; lastTag is static and shared by all instances.
 */
package com.seltarix.tsp;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.seltarix.tspdatastructure.DEVICE;
import com.seltarix.tspdatastructure.RetDataAPDU;
import com.seltarix.tspdatastructure.TspDataConstant;
import com.seltarix.utils.PubKeyTypes;
import com.seltarix.utils.PubUtils;

import java.io.IOException;
import java.util.Arrays;

public class NFCTsp implements TspDataConstant, PubKeyTypes {

    // 获取该类的名称
    private static String CLASS_NAME = (new Exception()).getStackTrace()[0].getClassName();
    // 获取该类的TAG用于调试
    private static String TAG = "<" + CLASS_NAME + ">";

    /**
     * 0x9000 - 0x10000 is -28672, the short whose bits read 0x9000, so it can be compared with a
     * signed status word.
     */
    public static final short SW_NO_ERROR = 0x9000 - 0x10000;
    private static final byte CH_STA_OK = (byte) 0x90;
    private static final byte CH_STA_MORE = (byte) 0x61;
    private static final byte CH_STA_LE = (byte) 0x6c;
    /**
     * ISO 7816 GET RESPONSE with Le 00, sent to collect the rest of a reply after a 61 status.
     */
    private static final byte[] CMD_GETRESPONSE = new byte[]{(byte) 0x00, (byte) 0xc0,
            (byte) 0x00, (byte) 0x00, (byte) 0x00};

    /**
     * Serves both as the reply used when a send fails and as the signal in TSP_Apdu to reconnect
     * and retry.
     */
    public static final byte[] ERROR = new byte[]{(byte) 0x6f, (byte) 0x00};

    private Tag tag;
    private IsoDep nfcTag;

    private static Tag lastTag = null;
    private static NFCTsp instance = null;
    private boolean isConnected = false;
    private Context mContext = null;

    public NFCTsp(Context context){
        mContext = context;
        isConnected  = false;
    }

    /**
     * Always returns 0; the outcome is in ret.SW and ret.retDataLen, which excludes the two status
     * bytes, so a failure shows as SW 6F 00 with length 0.
     */
    public int TSP_Apdu(DEVICE dev, String strCommand, RetDataAPDU ret,
                        int nTimeOut) {

        byte[] bcmd = PubUtils.StrToHex(strCommand);
        byte[] result = null;
        // Commands with CLA 00 and INS 88 lower the timeout to 800 ms, and it stays at that value
        // for later commands until TSP_Open connects again.
        if(bcmd[0] == 0x00 && bcmd[1] == (byte)0x88 && nfcTag!=null) {
            Log.i(TAG, "超时时间为：  " + nfcTag.getTimeout());
            nfcTag.setTimeout(800);
            Log.i(TAG, "超时时间为：  " + nfcTag.getTimeout());
        }

        try {
            result = transceive(bcmd);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Replacing short or missing replies with a copy of ERROR guarantees two status bytes to
        // read and keeps the shared constant from being handed out.
        if (result == null || result.length < 2) {
            result = ERROR.clone();
        }

        // A 6F 00 reply, whether from the card or from a failed send, triggers one close, reopen
        // of the same device and resend; a second failure is kept.
        if((result[0] == ERROR[0]&&result[1] == ERROR[1])
                &&nfcTag!=null) {
            Log.e(TAG, "出错指令：" + To_Hex(bcmd, bcmd.length));
            try {
                disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            TSP_Open(dev);
            try {
                result = transceive(bcmd);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (result == null || result.length < 2) {
                result = ERROR.clone();
            }
        }

        // Replies longer than the caller's buffer are turned into the error word so arraycopy
        // cannot overrun it.
        if (result.length > ret.retData.length) {
            Log.e(TAG, "响应长度超出缓冲区：" + result.length);
            result = ERROR.clone();
        }

        System.arraycopy(result, 0, ret.retData, 0, result.length);
        ret.SW = PubUtils.GetDeviceStateResponse(ret.retData, result.length);


        // A 5-byte reply such as 01 02 03 90 00 gives retDataLen 3.
        ret.retDataLen = result.length - 2;
        return 0;
    }

    /**
     * Handles chained replies. On 6C XX the same command is resent with its last byte set to XX,
     * which also changes the caller's array. On 61 XX each later chunk replaces the previous
     * 2-byte status word, so only the final status stays; a final 61 00 becomes 90 00.
     */
    private byte[] transceive(byte[] bcmd) throws IOException {

        byte[] result = null;
        // data starts as the caller's array, so a 6C retry writes into it.
        byte[] data = bcmd;

        do {
            byte[] temp = nfcTag.transceive(data);

            // A null reply returns the chunks gathered so far, or null on the first send.
            if(temp == null)
                return result;

            int length = temp.length;

            if (length < 2)
                return temp;

            if (temp[length - 2] == CH_STA_LE) {
                data[data.length - 1] = temp[length - 1];
                continue;
            }

            if(result != null){
                int len = result.length;
                // Example: 10 gathered bytes ending in 61 xx plus a 6-byte chunk grow to 14;
                // writing starts at index 8, overwriting the old status word.
                result = Arrays.copyOf(result, len + length - 2);
                len-=2;
                for(byte b : temp){
                    result[len++] = b;
                }
            }else
                result = temp;
            byte xx = temp[length - 2];
            if (xx != CH_STA_MORE)
                return result;
            byte yy = temp[length - 1];
            // 61 00: no further data announced
            if (yy == 0)
                break;
            // A fresh copy each time keeps a later 6C change from altering the shared constant.
            data = CMD_GETRESPONSE.clone();
        }
        while (true);

        // Reached only through the break on 61 00.
        result[result.length - 2] = CH_STA_OK;
        result[result.length - 1] = 0x00;

        return result;
    }

    public int TSP_ListUK(DEVICE[] ppDevices) {

        // The array must hold at least three entries; slot 2 is marked as the NFC key.
        ppDevices[2].iType = UK_NFCKEYID;
        ppDevices[2].bValid = true;

        return 0;
    }

    public int TSP_Open(DEVICE pdev) {

        // The tag the app was handed is the device's handle.
        tag = (Tag) pdev.hHandle;
        if (tag == null) {
            return RT_FAILED;
        }
        // A repeat open of the same tag while connected returns at once without touching the
        // timeout.
        if (tag.equals(lastTag)&&isConnected) {
            return 0;
        } else {
            Log.w(TAG,"nfc连接");
            Log.w(TAG,"tag.hashcode = "+tag.hashCode());
            Log.w(TAG,"isConnected = "+isConnected);
            Log.w(TAG,"nfcTag = "+nfcTag);
            Log.w(TAG,"tag.equals(lastTag) = "+tag.equals(lastTag));
            if (nfcTag == null){
                Log.w(TAG,"nfcTag又被初始化了");
                // The IsoDep object is rebuilt only when none exists or the tag's hash differs
                // from the last connected tag.
                nfcTag = IsoDep.get(tag);}
            else if(tag!=null&&lastTag!=null) {
                if(tag.hashCode()!=lastTag.hashCode()) {
                    nfcTag = IsoDep.get(tag);
                }
            }
            Log.w(TAG,"nfcTag.hashcode = "+nfcTag.hashCode());
            for(String support : tag.getTechList())
                Log.i(TAG,"support : "+support);
            Log.w(TAG,"infcTag.isConnected() = "+nfcTag.isConnected());
            // lastTag and the 1000 ms timeout are set only when a connection is actually made
            // here.
            if (!nfcTag.isConnected()) {
                try {
                    nfcTag.connect();
                } catch (IOException e) {
                    e.printStackTrace();
                    return RT_FAILED;
                }
                nfcTag.setTimeout(1000);
                Log.i(TAG, "设置NFC超时时间 = " + nfcTag.getTimeout());
                lastTag = tag;
            }
        }
        isConnected = true;
        return 0;
    }


    /**
     * nfcTag is kept after closing, so TSP_Open reuses it unless a different tag arrives.
     */
    public void disconnect() throws IOException {
        if(nfcTag!=null) {
            nfcTag.close();
            Log.w(TAG,"nfc关闭");
            Log.w(TAG,"tag.hashcode = "+tag.hashCode());
            Log.w(TAG,"nfcTag.hashcode = "+nfcTag.hashCode());
        }
        instance = null;
        isConnected = false;
    }

    public int TSP_Close(DEVICE pdev) {

        // Close errors are printed and ignored, so this always returns 0.
        pdev.iInUse = 0;
        try {
            disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void TSP_DestroyParams() {
    }

    private static byte[] HexString2Bytes(String src) {
        byte[] tmp = src.getBytes();
        byte[] ret = new byte[tmp.length / 2];
        for (int i = 0; i < ret.length; i++) {
            // Each pair of characters becomes one byte and an odd trailing character is dropped.
            ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);
        }
        return ret;
    }

    private static byte uniteBytes(byte src0, byte src1) {
        byte b0 = Byte.decode("0x" + new String(new byte[]{src0})).byteValue();
        b0 = (byte) (b0 << 4);
        byte b1 = Byte.decode("0x" + new String(new byte[]{src1})).byteValue();
        // The high nibble is shifted left 4 and XOR joins the low one, e.g. "3F" gives 0x30 ^ 0x0F
        // = 0x3F.
        byte ret = (byte) (b0 ^ b1);
        return ret;
    }

    /**
     * Writes two uppercase hex digits per byte, e.g. 0x9A becomes "9A"; nlen must not exceed
     * cData.length.
     */
    private String To_Hex(byte[] cData, int nlen) {
        int j;
        byte[] hexChars = new byte[nlen * 2];
        byte[] hexval = {
                (byte) '0', (byte) '1', (byte) '2', (byte) '3',
                (byte) '4', (byte) '5', (byte) '6', (byte) '7',
                (byte) '8', (byte) '9', (byte) 'A', (byte) 'B',
                (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F'};
        for (j = 0; j < nlen; j++) {
            int v = cData[j] & 0xFF;
            hexChars[j * 2] = hexval[(v >> 4) & 0x0f];
            hexChars[j * 2 + 1] = hexval[v & 0x0f];
        }
        return new String(hexChars);
    }
}
