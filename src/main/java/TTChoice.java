import java.awt.Choice;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Vector;

/**
	TTChoice wraps a Choice and maps its item labels to numbers.
	
	@see Choice Choice.java
*/
public class TTChoice
{
	public Choice choice = new Choice();
	
	/**
		Vector of TT numerical token to visible string mappings.
	*/
	public Vector items;
	
	public final void addOption(String str, int anInt)
	{
		  choice.addItem(str);		
		  items.addElement(new TTNumStr(anInt, str));
	}
    
	public final void clearOptions()
	{
		choice.removeAll();
		items.removeAllElements();
	}
	
	public final int getNumber(String str)
	{
		Enumeration itemsEnum = items.elements();
		TTNumStr currentStr;
		
		while (itemsEnum.hasMoreElements())
		{
			currentStr = (TTNumStr) itemsEnum.nextElement();
			if (currentStr.label == str)
			{
				return (currentStr.number);
			}
		}
		return (-99);
	}
	
	public final String getLabel(int anInt)
	{
		Enumeration itemsEnum = items.elements();
		TTNumStr currentStr;
		
		while (itemsEnum.hasMoreElements())
		{
			currentStr = (TTNumStr) itemsEnum.nextElement();
			if (currentStr.number == anInt)
			{
				return (currentStr.label);
			}
		}
		return ("");
	}    
    
	public TTChoice (ItemListener handler)
	{
		choice.addItemListener (handler);
		items = new Vector();
	}
}

/* end of file TTChoice.java */
