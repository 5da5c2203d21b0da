import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.melbetro.commons.codec.binary.BaseNCodec;
import org.melbetro.commons.codec.binary.BaseNCodecOutputStream;

/** A caller's small codec (hexadecimal) handed to BaseNCodecOutputStream. */
public class HexExample {

    static class HexCodec extends BaseNCodec {
        private static final byte[] DIGITS = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

        @Override
        protected void encode(byte[] in, int inPos, int inAvail, Context context) {
            if (inAvail < 0) {          // end of input: nothing is held back
                context.eof = true;
                return;
            }
            byte[] buffer = ensureBufferSize(inAvail * 2, context);
            for (int i = inPos; i < inPos + inAvail; i++) {
                buffer[context.pos++] = DIGITS[(in[i] >> 4) & 0x0f];
                buffer[context.pos++] = DIGITS[in[i] & 0x0f];
            }
        }

        @Override
        protected void decode(byte[] in, int inPos, int inAvail, Context context) {
            throw new UnsupportedOperationException("this example only encodes");
        }
    }

    public static void main(String[] args) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BaseNCodecOutputStream hex = new BaseNCodecOutputStream(out, new HexCodec(), true)) {
            hex.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(out.toString("US-ASCII"));   // 68656c6c6f
    }
}
