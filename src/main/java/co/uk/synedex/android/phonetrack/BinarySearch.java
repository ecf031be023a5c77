/*
 * Binary search over an ascending list of distinct integers. For [2, 5, 9], needle 9 returns index
 * 2 and needle 4 returns NOT_FOUND.
 */
package co.uk.synedex.android.phonetrack;

import java.util.ArrayList;

public class BinarySearch {
	public static final int NOT_FOUND = -1;
	
	// Note: assumes haystack ascending and distinct
	public static int lookUp(Integer needle, ArrayList<Integer> haystack) {
		int l = 0;
		int r = haystack.size() - 1;
		while (l <= r) {
			int p = (l + r) / 2;
			int cmp = haystack.get(p).compareTo(needle);
			if (cmp < 0) {
				l = p + 1;
			} else if (cmp > 0) {
				r = p - 1;
			} else {
				return p;
			}
		}
		return NOT_FOUND;
	}
}
