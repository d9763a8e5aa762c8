/**
 * Linear congruential generator whose next() returns bits 16 to 30 of the seed, giving 0 to 32767.
 */
public final class LcgRandom
{
     public long seed = 1L;
     public final void setSeed(long value)
     {
        seed = value;
     }

     public final long next()
     {
        seed = seed * 214013L + 2531011L;
        return (seed >> 16) & 0x7fffL;
     }

     public LcgRandom()
     {
     }
}
