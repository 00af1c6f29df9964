package unnamed;

/**
 * A running Adler-32 value that starts at 1. The low 16 bits are the byte sum and the high 16 bits
 * are the sum of sums.
 */
public final class Adler32Checksum {
    private int adler;

    public Adler32Checksum() {
        this.adler = 1;
    }

    public final void reset() {
        this.adler = 1;
    }

    public final int update(byte[] data, int offset, int length) {
        int s2 = this.adler & 0xFFFF;
        int s1 = this.adler >>> 16;

        while (length > 0) {
            // Taking the modulo only once every 3800 bytes keeps s1 within int range before it is
            // reduced.
            int chunk = 3800;
            if (3800 > length) {
                chunk = length;
            }

            length -= chunk;

            while (true) {
                --chunk;
                if (chunk < 0) {
                    break;
                }

                s2 += data[offset++] & 255;
                s1 += s2;
            }

            s2 %= 65521;
            s1 %= 65521;
        }

        this.adler = s1 << 16 | s2;
        return this.adler;
    }

    public final int getValue() {
        return this.adler;
    }
}
