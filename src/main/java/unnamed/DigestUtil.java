/*
 * Hashes a whole byte array in one call with a fresh DigestEngine, sizing the output by
 * getDigestSize, and renders bytes as lowercase hex, two digits per byte, so 0x0a becomes "0a" and
 * 0x80 becomes "80".
 */
package unnamed;

public final class DigestUtil {
    public static byte[] digest(byte[] input) {
        DigestEngine engine = new DigestEngine();
        engine.writeBytes(input, 0, input.length);
        byte[] result = new byte[DigestEngine.getDigestSize()];
        engine.doFinal(result, 0);
        return result;
    }

    public static String toHex(byte[] data) {
        String result = "";
        for (int i = 0; i < data.length; ++i) {
            String current = Integer.toHexString(data[i]);
            if (current.length() == 1) {
                current = String.valueOf('0') + current;
            } else if (current.length() == 8) {
                // negative bytes are sign-extended; keep the low two hex digits
                current = current.substring(6);
            }
            result = String.valueOf(result) + current;
        }
        return result;
    }
}
