/**
	Ring buffer holding a history of statistics.
*/
public class R2D_History
{
	/** The size of the data ring. */
	public int capacity;
	
	/** Next element to be read from the ring. */
	public int head;
	
	/** Next free element in the ring buffer. */
	public int tail;
	
	/** Number of elements in the ring buffer. */
	public int count;
	
	/** The buffer. */
	public byte[] buffer;
	
	/** Total number of data items in consideration. */
	public int total;
	
	public final void reset()
	{
		// Replaces the buffer and zeroes all counters. The capacity is always 256.
		capacity = 256;
		buffer = new byte [capacity];
		head = tail = count = total = 0;
	}
	
	public R2D_History()
	{
		reset();
	}
}

/* end of file R2D_History.java */
