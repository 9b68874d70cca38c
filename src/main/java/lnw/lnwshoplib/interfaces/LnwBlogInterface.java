/*
 * Hooks that open the about screen or one given BlogEntry.
 */
package lnw.lnwshoplib.interfaces;

import lnw.lnwshoplib.datatype.BlogEntry;

public interface LnwBlogInterface {
    void onOpenAboutUs();
    void onOpenBlogContent(BlogEntry blogEntry);
}
