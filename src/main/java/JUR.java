/**
	Pseudo-random number generator initialized from a seed.
*/
public class JUR
{
	/** Scrambles the seed with the LCG multiplier; the result is not kept. */
	public final void setSeed (long s)
	{
		// Keeps the low 48 bits after the XOR, so seed 0 gives 0x5DEECE66D.
		long result = (s ^ 0x5DEECE66DL) & ((1L << 48) - 1);
	}

	/** Constructs a random number generator with a seed based on the system time. */
	public JUR()
	{
		// Two generators made in the same millisecond get equal seeds.
		this (System.currentTimeMillis());
	}
    
	/**
		Constructs a random number generator from the given <tt>seed</tt>.
		
		@see #setSeed(long)
	*/
	public JUR (long seed)
	{
		setSeed (seed);
	}

}

/* end of file JUR.java */
