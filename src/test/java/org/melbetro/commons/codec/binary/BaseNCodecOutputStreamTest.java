package org.melbetro.commons.codec.binary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BaseNCodecOutputStreamTest {

    /** Encodes each byte + 1, decodes - 1; at the end of input it adds a '.'. */
    static class ShiftCodec extends BaseNCodec {
        int calls;

        protected void encode(byte[] in, int inPos, int inAvail, Context context) {
            code(in, inPos, inAvail, context, 1);
        }

        protected void decode(byte[] in, int inPos, int inAvail, Context context) {
            code(in, inPos, inAvail, context, -1);
        }

        private void code(byte[] in, int inPos, int inAvail, Context context, int shift) {
            calls++;
            byte[] buffer = ensureBufferSize(Math.max(inAvail, 1), context);
            if (inAvail < 0) {
                context.eof = true;
                buffer[context.pos++] = '.';
            }
            for (int i = inPos; i < inPos + inAvail; i++) {
                buffer[context.pos++] = (byte) (in[i] + shift);
            }
        }
    }

    /** What the wrapped stream was asked to do, in order. */
    static class Recorder extends OutputStream {
        final List<String> calls = new ArrayList<>();

        public void write(int b) {
            calls.add(String.valueOf((char) b));
        }

        public void write(byte[] b, int off, int len) {
            calls.add(new String(b, off, len, StandardCharsets.US_ASCII));
        }

        public void flush() {
            calls.add("flush");
        }

        public void close() {
            calls.add("close");
        }
    }

    @Test
    public void bytesPassThroughTheCallersCodec() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BaseNCodecOutputStream encoding = new BaseNCodecOutputStream(out, new ShiftCodec(), true);
        encoding.write("xabc".getBytes(StandardCharsets.US_ASCII), 1, 2);
        assertEquals("bc", out.toString("US-ASCII"));
        encoding.write('y');
        assertEquals("bcz", out.toString("US-ASCII"));
        encoding.close();
        assertEquals("bcz.", out.toString("US-ASCII"));

        out.reset();
        try (BaseNCodecOutputStream decoding = new BaseNCodecOutputStream(out, new ShiftCodec(), false)) {
            decoding.write("bcd".getBytes(StandardCharsets.US_ASCII));
        }
        assertEquals("abc.", out.toString("US-ASCII"));
    }

    @Test
    public void indexChecksAndEndOfInputFlush() throws IOException {
        Recorder out = new Recorder();
        ShiftCodec codec = new ShiftCodec();
        BaseNCodecOutputStream stream = new BaseNCodecOutputStream(out, codec, true);
        byte[] three = {'a', 'b', 'c'};
        assertThrows(NullPointerException.class, () -> stream.write(null, 0, 0));
        assertThrows(IndexOutOfBoundsException.class, () -> stream.write(three, -1, 1));
        assertThrows(IndexOutOfBoundsException.class, () -> stream.write(three, 0, -1));
        assertThrows(IndexOutOfBoundsException.class, () -> stream.write(three, 4, 0));
        assertThrows(IndexOutOfBoundsException.class, () -> stream.write(three, 2, 2));
        stream.write(three, 3, 0);
        assertEquals(0, codec.calls);
        // a write passes the results on without flushing the wrapped stream
        stream.write(three, 2, 1);
        assertEquals(List.of("d"), out.calls);
        stream.flush();
        assertEquals(List.of("d", "flush"), out.calls);
        // close: the end of input reaches the codec, its last output is written and flushed before close
        stream.close();
        assertEquals(List.of("d", "flush", ".", "flush", "close"), out.calls);
    }
}
