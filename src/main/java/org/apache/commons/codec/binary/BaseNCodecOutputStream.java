/*
 * Wraps an output stream so that bytes written through it are base-N encoded, or decoded if
 * doEncode is false, before they reach the wrapped stream. Each write feeds the codec with one
 * shared Context that keeps partial state between calls, then drains whatever output the codec has
 * ready. close signals end of input so the codec can emit trailing bytes, then flushes and closes
 * the wrapped stream.
 */
package org.apache.commons.codec.binary;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BaseNCodecOutputStream extends FilterOutputStream {

    private final boolean doEncode;
    private final BaseNCodec baseNCodec;
    /**
     * One-byte buffer reused by write(int), and passed as the array in close's end-of-input call.
     */
    private final byte[] singleByte = new byte[1];
    private final BaseNCodec.Context context = new BaseNCodec.Context();

    public BaseNCodecOutputStream(final OutputStream pOut, final BaseNCodec pBaseNCodec, final boolean pDoEncode) {
        super(pOut);
        this.baseNCodec = pBaseNCodec;
        this.doEncode = pDoEncode;
    }

    @Override
    public void write(final int i) throws IOException {
        // The cast keeps only the low 8 bits of i.
        singleByte[0] = (byte) i;
        write(singleByte, 0, 1);
    }


    @Override
    public void write(final byte[] buffer, final int offset, final int len) throws IOException {

        if (buffer == null) {
            throw null;
        } else if (offset < 0 || len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (offset > buffer.length || offset + len > buffer.length) {
            throw new IndexOutOfBoundsException();
        } else if (len > 0) {
            if (doEncode) {
                baseNCodec.encode(buffer, offset, len, context);
            } else {
                baseNCodec.decode(buffer, offset, len, context);
            }
            flush(false);
        }
    }

    private void flush(final boolean propagate) throws IOException {
        // available is the count of output bytes the codec holds in the context; they are read out
        // only when it is positive.
        final int avail = baseNCodec.available(context);
        if (avail > 0) {
            final byte[] buffer = new byte[avail];
            final int c = baseNCodec.readResults(buffer, 0, avail, context);
            if (c > 0) {
                out.write(buffer, 0, c);
            }
        }
        // Write paths pass false, so they push codec output without flushing downstream; only
        // flush() and close propagate.
        if (propagate) {
            out.flush();
        }
    }

    @Override
    public void flush() throws IOException {
        flush(true);
    }


    @Override
    public void close() throws IOException {
        // a negative length signals end of input to the codec
        if (doEncode) {
            baseNCodec.encode(singleByte, 0, -1, context);
        } else {
            baseNCodec.decode(singleByte, 0, -1, context);
        }
        // Drains the bytes produced by end of input before the wrapped stream is closed.
        flush();
        out.close();
    }
}
