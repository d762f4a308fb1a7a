/**
	Placeholder for a multi-dimensional Walsh transform; currently empty.
*/
public class FWTUtil
{
	/**
	 * Has no fields; constructing it does nothing.
	 */
	public FWTUtil ()
	{		
	}
}
