/*
 * Computes an Adler-32 checksum incrementally. The running byte sum is kept in the low 16 bits and
 * the sum of those sums in the high 16 bits, both modulo 65521 and starting from 1. Successive
 * update calls continue over further buffers until reset restores 1.
 */
package unnamed;

public final class Adler32Checksum {
    private int adler;

    public Adler32Checksum() {
        this.adler = 1;
    }

    public final void reset() {
        this.adler = 1;
    }

    public final int update(byte[] data, int offset, int length) {
        int byteSum = this.adler & 0xFFFF;
        int sumOfSums = this.adler >>> 16;

        while (length > 0) {
            // Taking the modulo only once every 3800 bytes keeps sumOfSums within int range before
            // it is reduced.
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

                byteSum += data[offset++] & 255;
                sumOfSums += byteSum;
            }

            byteSum %= 65521;
            sumOfSums %= 65521;
        }

        // Repacks the two sums into the same layout that update unpacks on entry.
        this.adler = sumOfSums << 16 | byteSum;
        return this.adler;
    }

    public final int getValue() {
        return this.adler;
    }
}
