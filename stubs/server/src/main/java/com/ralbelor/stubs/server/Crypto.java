// Stand-in: part of the replacement of the app's server, for runs and tests on this machine.
// The crypto the app expects: RSA key pairs, the user's private key encrypted with his password,
// and the opening of an upload package as encryption/PackedEncryptedOutput writes it.
package com.ralbelor.stubs.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Function;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    /** The zip bytes of an opened package and the signing id written after them. */
    record Opened(byte[] zip, String signingId) {
    }

    /**
     * An RSA-2048 key pair derived from the text: the same text gives the same keys, so a restarted
     * server still opens uploads packed for its earlier public key. Only for this local stand-in.
     */
    static KeyPair keyPair(String seedText) {
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.setSeed(seedText.getBytes(StandardCharsets.UTF_8));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, random);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** PEM text: "PUBLIC KEY" for X.509 public keys, "PRIVATE KEY" for PKCS#8 private keys. */
    static String pem(String type, byte[] der) {
        String body = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der);
        return "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n";
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static int randomInt(int bound) {
        return RANDOM.nextInt(bound);
    }

    /**
     * Encrypts the private key PEM as LocalAuthentication.getPrivateKey decrypts it: AES-128/CBC/PKCS5
     * with the first 16 bytes of SHA-1(UTF-8 password) and a random IV. Returns {ciphertext, iv}, both
     * standard Base64.
     */
    static String[] encryptPrivateKey(PrivateKey key, String password) {
        try {
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sha, 16), "AES"), new IvParameterSpec(iv));
            byte[] pemBytes = pem("PRIVATE KEY", key.getEncoded()).getBytes(StandardCharsets.UTF_8);
            Base64.Encoder b64 = Base64.getEncoder();
            return new String[] {b64.encodeToString(aes.doFinal(pemBytes)), b64.encodeToString(iv)};
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens a package: int32 length, RSA/ECB/PKCS1 block holding AES key (16) and IV (16), then the
     * AES/CBC stream of zip || signingId || int32 len || signature || int32 len. The SHA1withRSA
     * signature over the zip is checked with the key the lookup gives for the signing id.
     */
    static Opened open(byte[] data, PrivateKey serverKey, Function<String, PublicKey> signerKey)
            throws IOException {
        byte[] plain;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int rsaLength = in.readInt();
            if (rsaLength <= 0 || rsaLength > data.length - 4) {
                throw new IOException("bad key block length " + rsaLength);
            }
            byte[] rsaBlock = in.readNBytes(rsaLength);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, serverKey);
            byte[] keyAndIv = rsa.doFinal(rsaBlock);
            if (keyAndIv.length != 32) {
                throw new IOException("key block holds " + keyAndIv.length + " bytes, expected 32");
            }
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 16, "AES"),
                    new IvParameterSpec(keyAndIv, 16, 16));
            plain = aes.doFinal(data, 4 + rsaLength, data.length - 4 - rsaLength);
        } catch (GeneralSecurityException e) {
            throw new IOException("decryption failed: " + e.getMessage());
        }
        ByteBuffer buf = ByteBuffer.wrap(plain);
        int end = plain.length;
        int sigLength = end >= 4 ? buf.getInt(end - 4) : -1;
        if (sigLength <= 0 || sigLength > end - 8) {
            throw new IOException("bad signature length");
        }
        int sigStart = end - 4 - sigLength;
        int idLength = buf.getInt(sigStart - 4);
        if (idLength < 0 || idLength > sigStart - 4) {
            throw new IOException("bad signing id length");
        }
        int idStart = sigStart - 4 - idLength;
        String signingId = new String(plain, idStart, idLength, StandardCharsets.UTF_8);
        byte[] zip = Arrays.copyOf(plain, idStart);
        PublicKey key = signerKey.apply(signingId);
        if (key == null) {
            throw new IOException("unknown signer: " + signingId);
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(zip);
            if (!sig.verify(Arrays.copyOfRange(plain, sigStart, sigStart + sigLength))) {
                throw new IOException("signature does not match the signer " + signingId);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("signature check failed: " + e.getMessage());
        }
        return new Opened(zip, signingId);
    }
}
