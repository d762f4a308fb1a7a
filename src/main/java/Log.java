import java.io.PrintStream;

/**
	If the flag (enabled) is true, then the
	log (<tt>log()</tt>) method prints its string parameter <tt>s</tt>.
	Otherwise it does nothing.
	
*/
public class Log
{
	/**
	 * As a constant, false lets log do nothing. printTo ignores this flag.
	 */
	public static final boolean enabled = true;
	
	public static PrintStream stream = System.out;
	
	/**
		Prints the specified string followed by a new line
		if <tt>enabled</tt> is true, otherwise does nothing.
		
		@param s the message
	*/
	public static void log (String s)
	{
		if (enabled)
		{
			printTo(stream, s);
		}
	}
	
	/**
	 * Prints whether or not enabled is set.
	 */
	public static void printTo (PrintStream stream, String s)
	{
		stream.println (s);
	}
}
