/*
 * Encrypts and decrypts bytes and strings with DES, using a key built from the first 8 bytes of a
 * string. Strings pass through a percent-style text encoding twice, so the output holds only
 * letters, digits and percent escapes; decryption undoes both layers and then decrypts in 8-byte
 * chunks. Hex helpers convert between byte arrays and lowercase hex text.
 */
package com.lorvotor.trial.util.crypto;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {
    private static String defaultKey = "DES_KEY_PLACEHOLDER";

    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;

    /**
     * Both ciphers are set up once with the same key and reused by every call; key bytes come from
     * the default charset.
     */
    public DesCipher(String strKey) throws Exception {
        Key key = buildKey(strKey.getBytes());

        this.encryptCipher = Cipher.getInstance("DES");
        this.encryptCipher.init(Cipher.ENCRYPT_MODE, key);

        this.decryptCipher = Cipher.getInstance("DES");
        this.decryptCipher.init(Cipher.DECRYPT_MODE, key);
    }

    public DesCipher() throws Exception {
        this(defaultKey);
    }

    public byte[] encryptBytes(byte[] arrB) throws Exception {
        return encryptCipher.doFinal(arrB);
    }

    public String encryptString(String strIn) throws Exception {
        byte[] arrTmp = encryptBytes(strIn.getBytes());
        // The second pass escapes the '%' signs of the first: byte 0x2F becomes "%2F", then
        // "%252F".
        String strtmp = encodeUrl(arrTmp, arrTmp.length);
        return encodeUrl(strtmp.getBytes(), strtmp.getBytes().length);
    }

    public byte[] decryptBytes(byte[] arrB) throws Exception {
        return (decryptCipher.doFinal(arrB));
    }

    /**
     * Reverses encryptString: two decodeUrl passes, then each 8-byte chunk is decrypted separately
     * and the texts are joined.
     */
    public String decryptString(String strIn) throws Exception {
        byte[] arrB = new byte[8];
        byte[] strTemp = decodeUrl(strIn.getBytes(), strIn.getBytes().length).getBytes();
        byte[] temp = decodeUrl(strTemp, strTemp.length).getBytes();

        int FLength = temp.length;
        int FPoint = 0;
        String strOut = "";

        // decrypt block by block, 8 bytes at a time
        while (FLength > FPoint) {
            if (FPoint + 8 <= FLength) {
                for (int i = 0; i < arrB.length; i++) {
                    arrB[i] = temp[i + FPoint];
                }
            } else {
                for (int i = 0; i < FLength - FPoint; i++) {
                    arrB[i] = temp[i + FPoint];
                }
            }
            byte[] arrOut = decryptBytes(arrB); // get decode value
            String strOutTemp = new String(arrOut);
            strOut = strOut + strOutTemp;
            FPoint += 8;
        }
        return strOut;
    }

    /**
     * Copies at most 8 bytes into a zeroed array: "abc" gives a, b, c and five zero bytes, and
     * longer input is cut to 8.
     */
    private Key buildKey(byte[] arrBTmp) throws Exception {
        // create an empty 8-byte array
        byte[] arrB = new byte[8];

        for (int i = 0; i < arrBTmp.length && i < arrB.length; i++) {
            arrB[i] = arrBTmp[i];
        }

        return new SecretKeySpec(arrB, "DES");
    }

    /**
     * Keeps ASCII letters and digits and writes every other byte as '%' plus two uppercase hex
     * digits; only the first ilength bytes are read, and null gives "".
     */
    public static String encodeUrl(byte[] arrB, int ilength) {
        int iFrom = 0;
        int ichar;
        char[] achar = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        String strOut = "";
        if (arrB == null)
            return "";
        while (iFrom < ilength) {
            ichar = (int) arrB[iFrom];
            // Bytes are signed, so 256 is added: -61 becomes 195, written "%C3" since 195/16 = 12
            // gives C and 195%16 = 3.
            if (ichar < 0) {
                ichar += 256;
            }
            if (ichar >= 'a' && ichar <= 'z') {
                ichar += 'a' - 'a';
                strOut = strOut + (char) (ichar);
            } else if (ichar >= 'A' && ichar <= 'Z') {
                ichar += 'A' - 'A';
                strOut = strOut + (char) (ichar);
            } else if (ichar >= '0' && ichar <= '9') {
                ichar += '0' - '0';
                strOut = strOut + (char) (ichar);
            } else {
                strOut += "%";
                strOut = strOut + achar[ichar / 16];
                strOut = strOut + achar[ichar % 16];
            }
            iFrom++;
        }
        return strOut;
    }

    /**
     * Copies letters, digits and '.', stops at a zero byte, and treats any other character as an
     * escape whose next two characters are hex digits of either case; each escape needs both
     * characters inside the array.
     */
    public static String decodeUrl(byte[] arrB, int ilength) {
        if (arrB == null)
            return "";
        // Two spare bytes leave room for the closing zero written after the loop.
        byte[] arrOut = new byte[ilength + 2];
        int iFrom = 0, iPos = 0, ichar;
        for (int i = 0; i < arrOut.length; i++) {
            arrOut[i] = 0;
        }
        while (iPos < ilength) {
            if (arrB[iPos] >= 'a' && arrB[iPos] <= 'z' || arrB[iPos]
                    >= 'A' && arrB[iPos] <= 'Z' || arrB[iPos] >= '0'
                    && arrB[iPos] <= '9' || arrB[iPos] == '.') {
                arrOut[iFrom] += arrB[iPos];
            } else if (arrB[iPos] == (byte) 0) {
                break;
            } else {
                iPos++;

                if (arrB[iPos] >= '0' && arrB[iPos] <= '9') {
                    ichar = arrB[iPos] - '0';
                } else if (arrB[iPos] >= 'a' && arrB[iPos] <= 'z') {
                    ichar = arrB[iPos] - 'a' + 10;
                } else {
                    ichar = arrB[iPos] - 'A' + 10;
                }
                // Example "%C3": 16 × 12 = 192 plus 3 is 195, which the byte store narrows to -61,
                // the encoded byte.
                arrOut[iFrom] += (byte) 16 * ichar;
                iPos++;
                if (arrB[iPos] >= '0' && arrB[iPos] <= '9') {
                    ichar = arrB[iPos] - '0';
                } else if (arrB[iPos] >= 'a' && arrB[iPos] <= 'z') {
                    ichar = arrB[iPos] - 'a' + 10;
                } else {
                    ichar = arrB[iPos] - 'A' + 10;
                }
                arrOut[iFrom] += (byte) ichar;
            }
            iPos++;
            iFrom++;
        }
        arrOut[iFrom] = 0;
        return new String(arrOut);
    }


    /**
     * Two lowercase hex digits per byte, zero-padded: 10 becomes "0a" and -1 becomes "ff".
     */
    public static String bytesToHex(byte[] b) throws Exception {
        int len = b.length;
        StringBuffer sb = new StringBuffer(len * 2);
        for (int i = 0; i < len; i++) {
            int byteInt = b[i];
            while (byteInt < 0) {
                byteInt += 256;
            }
            if (byteInt < 16) {
                sb.append("0");
            }
            sb.append(Integer.toString(byteInt, 16));
        }
        return sb.toString();
    }

    /**
     * Each pair of characters becomes one byte: "ff" gives 255, stored as -1. Input needs an even
     * length, since an odd last character makes the two-byte String read past the end; non-hex
     * pairs throw NumberFormatException.
     */
    public static byte[] hexToBytes(String hexStr) throws Exception {
        byte[] b = hexStr.getBytes();
        int len = b.length;
        byte[] b2 = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            String item = new String(b, i, 2);
            b2[i / 2] = (byte) Integer.parseInt(item, 16);
        }
        return b2;
    }


}
