/*
 * Defines an abstract hashing contract with a factory that accepts only algotype "SHA", passing
 * option on as the JCA digest name, such as SHA-256.
 */
package kcb.module.v3.crypto.messagedigest;

import kcb.module.v3.exception.InvalidAlgorithmException;

public abstract class MsgDigest
{
    public abstract byte[] hash(byte[] data);

    public static MsgDigest getInstance(String algotype, String option) throws InvalidAlgorithmException
    {
        if ("SHA".equals(algotype))
            return new SHA(option);
        else
            throw new InvalidAlgorithmException("MsgDigest getInstance Error");
    }
}
