/**
	This class contains methods for sorting arrays.
    
	The methods in this class all throw a <tt>NullPointerException</tt>,
	if the specified array reference is null.
*/
public class Arrays
{
	// This class cannot be instantiated.
    private Arrays ()
    {
    }
    
    /**
     Sorts the specified array into ascending order using the Quicksort algorithm.
	 This implementation works well if the array has duplicate elements.
     
	 @param values		Values to sort.
    */
    public static void sort (int[] values)
    {
        // quickSort takes a start index and a count, not an end index. An empty array passes count
        // 0 and returns at once.
        quickSort (values, 0, values.length);
    }

    private static void swap (int[] values, int a, int b)
    {
        int t;
        t = values[a];
        values[a] = values[b];
        values[b] = t;
    }
    
    /**
     * Swaps n pairs, moving a and b forward together. An n of zero swaps nothing.
     */
    private static void swapRange
    (
        int[] values, int a,
        int b, int n
    )
    {
        int i = 0;
        while (i < n)
        {
            swap (values, a, b);
            i++;
            a++;
            b++;
        }
    }

    /**
        Returns the index of the median of the three indexed elements.
    */
    private static int median
    (
        int[] values,
        int one, int two, int three
    )
    {
        int result;
        if (values[one] < values[two])
        {
            if (values[two] < values[three])
            {
                result = two;
            }
            else if (values[one] < values[three])
            {
                result = three;
            }
            else
            {
                result = one;
            }
        }
        else if (values[two] > values[three])        
        {
            result = two;
        }        
        else if (values[one] > values[three])
        {
            result = three;
        }
        else
        {
            result = one;
        }
        return result;
    }

    private static void quickSort
    (
        int[] values,
        int ind, int cnt
    )
    {
        // Ranges under 7 elements are insertion sorted. Counts of 0 or 1 make no swaps.
        if (cnt < 7)
        {
            for (int i=ind; i<ind+cnt; i++)
            for (int j=i; j>ind && values[j-1] > values[j]; j--)
            {            
                swap (values, j, j-1);
            }
            return;
        }
            
        int l = ind, lStart = l;
        int r = ind+cnt-1, rStart = r;
        // For exactly 7 elements this middle element is the pivot, with no median step.
        int l2 = l+cnt/2;
        
        if (cnt > 7)
        {
            int lo = ind;
            int hi = ind+cnt-1;
            if (cnt > 40)
            {
                // For example, cnt 41 gives s 5, so the samples lo+10, l2±5 and hi-10 stay inside
                // the range.
                int s = cnt /8;
                /* Pseudo-median of nine for large ranges. */
                lo = median (values, lo, lo+s, lo+2*s);
                l2 = median (values, l2-s, l2, l2+s);
                hi = median (values, hi-2*s, hi-s, hi);
            }    
            l2 = median (values, lo, l2, hi);
        }
        /* Three-way partition; elements equal to the pivot are kept at both ends. */
        int k = values[l2];
        while (true)
        {
            // Layout while scanning: [ind,lStart) equals k, [lStart,l) is less, (r,rStart] is
            // greater, (rStart,ind+cnt) equals k.
            if (l <= r && values[l] <= k)
            {
                if (values[l] == k)
                {
                    swap (values, lStart++, l);
                }
                l++;
                continue;
            }
            
            while (r >= l && values[r] >= k)
            {
                if (values[r] == k)
                {
                    swap (values, r, rStart--);
                }
                r--;
            }
            
            if (l <= r)
            {
                swap (values, l++, r--);
            }
            else
            {
                break;
            }
        }        

        // Move the elements equal to the pivot from both ends to the middle.
        int out = ind+cnt;
        // Swapping the smaller of the equal and less blocks is enough to put all less elements
        // first.
        int num = Math.min (lStart-ind, l-lStart);
        swapRange (values, ind, l-num, num);
          
        num = Math.min (rStart-r, out-rStart-1);
        swapRange (values, l, out-num, num);
        // Only partitions of two or more recurse. Pivot-equal elements are left out of both.
        if ((num = l-lStart) > 1)
        {
            quickSort (values, ind, num);
        }
        if ((num = rStart-r) > 1)
        {
            quickSort (values, out-num, num);
        }
    }
}
