/*
 * Defines the contract for keyed MACs plus a factory. Only algotype "SHA" is accepted, and option
 * is passed on as the JCA Mac algorithm name, such as HmacSHA256.
 */
package kcb.module.v3.crypto.hmac;

import kcb.module.v3.exception.HmacMismatchException;
import kcb.module.v3.exception.InvalidAlgorithmException;
import kcb.module.v3.exception.InvalidInitKeyException;

public abstract class Hmac
{
    public abstract byte[] sign(byte[] key, byte[] data) throws InvalidInitKeyException;
    public abstract boolean verify(byte[] key, byte[] data, byte[] macData) throws InvalidInitKeyException,
    HmacMismatchException;

    public static Hmac getInstance(String algotype, String option) throws InvalidAlgorithmException
    {
        if ("SHA".equals(algotype))
            return new SHA(option);
        else
            throw new InvalidAlgorithmException("Hmac getInstance Error");
    }
}
