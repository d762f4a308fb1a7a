/**
	TTNumStr pairs a number with a label.
	
	@see TTChoice
*/
public class TTNumStr
{
	public int number;
	public String label;
	
	public TTNumStr(int longVal, String work)
	{
		number = longVal;
		label = work;
	}
}

/* end of file TTNumStr.java */
