/**
	Placeholder for a Walsh transform class.
*/
public class Walsh
{
 
	/**
	 * Has no fields; constructing it does nothing.
	 */
	public Walsh()
	{
		
	}
 
}

/* end of file Walsh.java */
