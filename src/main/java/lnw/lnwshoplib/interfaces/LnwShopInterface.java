/*
 * Shop-screen hooks supplied by an implementation. Most of them receive a ShopData; the others
 * take a product, a category id, a phone number, raw JSON, a SocialType with an account id, or a
 * profile for joining and favouriting.
 */
package lnw.lnwshoplib.interfaces;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.LnwProfileData;
import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshoplib.datatype.SocialType;

import org.json.JSONObject;

public interface LnwShopInterface {

    void onOpenAboutUs(ShopData shopData);
    void onOpenHowToBuy(ShopData shopData);
    void onOpenHowToPay(ShopData shopData);
    void onOpenArticle(ShopData shopData);
    void onOpenWebboard(ShopData shopData);
    void onOpenPayment(ShopData shopData);
    void onOpenCart(ShopData shopData);
    void onOpenOrder(ShopData shopData);
    void onOpenProduct(ProductData2 prod);
    void onOpenCategory(ShopData shopData, String catID);
    void onPhoneCall(String tel);
    /**
     * Map and email details arrive as unparsed JSONObjects, so each implementation must read the
     * keys itself.
     */
    void onMapCall(JSONObject locJsonObject) ;
    void onEmailCall(JSONObject emailJsonObject);
    void onOpenSocial(SocialType socialType, String accountID);
    void onJoin(ShopData shopData, LnwProfileData userData);
    void onFavourite(ShopData shopData, LnwProfileData userData);
    void onShareToFriend(SocialType socialType);


}
