/*
 * Parses and builds the 76-byte container record as hex strings. The record holds a 64-byte name,
 * then for the signing and the exchange key pair each: three one-byte FIDs, a reserved byte and a
 * key-length code, then two reserved bytes. resolve cuts the hex of allByte into these fields and
 * derives the certificate and key-type flags. initNullContainer, reSet, updateKeyLen and
 * updateFileId rewrite only the string fields and never touch the flags. toString joins the fields
 * back in record order.
 */
package com.seltarix.aspdatastructure;

import com.seltarix.utils.PubUtils;

import java.util.Random;

/**
 * 描  述：container 内部解析结构
 */
public class ContainerInfo {
    /**
     * 签名公钥FID
     */
    public String SignPublicKeyFileID;
    /**
     * 签名私钥FID
     */
    public String SignPrivateKeyFileID;
    /**
     * 签名证书FID
     */
    public String SignCertificateFileID;
    /**
     * 保留字节
     */
    public String reserve1;
    /**
     * 签名密钥长度
     */
    public String signKeyLen;
    /**
     * 加密公钥FID
     */
    public String ExchangePublicKeyFileID;
    /**
     * 加密私钥FID
     */
    public String ExchangePrivateKeyFileID;
    /**
     * 加密证书FID
     */
    public String ExchangeCertificateFileID;
    /**
     * 保留字节
     */
    public String reserve2;
    /**
     * 加密密钥长度
     */
    public String exchangeKeyLen;
    /**
     * 保留字节
     */
    public String reserve;
    /**
     * 容器名称
     */
    public String ContainerName;
    public int index = -1;
    /**
     * Set only by resolve, through mateStr, and never put back to false, so a second resolve on
     * another record keeps flags from the first.
     */
    public boolean isRSA1024 = false;
    public boolean isRSA2048 = false;
    public boolean isHaveRSA = false;
    public boolean isHaveSM2 = false;
    public boolean isHaveCert = false;
    /**
     * The reference is stored as passed. The update methods change only the string fields, so
     * after them toString, not allByte, holds the current record.
     */
    public byte[] allByte;

    /**
     * 构造函数
     * @param all byte[76]
     */
    public ContainerInfo(byte[] all) {
        allByte = all;
    }

    public boolean resolve() {
        boolean result = true;
        try {
            // The offsets assume two hex characters per byte: the name takes 128 characters (64
            // bytes) and each FID or length one byte, 152 characters in all, matching the 76-byte
            // record. Any extra bytes are ignored.
            String all = PubUtils.ByteArrayToHex(allByte);
            ContainerName = all.substring(0, 128);
            SignPublicKeyFileID = all.substring(128, 130);
            SignPrivateKeyFileID = all.substring(130, 132);
            SignCertificateFileID = all.substring(132, 134);
            reserve1 = all.substring(134, 136);
            signKeyLen = all.substring(136, 138);
            ExchangePublicKeyFileID = all.substring(138, 140);
            ExchangePrivateKeyFileID = all.substring(140, 142);
            ExchangeCertificateFileID = all.substring(142, 144);
            reserve2 = all.substring(144, 146);
            exchangeKeyLen = all.substring(146, 148);
            reserve = all.substring(148, 152);
            isHaveCert = isHaveCert();
            if (isHaveCert)
                checkCertType();
        } catch (Exception e) {
            // A record shorter than 152 hex characters makes a substring call throw; the result is
            // false, but fields assigned before the failure keep their new values.
            result = false;
        }
        return result;
    }

    /**
     * Each role's length code counts only if that role has a certificate; for example, sign
     * certificate FID "00" with signKeyLen "80" leaves isRSA1024 false.
     */
    private boolean checkCertType() {
        boolean result = true;
        try {
            if (isSignCert())
                mateStr(signKeyLen);
            if (isexchangeCert())
                mateStr(exchangeKeyLen);
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reverse of updateKeyLen: "80" marks RSA-1024, "04" RSA-2048 and "15" SM2. Any other code,
     * such as "00" or "ff", sets no flag.
     */
    private void mateStr(String str) {
        switch (str) {
            case "80":
                isRSA1024 = true;
                isHaveRSA = true;
                break;
            case "04":
                isRSA2048 = true;
                isHaveRSA = true;
                break;
            case "15":
                isHaveSM2 = true;
                break;

            default:
                break;
        }
    }

    /**
     * True when either role has a certificate FID; false only when both are "00" or "ff".
     */
    public boolean isHaveCert() {
        boolean result = true;
        try {
            if (!isSignCert() && !isexchangeCert())
                result = false;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public boolean isSignCert() {
        boolean result = true;
        try {
            // "00" or "ff" in either case means no certificate. A null FID, as before resolve or
            // initNullContainer, matches neither test and counts as present.
            if ("00".equals(SignCertificateFileID) || "ff".equalsIgnoreCase(SignCertificateFileID)) {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public boolean isexchangeCert() {
        boolean result = true;
        try {
            if ("00".equals(ExchangeCertificateFileID) || "ff".equalsIgnoreCase(ExchangeCertificateFileID)) {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    @Override
    public String toString() {
        // Appends in the order and widths resolve cut them, so straight after a successful resolve
        // this equals the first 152 hex characters of allByte. Null fields appear as "null".
        StringBuffer sb = new StringBuffer();
        sb.append(ContainerName).append(SignPublicKeyFileID).append(SignPrivateKeyFileID).append(SignCertificateFileID)
                .append(reserve1).append(signKeyLen).append(ExchangePublicKeyFileID).append(ExchangePrivateKeyFileID)
                .append(ExchangeCertificateFileID).append(reserve2).append(exchangeKeyLen).append(reserve);
        return sb.toString();
    }

    /**
     * Gives a random name and "00" in every FID and length, which isSignCert and isexchangeCert
     * read as having no certificate.
     */
    public boolean initNullContainer() {
        boolean result = true;
        try {
            createNameForRandom();
            SignPublicKeyFileID = "00";
            SignPrivateKeyFileID = "00";
            SignCertificateFileID = "00";
            reserve1 = "00";
            signKeyLen = "00";
            ExchangePublicKeyFileID = "00";
            ExchangePrivateKeyFileID = "00";
            ExchangeCertificateFileID = "00";
            reserve2 = "00";
            exchangeKeyLen = "00";
            reserve = "0000";
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 64 bytes from java.util.Random give a 128-character name, the width resolve reads.
     */
    private void createNameForRandom() {
        Random random = new Random();
        byte[] nameByte = new byte[64];
        for (int i = 0; i < 64; i++) {
            nameByte[i] = (byte) random.nextInt(256);
        }
        ContainerName = PubUtils.ByteArrayToHex(nameByte);
    }

    /**
     * <p> Description: 更新密钥长度
     *
     * @param isSign
     * @param keyLen
     */
    public void updateKeyLen(boolean isSign, String keyLen) {
        // An unrecognised keyLen stores an empty string, which mateStr later ignores; a null
        // keyLen throws from the switch.
        String keylen = "";
        switch (keyLen) {
            case "SM2":
                keylen = "15";
                break;
            case "1024":
                keylen = "80";
                break;
            case "2048":
                keylen = "04";
                break;

            default:
                break;
        }
        if (isSign)
            signKeyLen = keylen;
        else
            exchangeKeyLen = keylen;
    }

    public void updateFileId(boolean isSign, ContainerInfo info) {
        // isHaveCert() is worked out from the FIDs held now, so a second call keeps what the first
        // stored. A container without a certificate is first zeroed and takes the other
        // container's name.
        if (!isHaveCert()) {
            initNullContainer();
            ContainerName = info.ContainerName;
        }
        // Copies the three FIDs and the length code of one role only; the other role's fields stay
        // as they were.
        if (isSign) {
            SignCertificateFileID = info.SignCertificateFileID;
            SignPrivateKeyFileID = info.SignPrivateKeyFileID;
            SignPublicKeyFileID = info.SignPublicKeyFileID;
            signKeyLen = info.signKeyLen;
        } else {
            ExchangeCertificateFileID = info.ExchangeCertificateFileID;
            ExchangePrivateKeyFileID = info.ExchangePrivateKeyFileID;
            ExchangePublicKeyFileID = info.ExchangePublicKeyFileID;
            exchangeKeyLen = info.exchangeKeyLen;
        }
    }

    /**
     * Fills every field with 0xff bytes: the name becomes 128 "f" characters, and both roles then
     * count as having no certificate.
     */
    public void reSet() {
        byte[] temp = new byte[64];
        for (int i = 0; i < temp.length; i++) {
            temp[i] = (byte) 0xff;
        }
        ContainerName = PubUtils.ByteArrayToHex(temp);
        SignPublicKeyFileID = "ff";
        SignPrivateKeyFileID = "ff";
        SignCertificateFileID = "ff";
        // 保留字节
        reserve1 = "ff";
        // 签名密钥长度
        signKeyLen = "ff";
        // 加密公钥FID
        ExchangePublicKeyFileID = "ff";
        // 加密私钥FID
        ExchangePrivateKeyFileID = "ff";
        // 加密证书FID
        ExchangeCertificateFileID = "ff";
        // 保留字节
        reserve2 = "ff";
        // 加密密钥长度
        exchangeKeyLen = "ff";
        // 保留字节
        reserve = "ffff";
    }
}
