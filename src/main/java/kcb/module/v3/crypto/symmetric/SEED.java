/*
 * Passes key, IV and data straight to KISA_SEED_CBC, declaring none of the module's checked
 * exceptions.
 */
package kcb.module.v3.crypto.symmetric;

public class SEED extends Symmetric {

    public byte[] encrypt(byte[] key, byte[] iv, byte[] plain) {
        return KISA_SEED_CBC.SEED_CBC_Encrypt(key, iv, plain);
    }

    public byte[] decrypt(byte[] key, byte[] iv, byte[] cipher) {
        return KISA_SEED_CBC.SEED_CBC_Decrypt(key, iv, cipher);
    }
}
