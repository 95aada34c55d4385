package com.cogini;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Writes what it is given through an initialised Cipher to the stream below. finish() writes the
 * cipher's last block (with padding); close() finishes if that was not done, then closes the stream
 * below. Both may be called again without effect.
 */
public class EncryptedOutputStream extends FilterOutputStream {
    private final Cipher cipher;
    private boolean finished;
    private boolean closed;

    public EncryptedOutputStream(OutputStream out, Cipher cipher) {
        super(out);
        this.cipher = cipher;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (finished) {
            throw new IOException("write after finish");
        }
        byte[] encrypted = cipher.update(b, off, len);
        if (encrypted != null && encrypted.length > 0) {
            out.write(encrypted);
        }
    }

    public void finish() throws IOException {
        if (finished) {
            return;
        }
        finished = true;
        try {
            byte[] last = cipher.doFinal();
            if (last != null && last.length > 0) {
                out.write(last);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e.toString());
        }
        out.flush();
    }

    @Override
    public void flush() throws IOException {
        if (!closed) {
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        try {
            finish();
        } finally {
            closed = true;
            out.close();
        }
    }
}
