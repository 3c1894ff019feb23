// Stand-in for the IFAA SDK / device: the compat authenticator's key exchange with the server. The session
// key is SHA-256 over both sides' randoms, the IV is the server's; data is AES/CBC/PKCS5Padding.
package com.ifaa.sdk.authenticatorservice.compat.manager;

import android.util.Base64;

import com.valmeza.ifaa.bean.KeyExchange;
import com.valmeza.ifaa.bean.SessionKey;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EtasMasterSecret {

    private byte[] random;

    public KeyExchange createKeyExchange() {
        SecureRandom secureRandom = new SecureRandom();
        random = new byte[32];
        secureRandom.nextBytes(random);
        byte[] iv = new byte[16];
        secureRandom.nextBytes(iv);
        KeyExchange keyExchange = new KeyExchange();
        keyExchange.setRandom(Base64.encodeToString(random, Base64.NO_WRAP));
        keyExchange.setMasterIv(Base64.encodeToString(iv, Base64.NO_WRAP));
        return keyExchange;
    }

    public SessionKey calSession(KeyExchange server) throws Exception {
        if (random == null) {
            throw new IllegalStateException("no key exchange created");
        }
        // android.util.Base64 throws IllegalArgumentException on bad input
        byte[] serverRandom = Base64.decode(server.getRandom(), Base64.DEFAULT);
        byte[] iv = Base64.decode(server.getMasterIv(), Base64.DEFAULT);
        if (iv.length != 16) {
            throw new IllegalArgumentException("bad server iv length " + iv.length);
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(random);
        sha.update(serverRandom);
        return new SessionKey(sha.digest(), iv);
    }

    public byte[] decryptData(SessionKey sessionKey, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey.getKey(), "AES"),
                    new IvParameterSpec(sessionKey.getIv()));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
