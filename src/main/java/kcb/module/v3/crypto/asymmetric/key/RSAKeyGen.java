/*
 * Generates 2048-bit RSA key pairs and rebuilds an RSA public key from its X.509 encoding. keyGen
 * fills the fields read by the getters, which return null before the first call, and each call
 * replaces both keys. byteToPubKey uses no stored state.
 */
package kcb.module.v3.crypto.asymmetric.key;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import kcb.module.v3.exception.InvalidAlgorithmException;
import kcb.module.v3.exception.InvalidInitKeyException;
import kcb.module.v3.util.ExceptionUtil;

public class RSAKeyGen
{
    private PrivateKey privateKey;
    private PublicKey publicKey;

    public void keyGen() throws InvalidAlgorithmException
    {
        KeyPairGenerator keyGen;

        try {
            keyGen = KeyPairGenerator.getInstance("RSA");
        }
        catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmException("RSA key generate Error - NoSuchAlgorithm"+ ExceptionUtil.getStackTrace(e));
        }

        // A 2048-bit modulus gives 256-byte ciphertexts and signatures, and a 190-byte plaintext
        // limit under the RSA class's OAEP SHA-256 padding.
        keyGen.initialize(2048);

        KeyPair pair = keyGen.generateKeyPair();

        privateKey = pair.getPrivate();
        publicKey = pair.getPublic();
    }

    public PublicKey byteToPubKey(byte[] pubkeyStr) throws InvalidAlgorithmException,
    InvalidInitKeyException
    {
        // Expects the DER SubjectPublicKeyInfo bytes that PublicKey.getEncoded returns; bytes in
        // any other form fail in generatePublic as InvalidInitKeyException.
        X509EncodedKeySpec spec = new X509EncodedKeySpec(pubkeyStr);
        KeyFactory fact;

        try {
            fact = KeyFactory.getInstance("RSA");
        }
        catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmException("RSAKeyGen loadPublicKey - NoSuchAlgorithm"+ ExceptionUtil.getStackTrace(e));
        }

        try {
            return fact.generatePublic(spec);
        }
        catch (InvalidKeySpecException e) {
            throw new InvalidInitKeyException("RSAKeyGen loadPublicKey - InvalidKeySpec"+ ExceptionUtil.getStackTrace(e));
        }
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
