/*
 * Hooks that create history for a HistoryType, plus hooks that open a shop or a product.
 */
package lnw.lnwshoplib.interfaces;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.HistoryType;
import lnw.lnwshoplib.datatype.ProductData2;

public interface LnwHistoryInterface {
    void onCreateHistory(HistoryType type);
    void onOpenShop(ShopData shopData);
    void onOpenProduct(ProductData2 prod);
}
