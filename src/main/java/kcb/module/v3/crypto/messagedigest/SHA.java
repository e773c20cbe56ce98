/*
 * Hashes byte arrays with one JCA MessageDigest chosen by name at construction.
 */
package kcb.module.v3.crypto.messagedigest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kcb.module.v3.exception.InvalidAlgorithmException;
import kcb.module.v3.util.ExceptionUtil;

public class SHA extends MsgDigest
{
    private final MessageDigest md;

    public SHA(String type) throws InvalidAlgorithmException
    {
        try {
            md = MessageDigest.getInstance(type);
        }
        catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmException("MD_SHA constructor Error "+ ExceptionUtil.getStackTrace(e));
        }
    }

    @Override
    public byte[] hash(byte[] data)
    {
        md.update(data);

        // digest resets md, so each hash call covers only its own data. Because md is shared, one
        // instance must not hash from two threads at once.
        return md.digest();
    }
}
