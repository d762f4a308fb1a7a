public class R2D_Point
{
	public R2D_Point(int v, int r, int c)
	{
	}
}

/* end of file R2D_Point.java */
