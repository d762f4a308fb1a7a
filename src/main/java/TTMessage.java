/**
	A message with a type and two values.
*/
public class TTMessage
{
	public int type;
	public int valueA;
	public int valueB;
	
	/**
		Creates a message with the given type and values.
	*/
	public TTMessage(int type, int valueA, int valueB)
	{
		// Stores the arguments as given, without checks.
		this.type = type;
		this.valueA = valueA;
		this.valueB = valueB;
	}
}

/* end of file TTMessage.java */
