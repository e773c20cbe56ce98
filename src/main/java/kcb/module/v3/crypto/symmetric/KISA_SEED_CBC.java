/*
 * Encrypt and decrypt share one path. Each call builds a fresh padded CBC cipher over SEED,
 * initialises it for the direction with the key and IV, feeds it the whole input, finishes it, and
 * trims the output to the bytes actually written.
 */
package kcb.module.v3.crypto.symmetric;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import kcb.module.v3.util.ArrayUtil;
import kcb.module.v3.util.ExceptionUtil;

/**
 * SEED in CBC mode with PKCS#5 padding, 16-byte key and IV, done by Bouncy Castle's SEEDEngine.
 * Failures surface as unchecked exceptions.
 */
public class KISA_SEED_CBC {

    public static byte[] SEED_CBC_Encrypt(byte[] key, byte[] iv, byte[] plain) {
        return process(true, key, iv, plain);
    }

    public static byte[] SEED_CBC_Decrypt(byte[] key, byte[] iv, byte[] cipher) {
        return process(false, key, iv, cipher);
    }

    private static byte[] process(boolean encrypt, byte[] key, byte[] iv, byte[] in) {
        // A new cipher per call means no state is carried between calls.
        PaddedBufferedBlockCipher cipherEngine = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()), new PKCS7Padding());
        cipherEngine.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        // getOutputSize is an upper bound. When decrypting, it still counts the padding that
        // doFinal strips, so the copy below trims the buffer to len. For example, 32 cipher bytes
        // of a 25-byte plaintext give len 25.
        byte[] out = new byte[cipherEngine.getOutputSize(in.length)];
        int len = cipherEngine.processBytes(in, 0, in.length, out, 0);
        try {
            len += cipherEngine.doFinal(out, len);
        }catch (InvalidCipherTextException e) {
            // Bad padding, as a wrong key or an altered last block usually produces, becomes an
            // unchecked IllegalArgumentException rather than a declared exception.
            throw new IllegalArgumentException("SEED CBC Error - InvalidCipherText " + ExceptionUtil.getStackTrace(e));
        }
        return ArrayUtil.copyOfRange(out, 0, len);
    }
}
