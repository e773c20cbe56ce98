/*
 * Defines the encrypt/decrypt contract shared by AES, SEED and ARIA, plus a factory that picks one
 * from a two-character code. Callers then pass key, IV and data on each call.
 */
package kcb.module.v3.crypto.symmetric;

import kcb.module.v3.exception.DecryptException;
import kcb.module.v3.exception.EncryptException;
import kcb.module.v3.exception.InvalidAlgorithmException;
import kcb.module.v3.exception.InvalidInitKeyException;

public abstract class Symmetric {

    public abstract byte[] encrypt(byte[] key, byte[] iv, byte[] plain) throws InvalidAlgorithmException,
        InvalidInitKeyException, EncryptException;

    public abstract byte[] decrypt(byte[] key, byte[] iv, byte[] cipher) throws InvalidAlgorithmException,
        InvalidInitKeyException, DecryptException;

    /**
     * Three codes map to each cipher: 01, 04 and 51 to AES; 02, 05 and 52 to SEED; 03, 06 and 53
     * to ARIA. Any other code throws, a null code throws NullPointerException, and each call
     * returns a new object.
     */
    public static Symmetric getInstance(String algotype) throws InvalidAlgorithmException {
        // AES
        if (algotype.equals("04") ||
            algotype.equals("01") ||
            algotype.equals("51")) {
            return new AES();
        }
        // SEED
        else if (algotype.equals("05") ||
            algotype.equals("02") ||
            algotype.equals("52")) {
            return new SEED();
        }
        // ARIA
        else if (algotype.equals("06") ||
            algotype.equals("03") ||
            algotype.equals("53")) {
            return new ARIA();
        } else {
            throw new InvalidAlgorithmException("Symmetric getInstance Error");
        }
    }
}
