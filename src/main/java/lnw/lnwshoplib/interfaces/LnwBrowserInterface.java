/*
 * Single hook that receives a link string to open.
 */
package lnw.lnwshoplib.interfaces;

public interface LnwBrowserInterface {
    void onOpenNewLink(String link);
}
