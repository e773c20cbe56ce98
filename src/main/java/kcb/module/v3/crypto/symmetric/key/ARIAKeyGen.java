/*
 * Generates a random key for ARIA codes of a requested bit length with a JCA KeyGenerator and
 * returns its raw bytes.
 */
package kcb.module.v3.crypto.symmetric.key;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

import kcb.module.v3.exception.InvalidAlgorithmException;
import kcb.module.v3.util.ExceptionUtil;

public class ARIAKeyGen extends SymmetricKeyGen {

    public byte[] generate(int length) throws InvalidAlgorithmException {
        KeyGenerator keyGen;
        try {
            keyGen = KeyGenerator.getInstance("AES");
        }catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmException("ARIA key generate Error" + ExceptionUtil.getStackTrace(e));
        }
        // Length is in bits, so 128 yields 16 bytes. A size the generator rejects throws the
        // unchecked InvalidParameterException, not InvalidAlgorithmException.
        keyGen.init(length, new SecureRandom());
        Key key = keyGen.generateKey();
        return key.getEncoded();
    }
}
