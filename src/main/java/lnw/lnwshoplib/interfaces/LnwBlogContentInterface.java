/*
 * Single hook, onOpenBrowser, which takes no arguments.
 */
package lnw.lnwshoplib.interfaces;

public interface LnwBlogContentInterface {

    void onOpenBrowser();

}
