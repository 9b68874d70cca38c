/*
 * Product-screen hooks: share to a SocialType, go back, post Q&A or feedback with an
 * LnwProfileData, and open a full-screen image or the browser.
 */
package lnw.lnwshoplib.interfaces;

import lnw.lnwshoplib.datatype.LnwProfileData;
import lnw.lnwshoplib.datatype.SocialType;

public interface LnwProductInterface {
    void onShareToSocial(SocialType socialType);
    void onBackToShop();
    void onPostQA(LnwProfileData userData);
    void onPostFeedBack(LnwProfileData userData);
    void onOpenFullScreenImage();
    void onOpenBrowser();
}
