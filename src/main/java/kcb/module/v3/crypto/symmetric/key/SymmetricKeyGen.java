/*
 * Picks a key generator from a two-character algorithm code. Callers then call generate with a bit
 * length.
 */
package kcb.module.v3.crypto.symmetric.key;

import kcb.module.v3.exception.InvalidAlgorithmException;

public abstract class SymmetricKeyGen {

    public abstract byte[] generate(int length) throws InvalidAlgorithmException;

    /**
     * Codes 01 and 04 give AES, 02 and 05 give SEED, and 03 and 06 give ARIA. Codes 51 to 53,
     * which Symmetric accepts, throw here, as does any other code.
     */
    public static SymmetricKeyGen getInstance(String algotype) throws InvalidAlgorithmException {
        if (algotype.equals("04") ||
            algotype.equals("01")) {
            return new AESKeyGen();
        } else if (algotype.equals("05") ||
            algotype.equals("02")) {
            return new SEEDKeyGen();
        } else if (algotype.equals("06") ||
            algotype.equals("03")) {
            return new ARIAKeyGen();
        } else {
            throw new InvalidAlgorithmException("SymmetricKeyGen getInstance Error");
        }
    }
}
