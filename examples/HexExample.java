/*
 * Hex-encodes the UTF-8 bytes of "hello" by writing them through BaseNCodecOutputStream into a
 * byte buffer, then prints the lower-case result.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base16;
import org.apache.commons.codec.binary.BaseNCodecOutputStream;

/** A caller's codec, commons-codec's lower-case hexadecimal Base16, handed to BaseNCodecOutputStream. */
public class HexExample {

    public static void main(String[] args) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The third argument true makes the stream encode what is written, and closing it at the
        // end of the try pushes the encoded text into out.
        try (BaseNCodecOutputStream hex = new BaseNCodecOutputStream(out, Base16.builder().setLowerCase(true).get(), true)) {
            hex.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        // Each input byte becomes two hex digits, so five bytes print as ten characters.
        System.out.println(out.toString("US-ASCII"));   // 68656c6c6f
    }
}
