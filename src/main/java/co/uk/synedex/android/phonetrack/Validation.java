package co.uk.synedex.android.phonetrack;

import android.util.Patterns;

/**
 * Checks on text the user enters.
 */
public class Validation
{
	/**
	 * True if the text holds a control, format, unassigned or lone surrogate character, or a line
	 * or paragraph separator.
	 */
	public static boolean containsNonPrintingChars(String text)
	{
		for (int i = 0; i < text.length(); )
		{
			// Stepping by code point makes a valid surrogate pair one character of its own type.
			// Only an unpaired surrogate has type SURROGATE.
			int codePoint = text.codePointAt(i);
			int type = Character.getType(codePoint);
			// isISOControl includes tab and newline, so multi-line text counts as non-printing.
			if (Character.isISOControl(codePoint)
				|| type == Character.FORMAT
				|| type == Character.UNASSIGNED
				|| type == Character.SURROGATE
				|| type == Character.LINE_SEPARATOR
				|| type == Character.PARAGRAPH_SEPARATOR)
			{
				return true;
			}
			i += Character.charCount(codePoint);
		}
		return false;
	}

	/**
	 * True if the text looks like an e-mail address.
	 */
	public static boolean isEmailPattern(String text)
	{
		// matches() needs the whole text to match, so surrounding spaces fail.
		return Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}
}
