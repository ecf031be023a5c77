/*
 * Two strings held as a pair; toString returns only the first, which is what list views display.
 */
package co.uk.synedex.android.phonetrack;

public class AttrPair {
	String _fst = null;
	String _snd = null;

	public AttrPair(String fst, String snd) {
		_fst = fst;
		_snd = snd;
	}
	
	public String fst() {
		return _fst;
	}

	public String snd() {
		return _snd;
	}
	
	@Override
	public String toString() {
		return _fst;
	}
}
