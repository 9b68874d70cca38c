/*
 * Holds analytics category names as public static strings, one for each app area, and each value
 * is its own field name spelled as a string. None of the fields is final, so any code can reassign
 * them.
 */
package mike.utils;

public class MyAnalyticCategory {
	public static String unspecify="unspecify";	
	public static String lnwshop="lnwshop";
	public static String shop="shop";
	public static String product="product";
	public static String search="search";
	public static String cart="cart";
	public static String order="order";
	public static String payment="payment";
	public static String profile="profile";
	public static String news="news";
	public static String webboard="webboard";
}
