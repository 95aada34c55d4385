/*
 * Writes a signed, encrypted zip archive to a stream. The constructor picks a fresh AES key,
 * writes an unencrypted header holding the RSA-encrypted key and IV, then stacks zip over
 * signature over AES encryption over the target stream. putEntry adds files to the zip, and close
 * must be called last: it finishes the zip, appends the signing id and signature inside the
 * encrypted data but outside the signed part, pads the final AES block and closes the streams.
 */
package com.ralbelor.encryption;

import android.os.Build;
import android.util.Base64;

import com.ralbelor.util.IOUtil;
import com.cogini.EncryptedOutputStream;
import com.cogini.SignatureOutputStream;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class PackedEncryptedOutput {

    private Cipher aes;
    private Cipher rsa;

    /**
     * Encrypts everything written to it with aes before it reaches the target stream; the trailer
     * in close is written straight to it, so that part is encrypted but not signed.
     */
    private EncryptedOutputStream aes_os;

    /**
     * Passes each byte to sig on its way down to aes_os, so the signature covers exactly the zip
     * bytes.
     */
    private SignatureOutputStream sig_os;

    private ZipOutputStream zip;
    private Signature sig;
    private SecretKey aes_key;
    /**
     * Set only when the target is a FileOutputStream, so that close can sync the file to disk.
     */
    private FileDescriptor fd;
    private DataOutputStream out;
    private String signingId;

    /**
     * Shared by all instances; generates 128-bit AES keys, one per output.
     */
    static KeyGenerator aes_gen;
    static KeyPair test_keys;

    static {
        try {
            aes_gen = KeyGenerator.getInstance("AES");
            aes_gen.init(128);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PackedEncryptedOutput(OutputStream os, String signingId, PublicKey publicKey, PrivateKey privateKey) throws IOException {
        try {
            aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            sig = Signature.getInstance("SHA1withRSA");

            // A new key for each output; aes.init is given no IV, so the cipher chooses a random
            // one, which getIV reads back below.
            aes_key = aes_gen.generateKey();
            aes.init(Cipher.ENCRYPT_MODE, aes_key);
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            sig.initSign(privateKey);

            try {
                fd = ((FileOutputStream) os).getFD();
            } catch (ClassCastException ex) {
                fd = null;
            }

            out = new DataOutputStream(os);
            this.signingId = signingId;


            // The key and IV go through one RSA operation: update may buffer its input and return
            // nothing, and doFinal then encrypts all buffered input. This is why both results are
            // null-checked and their lengths summed.
            byte[] keyEncrypted = rsa.update(aes_key.getEncoded());
            byte[] ivEncrypted = null;
            try {
                ivEncrypted = rsa.doFinal(aes.getIV());
            } catch (BadPaddingException e) {
                throw new IOException(e.toString());
            } catch (IllegalBlockSizeException e) {
                throw new IOException(e.toString());
            }

            int len = (keyEncrypted != null ? keyEncrypted.length : 0)
                    + (ivEncrypted != null ? ivEncrypted.length : 0);
            // Header layout, not encrypted: a 4-byte big-endian length, then that many bytes of
            // RSA output.
            out.writeInt(len);
            if (keyEncrypted != null) out.write(keyEncrypted);
            if (ivEncrypted != null) out.write(ivEncrypted);

            // The order of this chain matters: zip output is signed first, then encrypted, then
            // written after the header.
            aes_os = new EncryptedOutputStream(os, aes);
            sig_os = new SignatureOutputStream(aes_os, sig);
            zip = new ZipOutputStream(sig_os);
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex.toString());
        } catch (NoSuchPaddingException e) {
            throw new IOException(e.toString());
        } catch (InvalidKeyException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Creates PackedEncryptedOutput from PEM representation of the keys
     *
     * @param os            target stream
     * @param signingId     id written next to the signature
     * @param publicKeyPem  public key used to encrypt the AES key
     * @param privateKeyPem private key used to sign the content
     */
    public static PackedEncryptedOutput createFromPems(OutputStream os, String signingId, String publicKeyPem, String privateKeyPem)
            throws IOException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {
        KeyFactory keyFactory;
        // On Android 9 and above the default RSA provider is used; older versions ask for the BC
        // provider by name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            keyFactory = KeyFactory.getInstance("RSA");
        } else {
            keyFactory = KeyFactory.getInstance("RSA", "BC");
        }
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(parseKey(publicKeyPem)));
        PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(parseKey(privateKeyPem)));

        return new PackedEncryptedOutput(os, signingId, publicKey, privateKey);
    }

    private static byte[] parseKey(String pem) {
        // The regex keeps only the text between the BEGIN and END lines, and a string with no
        // armor lines is decoded as it is. Base64.DEFAULT skips the line breaks left in the body.
        return Base64.decode(Pattern.compile("(?m)(?s)^---*BEGIN.*---*$(.*)^---*END.*---*$.*").matcher(pem).replaceFirst("$1"), Base64.DEFAULT);
    }

    public void putEntry(String entry, InputStream in) throws IOException {
        zip.putNextEntry(new ZipEntry(entry));
        IOUtil.copyAll(in, zip);
        zip.closeEntry();
    }

    public void putEntry(String entry, String content) throws IOException {
        zip.putNextEntry(new ZipEntry(entry));
        // getBytes uses the platform default charset.
        zip.write(content.getBytes());
        zip.closeEntry();
    }

    public void close() throws IOException {
        //close zip
        zip.finish();
        zip.flush();

        // Flushing pushes the last zip bytes through sig, so sign covers all of them.
        sig_os.flush();
        DataOutputStream raw;
        try {
            //write out signing id and signature
            byte[] sid = signingId.getBytes();
            byte[] sig_bytes = sig.sign();
            // Written to aes_os directly, bypassing sig_os. Each length follows its bytes, so
            // reading back from the end, the plaintext ends with the signature length, the
            // signature, the id length and then the id.
            raw = new DataOutputStream(aes_os);
            raw.write(sid);
            raw.writeInt(sid.length);
            raw.write(sig_bytes);
            raw.writeInt(sig_bytes.length);
            raw.flush();
        } catch (SignatureException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new IOException(e.toString());
        }

        // Writes the final padded AES block; this must come after the trailer so that the trailer
        // is encrypted too.
        aes_os.finish();
        // Sync is best effort: an IOException from it is ignored, so closing still goes ahead.
        if (fd != null) {
            try {
                fd.sync();
            } catch (IOException e) {
            }
        }

        out.close();
        aes_os.close();
        sig_os.close();
        zip.close();
        raw.close();
    }

}
