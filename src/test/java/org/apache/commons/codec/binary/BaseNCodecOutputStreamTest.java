/*
 * Checks that BaseNCodecOutputStream pushes written bytes through the codec it is given, encoding
 * or decoding by its boolean flag. It also checks how the stream treats bad indices, flush and
 * close. Two helpers observe the two ends: a Base64 subclass counts calls into the codec's encode,
 * and an OutputStream logs every call made on the wrapped stream as text, so the tests can assert
 * both the grouping and the order of writes, flushes and close.
 */
package org.apache.commons.codec.binary;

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

    /** commons-codec's Base64, counting the calls that reach it. */
    static class CountingBase64 extends Base64 {
        int calls;

        @Override
        void encode(byte[] in, int inPos, int inAvail, Context context) {
            calls++;
            super.encode(in, inPos, inAvail, context);
        }
    }

    /** What the wrapped stream was asked to do, in order. */
    static class Recorder extends OutputStream {
        final List<String> calls = new ArrayList<>();

        public void write(int b) {
            calls.add(String.valueOf((char) b));
        }

        public void write(byte[] b, int off, int len) {
            // One entry per array write, so bytes handed over together stay a single string, as
            // YWJj does below.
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
        // Lowercase hex encoding; writing offset 1, length 2 of xabc sends only ab, giving 6162.
        BaseNCodecOutputStream encoding = new BaseNCodecOutputStream(out, Base16.builder().setLowerCase(true).get(), true);
        encoding.write("xabc".getBytes(StandardCharsets.US_ASCII), 1, 2);
        assertEquals("6162", out.toString("US-ASCII"));
        encoding.write('c');
        assertEquals("616263", out.toString("US-ASCII"));
        // Hex output needs no padding and keeps no pending bytes, so close adds nothing.
        encoding.close();
        assertEquals("616263", out.toString("US-ASCII"));

        out.reset();
        // false selects decoding, so the hex text 616263 turns back into abc.
        try (BaseNCodecOutputStream decoding = new BaseNCodecOutputStream(out, Base16.builder().setLowerCase(true).get(), false)) {
            decoding.write("616263".getBytes(StandardCharsets.US_ASCII));
        }
        assertEquals("abc", out.toString("US-ASCII"));
    }

    @Test
    public void indexChecksAndEndOfInputFlush() throws IOException {
        Recorder out = new Recorder();
        CountingBase64 codec = new CountingBase64();
        BaseNCodecOutputStream stream = new BaseNCodecOutputStream(out, codec, true);
        byte[] three = {'a', 'b', 'c'};
        assertThrows(NullPointerException.class, () -> stream.write(null, 0, 0));
        assertThrows(IndexOutOfBoundsException.class, () -> stream.write(three, -1, 1));
        assertThrows(IndexOutOfBoundsException.class, () -> stream.write(three, 0, -1));
        assertThrows(IndexOutOfBoundsException.class, () -> stream.write(three, 4, 0));
        // Offset 2 plus length 2 runs past the end of a three-byte array.
        assertThrows(IndexOutOfBoundsException.class, () -> stream.write(three, 2, 2));
        // A zero-length write at the very end of the array is allowed and never reaches the
        // codec's encode.
        stream.write(three, 3, 0);
        assertEquals(0, codec.calls);
        // a write passes on what the codec has ready, without flushing the wrapped stream
        stream.write(three, 0, 3);
        // A single c is less than a Base64 group of three bytes, so the codec holds it and nothing
        // new reaches the wrapped stream.
        stream.write(three, 2, 1);
        assertEquals(List.of("YWJj"), out.calls);
        stream.flush();
        assertEquals(List.of("YWJj", "flush"), out.calls);
        // close: the end of input reaches the codec, its last output is written and flushed before close
        stream.close();
        // Yw== is the held c alone, padded to four characters.
        assertEquals(List.of("YWJj", "flush", "Yw==", "flush", "close"), out.calls);
    }
}
