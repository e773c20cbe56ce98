/*
 * Encrypts and decrypts byte arrays with the ARIA block cipher in CBC mode with PKCS#5 padding, as
 * the Symmetric implementation chosen for ARIA codes. Loading the class registers the Bouncy
 * Castle provider, which the Cipher lookups in both methods depend on. Each call builds a fresh
 * Cipher, and checked JCA exceptions are rewrapped as the module's exceptions with the stack trace
 * text in the message.
 */
package kcb.module.v3.crypto.symmetric;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import kcb.module.v3.exception.DecryptException;
import kcb.module.v3.exception.EncryptException;
import kcb.module.v3.exception.InvalidAlgorithmException;
import kcb.module.v3.exception.InvalidInitKeyException;
import kcb.module.v3.util.ExceptionUtil;

public class ARIA extends Symmetric {

    static {
        // The JDK offers no ARIA: Bouncy Castle's provider does, registered once unless it is already.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            // addProvider appends the provider at the end of the JVM-wide preference list. That
            // affects every later lookup in the process, and providers already installed keep
            // priority for algorithms they also offer.
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public byte[] encrypt(byte[] key, byte[] iv, byte[] plain) throws InvalidAlgorithmException,
        InvalidInitKeyException, EncryptException {
        // Built outside the try, so a null or empty key escapes as an unchecked
        // IllegalArgumentException.
        SecretKey secureKey = new SecretKeySpec(key, "ARIA");
        Cipher cipherEngine;
        try {
            cipherEngine = Cipher.getInstance("ARIA/CBC/PKCS5Padding");
            // ARIA uses a 16-byte block, so the IV must be 16 bytes, and keys are 16, 24 or 32
            // bytes. A key or IV the provider rejects fails here and becomes
            // InvalidInitKeyException.
            cipherEngine.init(Cipher.ENCRYPT_MODE, secureKey, new IvParameterSpec(iv));
            // With a 16-byte block, the output rounds the plaintext up to the next multiple of 16
            // with at least one padding byte: 0 bytes give 16, and 31 bytes give 32.
            return cipherEngine.doFinal(plain);
        }catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmException("ARIA encrypt Error - NoSuchAlgorithm " + ExceptionUtil.getStackTrace(e));
        }catch (NoSuchPaddingException e) {
            throw new InvalidAlgorithmException("ARIA encrypt Error - NoSuchPadding " + ExceptionUtil.getStackTrace(e));
        }catch (InvalidAlgorithmParameterException e) {
            throw new InvalidInitKeyException("ARIA encrypt Error - InvalidAlgorithmParameter " + ExceptionUtil.getStackTrace(e));
        }catch (InvalidKeyException e) {
            throw new InvalidInitKeyException("ARIA encrypt Error - InvalidKey " + ExceptionUtil.getStackTrace(e));
        }catch (IllegalBlockSizeException e) {
            throw new EncryptException("ARIA encrypt Error - IllegalBlockSize " + ExceptionUtil.getStackTrace(e));
        }catch (BadPaddingException e) {
            throw new EncryptException("ARIA encrypt Error - BadPadding " + ExceptionUtil.getStackTrace(e));
        }
    }

    public byte[] decrypt(byte[] key, byte[] iv, byte[] cipher) throws InvalidAlgorithmException,
        InvalidInitKeyException, DecryptException {
        SecretKey secureKey = new SecretKeySpec(key, "ARIA");
        Cipher cipherEngine;
        try {
            cipherEngine = Cipher.getInstance("ARIA/CBC/PKCS5Padding");
            cipherEngine.init(Cipher.DECRYPT_MODE, secureKey, new IvParameterSpec(iv));
            // A ciphertext length not divisible by 16 gives IllegalBlockSizeException. A wrong key
            // or IV usually corrupts the final block's padding, giving BadPaddingException. Both
            // become DecryptException.
            return cipherEngine.doFinal(cipher);
        }catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmException("ARIA decrypt Error - NoSuchAlgorithm " + ExceptionUtil.getStackTrace(e));
        }catch (NoSuchPaddingException e) {
            throw new InvalidAlgorithmException("ARIA decrypt Error - NoSuchPadding " + ExceptionUtil.getStackTrace(e));
        }catch (InvalidAlgorithmParameterException e) {
            throw new InvalidInitKeyException("ARIA decrypt Error - InvalidAlgorithmParameter " + ExceptionUtil.getStackTrace(e));
        }catch (InvalidKeyException e) {
            throw new InvalidInitKeyException("ARIA decrypt Error - InvalidKey " + ExceptionUtil.getStackTrace(e));
        }catch (IllegalBlockSizeException e) {
            throw new DecryptException("ARIA decrypt Error - IllegalBlockSize " + ExceptionUtil.getStackTrace(e));
        }catch (BadPaddingException e) {
            throw new DecryptException("ARIA decrypt Error - BadPadding " + ExceptionUtil.getStackTrace(e));
        }
    }
}
