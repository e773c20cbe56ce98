package kcb.module.v3.util;

public class ArrayUtil {

    /**
     * Returns a new array with the bytes of src from index from (inclusive) to index to (exclusive).
     */
    public static byte[] copyOfRange(byte[] src, int from, int to) {
        byte[] dest = new byte[to - from];
        System.arraycopy(src, from, dest, 0, dest.length);
        return dest;
    }
}
