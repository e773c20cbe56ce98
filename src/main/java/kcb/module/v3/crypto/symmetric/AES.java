/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS#5 padding through the JCA, as
 * the Symmetric implementation chosen for AES codes. Each call builds a fresh Cipher, so an
 * instance keeps no state between calls. Every checked JCA exception is rewrapped as one of the
 * module's exceptions, with the stack trace text appended to the message.
 */
package kcb.module.v3.crypto.symmetric;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kcb.module.v3.exception.DecryptException;
import kcb.module.v3.exception.EncryptException;
import kcb.module.v3.exception.InvalidAlgorithmException;
import kcb.module.v3.exception.InvalidInitKeyException;
import kcb.module.v3.util.ExceptionUtil;

public class AES extends Symmetric {
    public byte[] encrypt(byte[] key, byte[] iv, byte[] plain) throws InvalidAlgorithmException,
        InvalidInitKeyException, EncryptException {
        // Built outside the try, so a null or empty key escapes as an unchecked
        // IllegalArgumentException rather than InvalidInitKeyException.
        SecretKey secureKey = new SecretKeySpec(key, "AES");
        Cipher cipherEngine;
        try {
            cipherEngine = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            // The key length picks the AES variant: 16, 24 or 32 bytes, with other lengths giving
            // InvalidKeyException. The IV must be 16 bytes or init throws
            // InvalidAlgorithmParameterException, and both failures become
            // InvalidInitKeyException.
            cipherEngine.init(Cipher.ENCRYPT_MODE, secureKey, new IvParameterSpec(iv));
            // Output is the plaintext rounded up to the next multiple of 16 bytes, with at least
            // one padding byte added: 20 bytes give 32, and exactly 16 bytes also give 32.
            return cipherEngine.doFinal(plain);
        }catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmException("AES encrypt Error - NoSuchAlgorithm " + ExceptionUtil.getStackTrace(e));
        }catch (NoSuchPaddingException e) {
            throw new InvalidAlgorithmException("AES encrypt Error - NoSuchPadding " + ExceptionUtil.getStackTrace(e));
        }catch (InvalidAlgorithmParameterException e) {
            throw new InvalidInitKeyException("AES encrypt Error - InvalidAlgorithmParameter " + ExceptionUtil.getStackTrace(e));
        }catch (InvalidKeyException e) {
            throw new InvalidInitKeyException("AES encrypt Error - InvalidKey " + ExceptionUtil.getStackTrace(e));
        }catch (IllegalBlockSizeException e) {
            throw new EncryptException("AES encrypt Error - IllegalBlockSize " + ExceptionUtil.getStackTrace(e));
        }catch (BadPaddingException e) {
            throw new EncryptException("AES encrypt Error - BadPadding " + ExceptionUtil.getStackTrace(e));
        }
    }

    public byte[] decrypt(byte[] key, byte[] iv, byte[] cipher) throws InvalidAlgorithmException,
        InvalidInitKeyException, DecryptException {
        SecretKey secureKey = new SecretKeySpec(key, "AES");
        Cipher cipherEngine;
        try {
            cipherEngine = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipherEngine.init(Cipher.DECRYPT_MODE, secureKey, new IvParameterSpec(iv));
            // A ciphertext whose length is not a multiple of 16 throws IllegalBlockSizeException.
            // A wrong key or IV usually leaves bad padding bytes and throws BadPaddingException.
            // Both become DecryptException.
            return cipherEngine.doFinal(cipher);
        }catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmException("AES decrypt Error - NoSuchAlgorithm " + ExceptionUtil.getStackTrace(e));
        }catch (NoSuchPaddingException e) {
            throw new InvalidAlgorithmException("AES decrypt Error - NoSuchPadding " + ExceptionUtil.getStackTrace(e));
        }catch (InvalidAlgorithmParameterException e) {
            throw new InvalidInitKeyException("AES decrypt Error - InvalidAlgorithmParameter " + ExceptionUtil.getStackTrace(e));
        }catch (InvalidKeyException e) {
            throw new InvalidInitKeyException("AES decrypt Error - InvalidKey " + ExceptionUtil.getStackTrace(e));
        }catch (IllegalBlockSizeException e) {
            throw new DecryptException("AES decrypt Error - IllegalBlockSize " + ExceptionUtil.getStackTrace(e));
        }catch (BadPaddingException e) {
            throw new DecryptException("AES decrypt Error - BadPadding " + ExceptionUtil.getStackTrace(e));
        }
    }
}
