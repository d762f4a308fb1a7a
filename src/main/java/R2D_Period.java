/**
	Holds a bit-masked copy of a board's data.
	As usual with arrays, the notation [y][x] is used.
*/
public class R2D_Period
{
	/**
	 * These are static, so each applyMask call replaces the shared mask and copy.
	 */
	public static int mask;
	
	public static int[][] maskedData;
	
	public static int rowCount, colCount;

	public static int rowIndex, colIndex;
	
	/**
		Stores a copy of the data with each value bit-masked.
	*/
	public static void applyMask (int[][] data, int mask)
	{
		R2D_Period.mask = mask;
		rowCount = data.length;
		// data needs at least one row. Each row must be at least as long as the first, and longer
		// rows are cut.
		colCount = data[0].length;
		maskedData = new int[rowCount][colCount];
		rowIndex = 0;
		while (rowIndex < rowCount)
		{
			colIndex = 0;
			while (colIndex < colCount)
			{
				maskedData[rowIndex][colIndex] = data[rowIndex][colIndex] & R2D_Period.mask;
				colIndex++;
			}
			rowIndex++;
		}
	}
}

/* end of file R2D_Period.java */
