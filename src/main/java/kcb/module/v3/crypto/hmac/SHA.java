/*
 * Computes and checks HMACs through one JCA Mac whose algorithm name is given at construction.
 * Both sign and verify re-key the shared Mac with the caller's key and finish it with doFinal,
 * which resets it. Calls therefore need no set order, but they must not run on one instance from
 * several threads.
 */
package kcb.module.v3.crypto.hmac;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kcb.module.v3.exception.HmacMismatchException;
import kcb.module.v3.exception.InvalidAlgorithmException;
import kcb.module.v3.exception.InvalidInitKeyException;
import kcb.module.v3.util.ExceptionUtil;

public class SHA extends Hmac
{
    Mac hmac;
    String type;

    public SHA(String type) throws InvalidAlgorithmException
    {
        this.type = type;

        try {
            hmac = Mac.getInstance(type);
        }
        catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmException("SHA constructor Error - NoSuchAlgorithm "+ExceptionUtil.getStackTrace(e));
        }
    }

    @Override
    public byte[] sign(byte[] key, byte[] data) throws InvalidInitKeyException
    {
        // The same name keys both the spec and the Mac. SecretKeySpec rejects a null or empty key
        // with IllegalArgumentException, not InvalidInitKeyException.
        SecretKeySpec secret_key = new SecretKeySpec(key, type) ;

        try {
            hmac.init(secret_key);
        }
        catch (InvalidKeyException e) {
            throw new InvalidInitKeyException("SHA sign Error "+ExceptionUtil.getStackTrace(e));
        }

        return hmac.doFinal(data);
    }

    @Override
    public boolean verify(byte[] key, byte[] data, byte[] macData) throws InvalidInitKeyException,
    HmacMismatchException
    {
        SecretKeySpec secret_key = new SecretKeySpec(key, type) ;

        try {
            hmac.init(secret_key);
        }
        catch (InvalidKeyException e) {
            throw new InvalidInitKeyException("SHA verify Error "+ExceptionUtil.getStackTrace(e));
        }

        // Recomputes the tag over data with the given key, exactly as sign would, for the
        // comparison below.
        byte[] localMacData = hmac.doFinal(data);

        // Compared in constant time. Differing lengths or a null macData also count as a mismatch;
        // this method returns true or throws, never false.
        if (!MessageDigest.isEqual(localMacData, macData))
            throw new HmacMismatchException("SHA veirify Error");

        return true;
    }
}
