package com.cogini;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Passes what it is given to the stream below and feeds the same bytes to an initialised
 * Signature, so that the signature covers exactly what went through. close() may be called again
 * without effect.
 */
public class SignatureOutputStream extends FilterOutputStream {
    private final Signature signature;
    private boolean closed;

    public SignatureOutputStream(OutputStream out, Signature signature) {
        super(out);
        this.signature = signature;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            signature.update(b, off, len);
        } catch (SignatureException e) {
            throw new IOException(e.toString());
        }
        out.write(b, off, len);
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
        closed = true;
        out.close();
    }
}
