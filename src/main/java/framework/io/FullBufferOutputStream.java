package framework.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes on to out only in whole blocks of size, and the rest once on close. flush passes
 * nothing on, and close does not close out, so both may be called more than once.
 */
public class FullBufferOutputStream extends OutputStream {

    private final OutputStream out;
    private final byte[] buffer;
    private int count;
    private boolean closed;

    public FullBufferOutputStream(OutputStream out, int size) {
        this.out = out;
        this.buffer = new byte[size];
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
        while (len > 0) {
            int n = Math.min(len, buffer.length - count);
            System.arraycopy(b, off, buffer, count, n);
            count += n;
            off += n;
            len -= n;
            if (count == buffer.length) {
                out.write(buffer, 0, count);
                count = 0;
            }
        }
    }

    @Override
    public void flush() {
        // Only whole blocks go out, so there is nothing to pass on here.
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        if (count > 0) {
            out.write(buffer, 0, count);
            count = 0;
        }
    }
}
