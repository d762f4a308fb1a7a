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
	
	public final void addOption(String label, int number)
	{
		  choice.addItem(label);		
		  // Both are appended together, so the Choice and items stay in the same order.
		  items.addElement(new TTNumStr(number, label));
	}
    
	public final void clearOptions()
	{
		choice.removeAll();
		items.removeAllElements();
	}
	
	public final int getNumber(String label)
	{
		Enumeration itemsEnum = items.elements();
		TTNumStr currentItem;
		
		while (itemsEnum.hasMoreElements())
		{
			currentItem = (TTNumStr) itemsEnum.nextElement();
			// Compares references, so only the same String object given to addOption matches.
			if (currentItem.label == label)
			{
				return (currentItem.number);
			}
		}
		// -99 means no label matched.
		return (-99);
	}
	
	public final String getLabel(int number)
	{
		Enumeration itemsEnum = items.elements();
		TTNumStr currentItem;
		
		while (itemsEnum.hasMoreElements())
		{
			currentItem = (TTNumStr) itemsEnum.nextElement();
			if (currentItem.number == number)
			{
				return (currentItem.label);
			}
		}
		// An empty string means no number matched. Repeated numbers return the first label.
		return ("");
	}    
    
	public TTChoice (ItemListener handler)
	{
		choice.addItemListener (handler);
		items = new Vector();
	}
}

/* end of file TTChoice.java */
