/*
 * Holds analytics action names as public static strings; the fields are not final, so any code can
 * reassign them.
 */
package mike.utils;

public class MyAnalyticAction {
	public static String openLink="open_link";
	public static String click="click";
	public static String share="share";
	public static String openSocial="open_social";
}
