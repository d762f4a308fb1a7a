/**
	Lookup table for the 2D renderer; currently empty.
*/
public class R2D_LUT
{
	/**
	 * Has no fields; constructing it does nothing.
	 */
	public R2D_LUT ()
	{
	}
}

/* end of file R2D_LUT.java */
