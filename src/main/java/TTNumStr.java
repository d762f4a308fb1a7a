/**
	TTNumStr pairs a number with a label.
	
	@see TTChoice
*/
public class TTNumStr
{
	public int number;
	public String label;
	
	public TTNumStr(int number, String label)
	{
		this.number = number;
		// Keeps the label reference that TTChoice.getNumber compares against.
		this.label = label;
	}
}

/* end of file TTNumStr.java */
