/*
 * Gathers input into a four-byte buffer and passes each full buffer to processBlock, leaving the
 * block, length and final steps to a subclass. byteCount counts every byte, including whole blocks
 * taken straight from the caller's array, so finish can append the true message length.
 */
package unnamed;

public abstract class PaddedDigest {
    private byte[] buffer = new byte[4];
    private int bufferPos = 0;
    private long byteCount;

    public final void writeByte(byte b) {
        this.buffer[this.bufferPos++] = b;
        if (this.bufferPos == this.buffer.length) {
            this.processBlock(this.buffer, 0);
            this.bufferPos = 0;
        }
        ++this.byteCount;
    }

    public final void writeBytes(byte[] data, int position, int length) {
        int index = position;
        while (this.bufferPos != 0 && length > 0) {
            this.writeByte(data[index]);
            ++index;
            --length;
        }
        // The test is strictly greater-than, so a last exact block of four bytes goes through
        // writeByte, which both processes and counts it.
        while (length > this.buffer.length) {
            this.processBlock(data, index);
            index += this.buffer.length;
            length -= this.buffer.length;
            this.byteCount += (long)this.buffer.length;
        }
        while (length > 0) {
            this.writeByte(data[index]);
            ++index;
            --length;
        }
    }

    // Pads with 0x80 and zeros to a block boundary, then appends the message length in bits.
    public final void finish() {
        // The count is taken before padding so that the 0x80 and zero bytes are not included; 6
        // input bytes, for example, give 48.
        long bitCount = this.byteCount << 3;
        this.writeByte((byte)-128);
        while (this.bufferPos != 0) {
            this.writeByte((byte)0);
        }
        this.processLength(bitCount);
        this.transform();
    }

    public void resetState() {
        this.byteCount = 0L;
        this.bufferPos = 0;
        for (int i = 0; i < this.buffer.length; ++i) {
            this.buffer[i] = 0;
        }
    }

    public abstract void processBlock(byte[] data, int offset);

    public abstract void processLength(long bitCount);

    public abstract void transform();
}
