/*
 * Wraps a byte array so that it compares and hashes by content, which lets ids and serial numbers
 * act as map keys. It can reverse the bytes in place, print them as uppercase hex, and write them
 * raw or as Base64. The array is stored by reference, not copied.
 */
package md.cts.pkcs11.util;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;

/**
 * A byte array usable as a map key (object ids, serial numbers), printable as hex or Base64
 */
public class ByteArrayWrapper {

    private final byte[] values;

    public ByteArrayWrapper(byte[] values) {
        // The wrapper and the caller share this array, so changes on either side show on both.
        this.values = values;
    }

    public ByteArrayWrapper(ByteArrayAttribute attribute) {
        this(attribute.getByteArrayValue());
    }

    public byte[] getValues() {
        return values;
    }

    /**
     * Reverses the bytes in place
     */
    public void reverse() {
        // Swaps the bytes from both ends toward the middle, so {1,2,3} becomes {3,2,1}. Reversing
        // changes the hash code, so a wrapper must not be reversed while it is a key in a hash
        // map.
        for (int i = 0, j = values.length - 1; i < j; i++, j--) {
            byte b = values[i];
            values[i] = values[j];
            values[j] = b;
        }
    }

    public String asBase64() {
        return Base64.getEncoder().encodeToString(values);
    }

    public void store(OutputStream out) throws IOException {
        out.write(values);
    }

    public void storeBase64(OutputStream out) throws IOException {
        // Uses MIME Base64 with lines of 64 characters separated by '\n' and no trailing newline;
        // asBase64 gives a single unbroken line instead.
        out.write(Base64.getMimeEncoder(64, new byte[]{'\n'}).encode(values));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ByteArrayWrapper && Arrays.equals(values, ((ByteArrayWrapper) obj).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        // Two hex digits per byte: {0x0A, 0xFF} becomes "0AFF", and an empty array gives "".
        StringBuilder sb = new StringBuilder(values.length * 2);
        for (byte b : values) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
