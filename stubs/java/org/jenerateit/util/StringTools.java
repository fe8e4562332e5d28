/*
 * Stand-in for the maker's utility library, which no registry serves: only the member that this
 * plug-in calls.
 */
package org.jenerateit.util;

public class StringTools {
	/**
	 * @return true where the string holds a character other than white space
	 */
	public static boolean isText(String s) {
		return s != null && !s.isBlank();
	}
}
