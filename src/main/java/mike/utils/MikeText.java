/*
 * Returns the Unicode triangles U+25B2, pointing up, and U+25BC, pointing down, as one-character
 * strings.
 */
package mike.utils;

public class MikeText {
	
	public static String getArrowUp(){
		return "\u25B2";
	}
	
	public static String getArrowDown(){
		return "\u25BC";
	}
}
