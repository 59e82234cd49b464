/*
 * Computes a 16-byte digest from a message that arrives four bytes per processBlock call, each
 * packed into one of sixteen 32-bit words. When sixteen words are filled, transform mixes them
 * into the four state words a to d and clears the buffer. processLength puts the 64-bit bit count
 * in words 14 and 15. doFinal calls finish, writes the state out and resets it for the next
 * message.
 */
package unnamed;

/**
 * The MD5 message digest (RFC 1321) on PaddedDigest's 4-byte words.
 */
public class DigestEngine extends PaddedDigest {
    /**
     * The four rotation amounts of each 16-step round; step i uses index (i>>4)*4+(i&3), so step
     * 17 gives 1*4+1=5, a rotation of 9.
     */
    private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
    private static final int[] SINES = new int[64];
    private int a, b, c, d;
    private int[] words = new int[16];
    private int wordCount;

    static {
        // K[i] = floor(abs(sin(i + 1)) * 2^32)
        for (int i = 0; i < 64; ++i) {
            SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    public DigestEngine() {
        resetState();
    }

    public static int getDigestSize() {
        return 16;
    }

    public void resetState() {
        super.resetState();
        a = 0x67452301;
        b = 0xefcdab89;
        c = 0x98badcfe;
        d = 0x10325476;
        wordCount = 0;
        for (int i = 0; i < words.length; ++i) {
            words[i] = 0;
        }
    }

    public void processBlock(byte[] data, int offset) {
        // Packs the bytes least significant first: bytes 01 02 03 04 become 0x04030201.
        words[wordCount++] = (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
        if (wordCount == 16) {
            transform();
        }
    }

    public void processLength(long bitCount) {
        // With 15 words filled, no room remains for the length, so that block is transformed with
        // word 15 at zero and the length goes into a fresh cleared block.
        if (wordCount > 14) {
            transform();
        }
        words[14] = (int) bitCount;
        words[15] = (int) (bitCount >>> 32);
    }

    public void transform() {
        int aa = a, bb = b, cc = c, dd = d;
        for (int i = 0; i < 64; ++i) {
            int f, g;
            if (i < 16) {
                f = (bb & cc) | (~bb & dd);
                g = i;
            } else if (i < 32) {
                f = (bb & dd) | (cc & ~dd);
                // Picks the message word out of order; step 17 gives (86)&15 = 6.
                g = (5 * i + 1) & 15;
            } else if (i < 48) {
                f = bb ^ cc ^ dd;
                g = (3 * i + 5) & 15;
            } else {
                f = cc ^ (bb | ~dd);
                g = (7 * i) & 15;
            }
            int s = SHIFTS[(i >> 4) * 4 + (i & 3)];
            int sum = aa + f + SINES[i] + words[g];
            aa = dd;
            dd = cc;
            cc = bb;
            // Adds sum rotated left by s to bb after the registers shift one place.
            bb = bb + ((sum << s) | (sum >>> (32 - s)));
        }
        a += aa;
        b += bb;
        c += cc;
        d += dd;
        // Clearing leaves zeros in any words the next block does not fill.
        wordCount = 0;
        for (int i = 0; i < words.length; ++i) {
            words[i] = 0;
        }
    }

    public void doFinal(byte[] out, int offset) {
        finish();
        int[] state = { a, b, c, d };
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                // Each state word is written lowest byte first.
                out[offset + i * 4 + j] = (byte) (state[i] >>> (8 * j));
            }
        }
        resetState();
    }
}
