package kcb.module.v3.util;

import java.util.Arrays;

public class StringUtil {

    /**
     * True when both arrays are null, or both hold equal strings in the same order.
     */
    public static boolean compareStrArr(String[] a, String[] b) {
        return Arrays.equals(a, b);
    }
}
