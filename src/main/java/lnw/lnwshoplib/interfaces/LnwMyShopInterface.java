/*
 * Single hook that receives the ShopData to open.
 */
package lnw.lnwshoplib.interfaces;

import lnw.lnwshop.datatype.ShopData;

public interface LnwMyShopInterface {
    void onOpenShop(ShopData s);
}
