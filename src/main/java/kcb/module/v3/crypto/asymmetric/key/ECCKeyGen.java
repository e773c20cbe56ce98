/*
 * Generates 256-bit elliptic-curve key pairs, rebuilds an EC public key from its X.509 encoding,
 * and derives an ECDH shared secret. keyGen stores the new pair in fields that the two getters
 * expose, so the getters return null until keyGen has run, and each later call replaces the pair.
 * byteToPubKey and agreement use no stored state. In a typical exchange one side sends
 * getPublicKey().getEncoded() to the peer, which rebuilds it with byteToPubKey and passes it to
 * agreement together with its own private key.
 */
package kcb.module.v3.crypto.asymmetric.key;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

import kcb.module.v3.exception.InvalidAlgorithmException;
import kcb.module.v3.exception.InvalidInitKeyException;
import kcb.module.v3.util.ExceptionUtil;

public class ECCKeyGen
{
    private PrivateKey privateKey;
    private PublicKey publicKey;

    public void keyGen() throws InvalidAlgorithmException
    {
        KeyPairGenerator keyGen;

        try {
            keyGen = KeyPairGenerator.getInstance("EC");
        }
        catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmException("ECC key generate Error - NoSuchAlgorithm"+ ExceptionUtil.getStackTrace(e));
        }

        // This is the key size in bits, and the provider picks the matching named curve.
        keyGen.initialize(256);

        KeyPair pair = keyGen.generateKeyPair();

        privateKey = pair.getPrivate();
        publicKey = pair.getPublic();
    }

    public PublicKey byteToPubKey(byte[] pubkeyStr) throws InvalidAlgorithmException,
    InvalidInitKeyException
    {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(pubkeyStr);
        KeyFactory fact;

        try {
            fact = KeyFactory.getInstance("EC");
        }
        catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmException("ECCKeyGen loadPublicKey - NoSuchAlgorithm"+ ExceptionUtil.getStackTrace(e));
        }

        try {
            return fact.generatePublic(spec);
        }
        catch (InvalidKeySpecException e) {
            throw new InvalidInitKeyException("ECCKeyGen loadPublicKey - InvalidKeySpec"+ ExceptionUtil.getStackTrace(e));
        }
    }

    public byte[] agreement(PrivateKey prKey, PublicKey pbKey) throws InvalidAlgorithmException,
    InvalidInitKeyException
    {
        KeyAgreement ecdh;

        try {
            ecdh = KeyAgreement.getInstance("ECDH");
        }
        catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmException("ECCKeyGen agreement - NoSuchAlgorithm"+ ExceptionUtil.getStackTrace(e));
        }

        try {
            ecdh.init(prKey);
            // true marks this as the last phase, since two-party ECDH needs only one.
            ecdh.doPhase(pbKey, true);
        }
        catch (InvalidKeyException e) {
            throw new InvalidInitKeyException("ECCKeyGen agreement - InvalidKey"+ ExceptionUtil.getStackTrace(e));
        }

        // Both sides get the same bytes: agreement(a.priv, b.pub) equals agreement(b.priv, a.pub).
        // The raw shared secret is returned without further derivation, and for a 256-bit curve it
        // is 32 bytes.
        return ecdh.generateSecret();
    }

    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    public PublicKey getPublicKey()
    {
        return publicKey;
    }
}
