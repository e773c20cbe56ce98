/*
 * Unit tests for the crypto wrappers. The symmetric ciphers for codes 01 to 06 round-trip with
 * generated 16-byte keys, and codes 01 to 03 reject a wrong key and altered padding. RSA is tested
 * on key size, encryption and SHA256withRSA verification, and ECC on both sides agreeing on one
 * secret. HMAC-SHA256 signs and reports a mismatch with code 44, and SHA-256 is checked against
 * the known "abc" digest.
 */
package kcb.module.v3.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Signature;
import java.util.Arrays;

import org.junit.Test;

import kcb.module.v3.crypto.asymmetric.RSA;
import kcb.module.v3.crypto.asymmetric.key.ECCKeyGen;
import kcb.module.v3.crypto.asymmetric.key.RSAKeyGen;
import kcb.module.v3.crypto.hmac.Hmac;
import kcb.module.v3.crypto.messagedigest.MsgDigest;
import kcb.module.v3.crypto.symmetric.Symmetric;
import kcb.module.v3.crypto.symmetric.key.SymmetricKeyGen;
import kcb.module.v3.exception.DecryptException;
import kcb.module.v3.exception.HmacMismatchException;
import kcb.module.v3.exception.InvalidAlgorithmException;

public class CryptoTest {

    private static final byte[] IV = new byte[16];
    /**
     * These 25 bytes are not a multiple of 16, so padding brings the ciphertext to 32 bytes.
     */
    private static final byte[] PLAIN = "12345678V12340000000 data".getBytes();

    @Test
    public void symmetricRoundTripsWithGeneratedKeys() throws Exception {
        for (String code : new String[] {"01", "02", "03", "04", "05", "06"}) {
            byte[] key = SymmetricKeyGen.getInstance(code).generate(128);
            assertEquals(code, 16, key.length);
            Symmetric symm = Symmetric.getInstance(code);
            byte[] enc = symm.encrypt(key, IV, PLAIN);
            assertFalse(code, Arrays.equals(PLAIN, enc));
            assertArrayEquals(code, PLAIN, symm.decrypt(key, IV, enc));
        }
    }

    @Test
    public void symmetricRejectsWrongKeyAndAlteredCiphertext() throws Exception {
        byte[] key = new byte[16];
        byte[] wrongKey = new byte[16];
        Arrays.fill(wrongKey, (byte) 7);
        for (String code : new String[] {"01", "02", "03"}) {
            Symmetric symm = Symmetric.getInstance(code);
            byte[] enc = symm.encrypt(key, IV, PLAIN);
            byte[] altered = enc.clone();
            // With 25 bytes the padding is seven bytes of 7. In CBC, flipping byte 15 of the first
            // block flips the last plaintext byte to 6, which fails the padding check.
            altered[15] ^= 1; // flips a bit of the last padding byte
            for (byte[][] attempt : new byte[][][] {{wrongKey, enc}, {key, altered}}) {
                try {
                    symm.decrypt(attempt[0], IV, attempt[1]);
                    fail(code + " decrypted");
                } catch (DecryptException e) {
                    assertFalse(code, "02".equals(code));
                } catch (RuntimeException e) {
                    // Code 02 must fail with an unchecked exception instead.
                    assertEquals(code, "02", code); // SEED declares no checked exception
                }
            }
        }
        try {
            Symmetric.getInstance("07");
            fail();
        } catch (InvalidAlgorithmException e) {
            // An unknown algorithm code is rejected at lookup with code 3003.
            assertEquals("3003", e.getCode());
        }
    }

    @Test
    public void rsaEncryptsDecryptsAndVerifies() throws Exception {
        RSAKeyGen keys = new RSAKeyGen();
        keys.keyGen();
        byte[] encoded = keys.getPublicKey().getEncoded();
        // 294 bytes is the DER X.509 encoding of a 2048-bit RSA public key.
        assertEquals(294, encoded.length);
        RSA rsa = new RSA();
        byte[] enc = rsa.encrypt(keys.byteToPubKey(encoded), PLAIN);
        assertArrayEquals(PLAIN, rsa.decrypt(keys.getPrivateKey(), enc));

        // The signature is made with the JDK's Signature directly, so rsa.verify is checked
        // against an independent signer.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivateKey());
        signer.update(PLAIN);
        byte[] sign = signer.sign();
        assertTrue(rsa.verify(keys.getPublicKey(), PLAIN, sign));
        // The same signature over other data must fail verification.
        assertFalse(rsa.verify(keys.getPublicKey(), "other".getBytes(), sign));
    }

    @Test
    public void eccAgreementGivesBothSidesTheSameSecret() throws Exception {
        ECCKeyGen a = new ECCKeyGen();
        ECCKeyGen b = new ECCKeyGen();
        a.keyGen();
        b.keyGen();
        byte[] aPub = a.getPublicKey().getEncoded();
        byte[] bPub = b.getPublicKey().getEncoded();
        // 91 bytes is the X.509 encoding of an uncompressed P-256 public key.
        assertEquals(91, aPub.length);
        byte[] secretA = a.agreement(a.getPrivateKey(), a.byteToPubKey(bPub));
        byte[] secretB = b.agreement(b.getPrivateKey(), b.byteToPubKey(aPub));
        // The 32-byte secret matches a 256-bit curve, and each side derives it from its own
        // private key and the other's public key.
        assertEquals(32, secretA.length);
        assertArrayEquals(secretA, secretB);
    }

    @Test
    public void hmacSignsAndVerifiesAndDigestHashes() throws Exception {
        Hmac hmac = Hmac.getInstance("SHA", "HmacSHA256");
        byte[] key = new byte[16];
        byte[] mac = hmac.sign(key, PLAIN);
        assertEquals(32, mac.length);
        assertTrue(hmac.verify(key, PLAIN, mac));
        try {
            hmac.verify(key, "changed".getBytes(), mac);
            // A mismatch throws HmacMismatchException rather than returning false, so reaching
            // fail means no exception was thrown.
            fail();
        } catch (HmacMismatchException e) {
            assertEquals("44", e.getCode());
        }
        byte[] hash = MsgDigest.getInstance("SHA", "SHA-256").hash("abc".getBytes());
        // "ba7816bf" is the start of the standard SHA-256 digest of "abc".
        assertEquals("ba7816bf", String.format("%02x%02x%02x%02x", hash[0], hash[1], hash[2], hash[3]));
    }
}
