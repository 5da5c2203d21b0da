package org.melbetro.commons.codec.binary;

/**
 * Base of the codecs that BaseNCodecOutputStream runs bytes through. A subclass encodes or decodes
 * into the Context's buffer; the stream reads the results out of it.
 */
public abstract class BaseNCodec {

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    /**
     * The state that one stream carries between calls: the output buffer, where the codec writes
     * next (pos), where the reader reads next (readPos), and whether the input has ended (eof).
     */
    public static class Context {
        public byte[] buffer;
        public int pos;
        public int readPos;
        public boolean eof;
    }

    /**
     * Encodes inAvail bytes of in from inPos into the context's buffer. A negative inAvail marks
     * the end of input.
     */
    protected abstract void encode(byte[] in, int inPos, int inAvail, Context context);

    /**
     * Decodes inAvail bytes of in from inPos into the context's buffer. A negative inAvail marks
     * the end of input.
     */
    protected abstract void decode(byte[] in, int inPos, int inAvail, Context context);

    /**
     * The number of result bytes not yet read.
     */
    int available(final Context context) {
        return context.buffer != null ? context.pos - context.readPos : 0;
    }

    /**
     * Copies up to bAvail result bytes into b at bPos and returns how many were copied; once all
     * are read the buffer is released. With nothing buffered: -1 after the end of input, else 0.
     */
    int readResults(final byte[] b, final int bPos, final int bAvail, final Context context) {
        if (context.buffer == null) {
            return context.eof ? -1 : 0;
        }
        final int len = Math.min(available(context), bAvail);
        System.arraycopy(context.buffer, context.readPos, b, bPos, len);
        context.readPos += len;
        if (context.readPos >= context.pos) {
            context.buffer = null;
        }
        return len;
    }

    /**
     * Makes room for size more bytes after context.pos and returns the buffer to write into.
     */
    protected byte[] ensureBufferSize(final int size, final Context context) {
        if (context.buffer == null) {
            context.buffer = new byte[Math.max(size, DEFAULT_BUFFER_SIZE)];
            context.pos = 0;
            context.readPos = 0;
        } else if (context.buffer.length - context.pos < size) {
            final byte[] grown = new byte[Math.max(context.buffer.length * 2, context.pos + size)];
            System.arraycopy(context.buffer, 0, grown, 0, context.pos);
            context.buffer = grown;
        }
        return context.buffer;
    }
}
