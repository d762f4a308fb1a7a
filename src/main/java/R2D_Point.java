/**
	A sample point: a cell's column and row, and the bit of its state that is sampled.
*/
public class R2D_Point
{
	public int column;
	public int row;
	/**
	 * Selects which bits of the cell's state are sampled.
	 */
	public int mask;
	
	public R2D_Point(int column, int row, int mask)
	{
		this.column = column;
		this.row = row;
		this.mask = mask;
	}
}

/* end of file R2D_Point.java */
