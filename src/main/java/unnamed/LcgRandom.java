/*
 * Generates pseudo-random numbers with a 48-bit linear congruential state that is advanced under
 * synchronization. Results are taken from the state's high bits.
 */
package unnamed;

public final class LcgRandom {
    private long seed;
    
    public LcgRandom() {
        this(System.currentTimeMillis());
    }
    
    public LcgRandom(long seed) {
        this.setSeed(seed);
    }
    
    public final synchronized void setSeed(long seed) {
        // The seed is XOR-scrambled and kept to the low 48 bits.
        this.seed = (seed ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
    }
    
    public final synchronized int next(final int bits) {
        this.seed = (this.seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL);
        // Returns the top `bits` bits of the 48-bit state.
        return (int)(this.seed >>> 48 - bits);
    }
    
    public final int nextInt() {
        return this.next(32);
    }
    
    public final int nextIntBelow(final int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }
        if ((n & -n) == n) {
            // For a power of two, the value is scaled: n = 8 gives (next(31) * 8) >> 31, which is
            // the top 3 bits, in the range 0 to 7.
            return (int)(n * (long)this.next(31) >> 31);
        }
        int bits;
        int val;
        do {
            bits = this.next(31);
            val = bits % n;
        } while (bits - val + (n - 1) < 0);
        return val;
    }
}
