/*
 * Encrypts and decrypts byte arrays with RSA-OAEP (SHA-256 digest, MGF1) and checks SHA256withRSA
 * signatures, turning each checked JCA exception into one of the module's own exceptions with the
 * stack trace in its message. One Cipher is built in the constructor and re-initialised at the
 * start of every encrypt or decrypt call, so calls on one instance need no set order but must not
 * overlap across threads. verify builds its own Signature each time and touches no shared state.
 */
package kcb.module.v3.crypto.asymmetric;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kcb.module.v3.exception.DecryptException;
import kcb.module.v3.exception.EncryptException;
import kcb.module.v3.exception.InvalidAlgorithmException;
import kcb.module.v3.exception.InvalidEncryptdataException;
import kcb.module.v3.exception.InvalidInitKeyException;
import kcb.module.v3.exception.RSAsignMismatchException;
import kcb.module.v3.util.ExceptionUtil;

public class RSA
{
    /**
     * Shared by encrypt and decrypt; its mode and key are whatever the last init call set.
     */
    private final Cipher cipher;

    public RSA() throws InvalidAlgorithmException
    {
        try {
            cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING");
        }
        catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmException("RSA constructor Error - NoSuchAlgorithm "+ExceptionUtil.getStackTrace(e));
        }
        catch (NoSuchPaddingException e) {
            throw new InvalidAlgorithmException("RSA constructor Error - NoSuchPadding "+ExceptionUtil.getStackTrace(e));
        }
    }

    public byte[] encrypt(PublicKey publicKey, byte[] data) throws EncryptException,
    InvalidEncryptdataException,
    InvalidInitKeyException
    {
        byte[] enc;

        try {
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        }
        catch (InvalidKeyException e) {
            throw new InvalidInitKeyException("RSA encrypt Error "+ExceptionUtil.getStackTrace(e));
        }

        try {
            // OAEP with SHA-256 limits the plaintext to the key length minus 66 bytes. A 2048-bit
            // key (256 bytes) takes at most 256 - 2*32 - 2 = 190 bytes, and longer input fails
            // here as EncryptException. The output is always one key-length block.
            enc = cipher.doFinal(data);
        }
        catch (IllegalBlockSizeException e) {
            throw new EncryptException("RSA encrypt Error - IllegalBlockSize "+ExceptionUtil.getStackTrace(e));
        }
        catch (BadPaddingException e) {
            throw new EncryptException("RSA encrypt Error - BadPadding "+ExceptionUtil.getStackTrace(e));
        }

        if (enc == null) {
            throw new InvalidEncryptdataException("RSA encrypt Error");
        }

        return enc;
    }

    public byte[] decrypt(PrivateKey privateKey, byte[] data) throws DecryptException,
    InvalidInitKeyException
    {
        byte[] dec;

        try {
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
        }
        catch (InvalidKeyException e) {
            throw new InvalidInitKeyException("RSA decrypt Error "+ExceptionUtil.getStackTrace(e));
        }

        try {
            // A wrong private key or altered ciphertext makes the OAEP check fail, which comes
            // back as DecryptException rather than as a null or garbage result.
            dec = cipher.doFinal(data);
        }
        catch (IllegalBlockSizeException e) {
            throw new DecryptException("RSA decrypt Error - IllegalBlockSize "+ExceptionUtil.getStackTrace(e));
        }
        catch (BadPaddingException e) {
            throw new DecryptException("RSA decrypt Error - BadPadding "+ExceptionUtil.getStackTrace(e));
        }

        return dec;
    }

    public boolean verify(PublicKey publicKey, byte[] data, byte[] sign) throws InvalidAlgorithmException,
    InvalidInitKeyException,
    RSAsignMismatchException
    {

        try {
            Signature verify = Signature.getInstance("SHA256WithRSA");

            verify.initVerify(publicKey);
            verify.update(data);

            // A signature that does not match returns false, while one the provider cannot process
            // raises SignatureException, which is rethrown below, so callers must treat both
            // outcomes as a failed check.
            return verify.verify(sign);
        }
        catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmException("RSA verify Error - NoSuchAlgorithmException "+ExceptionUtil.getStackTrace(e));
        }
        catch (InvalidKeyException e) {
            throw new InvalidInitKeyException("RSA verify Error - InvalidKeyException "+ExceptionUtil.getStackTrace(e));
        }
        catch (SignatureException e) {
            throw new RSAsignMismatchException("RSA verify Error - SignatureException "+ExceptionUtil.getStackTrace(e));
        }
    }
}
