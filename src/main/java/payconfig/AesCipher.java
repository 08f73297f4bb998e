/*
 * Wraps two AES/CBC/PKCS5Padding ciphers built once from the same key, one that encrypts UTF-8
 * text and one that decrypts bytes. Both use the same fixed IV, so decrypt reverses encrypt for an
 * instance made with the same key. Any failure during setup or encryption is printed, and the call
 * returns null instead of throwing.
 */
package payconfig;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    /**
     * If setup throws, for example because the key is not 16, 24 or 32 bytes long, a cipher may
     * stay null or be left uninitialised. In either case encrypt and decrypt return null.
     */
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public AesCipher(byte[] key) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec("abcdefghijk1mnop".getBytes()));

            keySpec = new SecretKeySpec(key, "AES");

            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec("abcdefghijk1mnop".getBytes()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * doFinal returns the cipher to its initialised state, so one instance can encrypt many times.
     * The result is null when the cipher field is null or any exception occurs.
     */
    public byte[] encrypt(String text) {
        byte[] ret = null;
        if (encryptCipher != null) {
            try {
                ret = encryptCipher.doFinal(text.getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Returns null when the cipher is missing or when the padding or length check fails on the
     * input.
     */
    public byte[] decrypt(byte[] data) {
        byte[] ret = null;
        if (decryptCipher != null) {
            try {
                ret = decryptCipher.doFinal(data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }
}
