package eu.syderio.gatecrypto;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The gate protocol's cipher, written here from its callers (GateManager's encrypt and decrypt);
 * the app and the gate use it alike. AES/ECB/NoPadding over the data padded with zeros to whole
 * 16-byte blocks, so the first 16 bytes of an encryption decrypt back to the first 16 bytes of
 * the data. The AES key is the first 16 bytes of SHA-256 over the crypto style and the session
 * nonces ibs5, ibs7old and ibs7new; style 1 adds the PUK (key) for a PUK and the activate code
 * for a PIN. The data itself never enters the key, so the gate can read back a PUK or new PIN
 * it does not know yet.
 */
public class Crypto {

    /**
     * @param mode 1 encrypt, 2 decrypt
     * @param writing true when the result is written to the gate; it does not change the result
     */
    public byte[] crypt(int mode, byte[] data, byte[] key, byte[] ibs5, byte[] ibs7old, byte[] ibs7new,
                        byte[] activate, boolean writing, boolean isPuk, int cryptoStyle) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update((byte) cryptoStyle);
        for (byte[] part : cryptoStyle == 1 ? new byte[][]{ibs5, ibs7old, ibs7new, isPuk ? key : activate}
                : new byte[][]{ibs5, ibs7old, ibs7new}) {
            digest.update((byte) part.length);
            digest.update(part);
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(Arrays.copyOf(digest.digest(), 16), "AES"));
        return cipher.doFinal(Arrays.copyOf(data, Math.max(16, (data.length + 15) / 16 * 16)));
    }
}
