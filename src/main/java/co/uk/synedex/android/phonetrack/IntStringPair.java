/*
 * Holds an int and a String set at construction and read back through fst and snd.
 */
package co.uk.synedex.android.phonetrack;

/**************************************************************************
 * IntStringPair
 **************************************************************************/
public class IntStringPair
{
	int _fst = 0;
	String _snd = null;
	
	public IntStringPair(int fst, String snd) {
		_fst = fst;
		_snd = snd;
	}
	
	public int fst() {
		return _fst;
	}
	
	public String snd() {
		return _snd;
	}
}
