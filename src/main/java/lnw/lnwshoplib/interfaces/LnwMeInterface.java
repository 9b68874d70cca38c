/*
 * Nine hooks for the profile screen; only onLogout receives data, an LnwProfileData, and the other
 * eight take no arguments.
 */
package lnw.lnwshoplib.interfaces;

import lnw.lnwshoplib.datatype.LnwProfileData;

public interface LnwMeInterface {
    void onLogin();
    void onLogout(LnwProfileData userData);
    void onOpenEditProfile();
    void onOpenOrders();
    void onOpenCarts();
    void onOpenPayments();
    void onOpenHistory();
    void onOpenMyShop();
    void onOpenFavourite();

}
