/*
 * Serves an in-memory byte array as a ServletInputStream by forwarding every call to a
 * ByteArrayInputStream. Code that expects a servlet request body can then read fixed bytes. Mark,
 * reset, skip and available behave as they do on the wrapped stream.
 */
package ca.aldevan.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;

public class ByteArrayServletInputStream extends ServletInputStream {
    /**
     * Wrapped stream that holds the position and mark state, so two wrappers sharing one stream
     * share one read position.
     */
    ByteArrayInputStream bin;

    public ByteArrayServletInputStream(byte[] b) {
        this(new ByteArrayInputStream(b));
    }

    public ByteArrayServletInputStream(ByteArrayInputStream bin) {
        this.bin = bin;
    }

    @Override
    public int available() {
        return bin.available();
    }

    @Override
    public void close() throws IOException {
        bin.close();
    }

    @Override
    public void mark(final int readlimit) {
        bin.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return bin.markSupported();
    }

    @Override
    public int read() {
        return bin.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return bin.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) {
        return bin.read(b, off, len);
    }

    @Override
    public void reset() {
        bin.reset();
    }

    @Override
    public long skip(long n) {
        return bin.skip(n);
    }
}
