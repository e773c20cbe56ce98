package kcb.module.v3.util;

public class PaddingUtil {

    /**
     * Left-pads s with '0' to width characters; a longer s is returned as it is.
     */
    public static String padLeftWithZero(String s, int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }
}
