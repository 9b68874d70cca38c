/*
 * Hooks for the shop of the day, the feature list and one ShopData.
 */
package lnw.lnwshoplib.interfaces;

import lnw.lnwshop.datatype.ShopData;

public interface LnwFeatureInterface {
    void openLnwShopOfTheDay();
    void openFeatureList();
    void openShop(ShopData shopData);
}
