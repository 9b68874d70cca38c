/*
 * Navigation hooks that open a product or a shop from its data object.
 */
package lnw.lnwshoplib.interfaces;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ProductData2;

public interface LnwBaseActivityInterface {

    void openProduct(ProductData2 productData);

    void openShop(ShopData shopData);

}
