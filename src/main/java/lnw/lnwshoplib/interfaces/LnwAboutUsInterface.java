/*
 * Three no-argument actions: view app, update app and contact us.
 */
package lnw.lnwshoplib.interfaces;

public interface LnwAboutUsInterface {
    void onOpenViewApp();
    void onOpenUpdateApp();
    void onOpenContactUs();
}
