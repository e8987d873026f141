/*
 * Converts between hex text and bytes, and between decimal and hexadecimal number strings. The two
 * general base conversions also log each input and result, while the colour variant pads its
 * output to an even number of digits.
 */
package com.prinotia.util;

public class ByteUtils {
    private final static String TAG = ByteUtils.class.getSimpleName();
    /**
     * byte数组转16进制encode
     */
    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();


    /**
     * 把16进制字符串encode转换为byte数组 ！！
     */
    public static byte[] hexStringToBytes(String hex){
        // Reads two hex digits per byte, high nibble first, so the length must be even; "1F" gives
        // the single byte 31.
        int l = hex.length();
        byte[] data = new byte[l/2];
        for (int i = 0; i < l; i += 2) {
            data[i/2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }
    /**
     * byte数组转换为16进制字符串encode
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte into 0 to 255, so -1 becomes "FF" instead of
            // giving a negative index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * 10进制转换为16进制.
     */
    public static String base10toBase16(String base10){
        String base16str = Integer.toHexString(StrUtil.safeInt(base10));
        LogUtil.i(TAG,new Throwable().getStackTrace()[0].getMethodName() + " " + base10 + "->" + base16str);
        return base16str;
    }

    //专门给颜色的用的10转16进制
    //目的是前面会补0
    public static String color_base10toBase16(String base10){
        // Examples: "10" gives "a" then "0a", "255" gives "ff" unchanged, and "4095" gives "fff"
        // then "0fff". Output is lowercase, unlike bytesToHex.
        String base16str = Integer.toHexString(StrUtil.safeInt(base10));
        int l = base16str.length();
        if(l%2 == 1){ //奇数位
            base16str = "0" + base16str;
        }
        return base16str;
    }

    /**
     * 16进制转换为10进制
     */
    public static String base16toBase10(String base16){
        // Integer.parseInt throws NumberFormatException for text that is not valid hex, and that
        // exception propagates out of this method.
        String base10str = String.valueOf(Integer.parseInt(base16,16));
        LogUtil.i(TAG,new Throwable().getStackTrace()[0].getMethodName() + " " + base16 + "->" + base10str);
        return base10str;
    }
}
