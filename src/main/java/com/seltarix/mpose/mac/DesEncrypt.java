/*
 * Wraps the Des routines in hex-string helpers. Each cipher method decodes its hex data and key
 * with StrToHex, sizes the key for the block routine, enciphers 8-byte blocks one by one with no
 * chaining, and returns hex. The MAC methods pass straight to Des, PinBlock_ANSX98 and
 * getDisperseKey build on Des3EncryptOrDecyrpt, and every call shares the one Des field.
 */
package com.seltarix.mpose.mac;

import com.seltarix.asp.Des;
import com.seltarix.utils.PubUtils;

public class DesEncrypt {
    // ------变量定义-----//
    Des des = new Des();

    public String DesEncryptOrDecyrpt(String strIn, String strKey,
                                      boolean IsEncrypt) {
        // Keys longer than 8 bytes are cut to their first 8, and shorter ones are filled with
        // 0xff; a 6-byte key becomes those 6 bytes followed by ff ff.
        byte[] key = PubUtils.StrToHex(strKey);
        byte[] text = PubUtils.StrToHex(strIn);
        byte[] pad = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        byte key1[] = new byte[8];
        if (key.length >= 8) {
            Memcpy(key1, key, 0, 0, 8);
        } else if (key.length < 8) {
            Memcpy(key1, key, 0, 0, key.length);
            Memcpy(key1, pad, key.length, 0, 8 - key.length);
        }
        // A partial tail is padded to a full block, so for 13 input bytes blocks=1, Rblocks=5 and
        // len=16, and the last block is bytes 8..12 followed by three ff bytes.
        int blocks = (text.length) / 8;
        int Rblocks = text.length - blocks * 8;
        int len;
        if (Rblocks == 0)
            len = 8 * blocks;
        else
            len = 8 * (blocks + 1);
        byte result[] = new byte[len];
        byte bResult[] = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
        // The starting contents of btext are never used, because each pass writes all 8 bytes
        // before the cipher call.
        byte btext[] = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
        for (int i = 0; i < blocks; i++) {
            Memcpy(btext, text, 0, 8 * i, 8);
            des.DES_Block(key1, btext, bResult, IsEncrypt);
            Memcpy(result, bResult, 8 * i, 0, 8);
        }
        if (Rblocks != 0) {
            Memcpy(btext, text, 0, text.length - Rblocks, Rblocks);
            Memcpy(btext, pad, Rblocks, 0, 8 - Rblocks);
            des.DES_Block(key1, btext, bResult, IsEncrypt);
            // text.length - Rblocks equals 8 * blocks, so the padded tail's output lands right
            // after the full blocks.
            Memcpy(result, bResult, text.length - Rblocks, 0, 8);
        }
        return PubUtils.HexTostr(result);
    }

    public String Des2EncryptOrDecyrpt(String strIn, String strKey, boolean IsEncrypt) {

        byte key[] = PubUtils.StrToHex(strKey);
        byte text[] = PubUtils.StrToHex(strIn);
        byte pad[] = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                (byte) 0xff, (byte) 0xff, (byte) 0xff};
        byte key1[] = new byte[16];
        // This is the same flow as the 8-byte version, but the 16-byte key for DES2_Block is
        // truncated or filled with 0xff.
        if (key.length >= 16) {
            Memcpy(key1, key, 0, 0, 16);
        } else if (key.length < 16) {
            Memcpy(key1, key, 0, 0, key.length);
            java.util.Arrays.fill(key1, key.length, 16, (byte) 0xff);
        }
        int blocks = text.length / 8;
        int Rblocks = text.length - blocks * 8;
        int len;
        if (Rblocks == 0)
            len = 8 * blocks;
        else
            len = 8 * (blocks + 1);
        byte result[] = new byte[len];
        byte[] bResult = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
        byte btext[] = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
        for (int i = 0; i < blocks; i++) {
            Memcpy(btext, text, 0, 8 * i, 8);
            des.DES2_Block(key1, btext, bResult, IsEncrypt);
            Memcpy(result, bResult, 8 * i, 0, 8);
        }
        if (Rblocks != 0) {
            Memcpy(btext, text, 0, text.length - Rblocks, Rblocks);
            Memcpy(btext, pad, Rblocks, 0, 8 - Rblocks);
            des.DES2_Block(key1, btext, bResult, IsEncrypt);
            Memcpy(result, bResult, text.length - Rblocks, 0, 8);
        }

        return PubUtils.ByteArrayToHex(result);
    }

    public String Des3EncryptOrDecyrpt(String strIn, String strKey, boolean IsEncrypt) {

        byte key[] = PubUtils.StrToHex(strKey);
        byte text[] = PubUtils.StrToHex(strIn);
        // Data tails here are padded with 80 and then zeros, and a short key is filled from the
        // same bytes.
        byte pad[] = {(byte) 0x80, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00};
        byte key1[] = new byte[16];
        // A 10-byte key, for example, gets min(8, 6) = 6 pad bytes, 80 00 00 00 00 00, at offsets
        // 10..15.
        if (key.length >= 16) {
            Memcpy(key1, key, 0, 0, 16);
        } else if (key.length < 16) {
            Memcpy(key1, key, 0, 0, key.length);
            // the pad is 80 and zeros; key1 is already zero past the pad's 8 bytes
            Memcpy(key1, pad, key.length, 0, Math.min(8, 16 - key.length));
        }
        int blocks = text.length / 8;
        int Rblocks = text.length - blocks * 8;
        int len;
        if (Rblocks == 0)
            len = 8 * blocks;
        else
            len = 8 * (blocks + 1);
        byte result[] = new byte[len];
        byte[] bResult = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
        byte btext[] = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
        for (int i = 0; i < blocks; i++) {
            Memcpy(btext, text, 0, 8 * i, 8);
            // This is the same DES2_Block call as in Des2EncryptOrDecyrpt; only the padding of key
            // and tail differs.
            des.DES2_Block(key1, btext, bResult, IsEncrypt);
            Memcpy(result, bResult, 8 * i, 0, 8);
        }
        if (Rblocks != 0) {
            Memcpy(btext, text, 0, text.length - Rblocks, Rblocks);
            Memcpy(btext, pad, Rblocks, 0, 8 - Rblocks);
            des.DES2_Block(key1, btext, bResult, IsEncrypt);
            Memcpy(result, bResult, text.length - Rblocks, 0, 8);
        }
        return PubUtils.ByteArrayToHex(result);
    }

    // MAC简易验证方法
    public String Mac(String strIn, String strInit, String strKey) {
        // The Des MAC routines take the init value first, then the data, then the key, so the
        // arguments are reordered from this method's signature. Mac_ANSX99 and Mac_ANSX919 do the
        // same.
        byte[] result = des.MAC(PubUtils.StrToHex(strInit), PubUtils
                        .StrToHex(strIn), PubUtils.StrToHex(strKey)
        );
        return PubUtils.ByteArrayToHex(result);

    }

    // MAC正常验证方法
    public String Mac_ANSX99(String strIn, String strInit, String strKey) {
        byte[] result = des.MAC_ANSI_X99(PubUtils.StrToHex(strInit), PubUtils
                        .StrToHex(strIn), PubUtils.StrToHex(strKey)
        );
        return PubUtils.ByteArrayToHex(result);

    }

    // MAC正常验证方法
    public String Mac_ANSX919(String strIn, String strInit, String strKey) {
        byte[] result = des.MAC_ANSI_X919(PubUtils.StrToHex(strInit), PubUtils
                        .StrToHex(strIn), PubUtils.StrToHex(strKey)
        );
        return PubUtils.ByteArrayToHex(result);

    }

    /**
     * pan needs at least 13 characters, or arraycopy throws. The 12 taken are those just before
     * the last one; for a 16-digit pan these are indexes 3..14. The resulting block is then
     * encrypted with Des3EncryptOrDecyrpt.
     */
    public String PinBlock_ANSX98(String pincode, String pan, String strKey) {
        byte[] pindata = pincode.getBytes();
        byte[] pandata = pan.getBytes();
        byte[] panblock = new byte[12];
        System.arraycopy(pandata, pandata.length - 13, panblock, 0, 12);
        byte[] result = des.PINBLOCK_X98_FORMAT(PubUtils.ASCII_To_BCD(pindata, pindata.length),
                PubUtils.ASCII_To_BCD(panblock, panblock.length));
        return Des3EncryptOrDecyrpt(PubUtils.HexTostr(result), strKey, true);

    }

    /**
     * pin加密方式
     *
     * @param strPin 明文
     */
    public String PinToMac(String strPin) {
        // Null or empty input yields null instead of a MAC.
        if (strPin == null || strPin.length() == 0) {
            return null;
        } else {
            // Mac decodes its data with StrToHex, so the raw text is first converted by
            // StringToHex.
            String hexPin = PubUtils.StringToHex(strPin);
            return Mac(hexPin, "0000000000000000", "0000000000000000");
        }
    }

    /**
     * Copies byte by byte with no checks of its own, so an out-of-range index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void Memcpy(byte[] output, byte[] input, int outpos,
                               int inpos, int len) {
        for (int i = 0; i < len; i++)
            output[outpos + i] = input[inpos + i];
    }

    public String getDisperseKey(String key, String random) {
        // The key must be 32 hex characters (16 bytes) and random 16 (8 bytes); any other length
        // returns null.
        if (key.length() != 32 || random.length() != 16) {
            return null;
        }
        // DKA is random encrypted under key, and DKB is random with every byte xored with 0xff
        // (0x3c becomes 0xc3) encrypted the same way. Each is one block, so the result is 32 hex
        // characters.
        String DKA = Des3EncryptOrDecyrpt(random, key, true);
        byte[] randomByte = PubUtils.StrToHex(random);
        for (int i = 0; i < randomByte.length; i++) {
            randomByte[i] = (byte) (randomByte[i] ^ 0xff);
        }
        String invertedRandom = PubUtils.ByteArrayToHex(randomByte);
        String DKB = Des3EncryptOrDecyrpt(invertedRandom, key, true);
        return DKA + DKB;
    }

    public static void main(String[] args) {
        // A demo run that prints an X9.9 MAC and a Des3 decryption of fixed sample values.
        String mackey = "85ef4f753905d284";
        String macin = "301F311CAC130BB8D611A89C336E05F89A6E48BBC6EE269C";
        String strint = "0000000000000000";
        DesEncrypt des = new DesEncrypt();
        String mac = des.Mac_ANSX99(macin, strint, mackey);
        System.out.println(mac);

        String desencode = des.Des3EncryptOrDecyrpt("151337ADE788CA1A", "cb60c11ba8c9d58adc26d8e35eeca313", false);
        System.out.println(desencode);
    }
}
